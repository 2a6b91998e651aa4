/*
 * Builds a GameApp on a freshly started MIDlet and checks the order of its command list, which it
 * reads through reflection from the private "commands" vector. Each test compares the labels
 * joined by commas, so a wrong order, a duplicate or a missing entry fails the assertion.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** GameApp's command list, which every screen's softkey menu shows. */
public class GameAppTest {
    private GameApp app;

    @Before
    public void createScreen() throws Exception {
        Phone phone = new Phone();
        // Phone has already reset GameApp's statics, so the first assertion sees the default list
        // that these calls leave.
        app = new GameApp();
        app.setMidlet(phone.midlet);
        app.initScreen(null);
    }

    private String labels() throws Exception {
        String s = "";
        for (Object c : (Vector) Phone.get(app, "commands")) {
            s += (s.isEmpty() ? "" : ",") + ((Command) c).getLabel();
        }
        return s;
    }

    @Test
    public void commandsSortByPriorityKeepingTheOrderOfEqualOnes() throws Exception {
        assertEquals("New game,Sound off,High scores,Help,About,Exit", labels());
        Command extra = new Command("Extra", Command.SCREEN, 5);
        app.addCommand(extra);
        // The same Command is added twice, but the expected list shows Extra only once, between
        // High scores and Help; First, at priority 1, goes ahead of everything.
        app.addCommand(extra);
        app.addCommand(new Command("First", Command.SCREEN, 1));
        assertEquals("First,New game,Sound off,High scores,Extra,Help,About,Exit", labels());
    }

    @Test
    public void continueIsListedOnlyWhileAGameRunsAndTheSoundEntrySwaps() throws Exception {
        GameApp.setContinueVisible(true);
        // settings[1] drives the sound entry: 0 must show "Sound on" and 1 "Sound off".
        // updateSoundCommand runs after each change so that the label follows the flag.
        GameApp.settings[1] = 0;
        app.updateSoundCommand();
        assertEquals("Continue,New game,Sound on,High scores,Help,About,Exit", labels());
        GameApp.setContinueVisible(false);
        GameApp.settings[1] = 1;
        app.updateSoundCommand();
        assertEquals("New game,Sound off,High scores,Help,About,Exit", labels());
    }
}
