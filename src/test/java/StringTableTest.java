/*
 * Starts the MIDlet so its string table loads, then scans each file in src/main/java for
 * getString, getMenuString, addGoalList and addMissingGoals calls that have literal indices. Every
 * index read must give a non-empty text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every string the program reads from /en exists in it. */
public class StringTableTest {
    @Test
    public void everyIndexTheCodeReadsHasAText() throws Exception {
        GameMIDlet midlet = new Phone().midlet;
        String[] strings = (String[]) Phone.get(GameMIDlet.class, "strings");
        assertEquals(111, strings.length);
        Pattern read = Pattern.compile("(getString|getMenuString|addGoalList|addMissingGoals)\\((\\d+)(?:, (\\d+))?");
        int reads = 0;
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = read.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                int first = Integer.parseInt(m.group(2));
                // The "add" calls take a first index and a count, so the form (40, 5) checks
                // indices 40 to 44.
                int count = m.group(1).startsWith("add") ? Integer.parseInt(m.group(3)) : 1;
                for (int i = first; i < first + count; i++) {
                    String text = m.group(1).equals("getString") ? midlet.getString(i) : GameMIDlet.getMenuString(i);
                    assertFalse(source.getName() + " reads " + m.group(1) + "(" + i + ")", text.isEmpty());
                    reads++;
                }
            }
        }
        // Requiring at least 200 reads makes the test fail if the pattern stops matching the
        // sources.
        assertFalse(reads < 200);
    }
}
