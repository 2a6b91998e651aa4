/*
 * Builds ScoreTable objects directly from a store name, a default name, a default score, a table
 * count, an entry count per table and a direction flag, where true means higher wins. The tests
 * check where new entries land, how ties are placed, the qualifying tests, and what reloads from
 * the record store. row() prints table 0 as name and score pairs, so each case reads as one short
 * string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hall-of-fame rules: order, ties, qualifying, and what survives in the record store. */
public class ScoreTableTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        // A single Phone sets up the emulator's record store for the whole class, and each test
        // uses its own store names.
        new Phone();
    }

    private static String row(ScoreTable table) throws Exception {
        String[][] names = (String[][]) Phone.get(table, "names");
        String s = "";
        for (int i = 0; i < table.getColCount(); i++) {
            s += (i == 0 ? "" : ",") + names[0][i] + table.getScore(0, i);
        }
        return s;
    }

    @Test
    public void insertsInOrderWithNewTiesBelowOldOnes() throws Exception {
        ScoreTable higherWins = new ScoreTable("Ascending", "-", 0, 1, 3, true);
        ScoreTable lowerWins = new ScoreTable("Descending", "-", 99, 1, 3, false);
        for (ScoreTable table : new ScoreTable[] {higherWins, lowerWins}) {
            table.insertScore(0, "a", 50);
            table.insertScore(0, "b", 10);
            table.insertScore(0, "c", 30);
            // d ties with c and lands below it. Then e, tying with the last entry of a full table,
            // is not entered at all.
            table.insertScore(0, "d", 30);
        }
        assertEquals("a50,c30,d30", row(higherWins));
        assertEquals("b10,c30,d30", row(lowerWins));
        higherWins.insertScore(0, "e", 30);
        lowerWins.insertScore(0, "e", 30);
        assertEquals("a50,c30,d30", row(higherWins));
        assertEquals("b10,c30,d30", row(lowerWins));
        higherWins.insertScore(0, "", 60);
        // The empty name comes back as a single space, and 60 pushes d30 off the end.
        assertEquals(" 60,a50,c30", row(higherWins));
    }

    @Test
    public void qualifyingIsStrictAndATieWithTheTopCounts() throws Exception {
        ScoreTable higherWins = new ScoreTable("Qualify", "-", 0, 1, 2, true);
        higherWins.insertScore(0, "a", 50);
        higherWins.insertScore(0, "b", 20);
        // Equal to the last entry does not qualify, but a tie with the first entry counts as at
        // least first. lowerWins still holds its default 90 in the last slot, so 90 fails there
        // and 89 passes.
        assertFalse(higherWins.isBetterThanLast(0, 20));
        assertTrue(higherWins.isBetterThanLast(0, 21));
        assertTrue(higherWins.isAtLeastFirst(0, 50));
        assertFalse(higherWins.isAtLeastFirst(0, 49));
        ScoreTable lowerWins = new ScoreTable("QualifyLow", "-", 90, 1, 2, false);
        lowerWins.insertScore(0, "a", 40);
        assertFalse(lowerWins.isBetterThanLast(0, 90));
        assertTrue(lowerWins.isBetterThanLast(0, 89));
        assertTrue(lowerWins.isAtLeastFirst(0, 40));
        assertFalse(lowerWins.isAtLeastFirst(0, 41));
    }

    @Test
    public void savedEntriesReloadAndAnotherShapeResetsTheStore() throws Exception {
        ScoreTable table = new ScoreTable("Saved", "aaa", 0, 1, 3, true);
        table.insertScore(0, "x", 70);
        table.save();
        assertEquals("x70,aaa0,aaa0", row(new ScoreTable("Saved", "aaa", 0, 1, 3, true)));
        // The same name with a different direction reloads as defaults. After a new save, a
        // different entry count also reloads as defaults.
        assertEquals("aaa0,aaa0,aaa0", row(new ScoreTable("Saved", "aaa", 0, 1, 3, false)));
        table.save();
        assertEquals("aaa0,aaa0", row(new ScoreTable("Saved", "aaa", 0, 1, 2, true)));
    }

    @Test
    public void aNewHighScoreTableStoresItsShapeAndEntries() throws Exception {
        new HighScoreTable("Fresh", "aaa", 7, 1, 2, true);
        // The constructor alone writes record 1. It holds the table count and entry count as
        // bytes, then the direction flag, the default name in UTF and the first score.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Fresh", false).getRecord(1)));
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertTrue(in.readBoolean());
        assertEquals("aaa", in.readUTF());
        assertEquals(7, in.readInt());
    }
}
