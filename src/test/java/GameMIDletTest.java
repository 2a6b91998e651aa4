/*
 * Drives the whole MIDlet in the headless emulator through Phone with key codes, list picks and
 * softkey commands, then checks screens and private RacingScreen fields. The game runs on the
 * MIDlet's own thread, so each check polls with Phone.waitFor instead of reading only once. The
 * helpers chain the usual path: title, then command menu, then mode list, then run. Kept results
 * are checked by exiting and reading the AppData and EAS_best record stores directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** One test a job, driven through GameMIDlet as a user drives it: keys, softkeys and list picks. */
public class GameMIDletTest {
    /**
     * The menu order while no game runs; the second entry reads "Sound off" because sound starts
     * enabled.
     */
    private static final String[] COMMANDS = {"New game", "Sound off", "High scores", "Help", "About", "Exit"};
    /**
     * A run started from index i reports gameMode i + 1, as everyModeStartsAndTheRiderAnswersKeys
     * asserts.
     */
    private static final String[] MODES = {"Training", "Trick challenge", "Speed run", "Flag hunt", "Multiplayer"};

    private Phone phone;
    private MenuScreen menuScreen;
    private RacingScreen game;

    @Before
    public void startMidlet() throws Exception {
        phone = new Phone();
        menuScreen = (MenuScreen) Phone.get(phone.midlet, "menuScreen");
        game = (RacingScreen) Phone.get(phone.midlet, "gameCanvas");
        Phone.waitFor("the title screen", () -> phone.current() == menuScreen);
    }

    private void openCommandMenu() throws Exception {
        phone.key(Phone.NUM5);
        Phone.waitFor("the command menu", () -> phone.current() instanceof List);
    }

    private void openModeList() throws Exception {
        openCommandMenu();
        pickNewGame();
    }

    private void pickNewGame() throws Exception {
        phone.pick("New game");
        // Both checks are needed, because the title alone could match a stale list. RacingScreen's
        // screenState must also be 3, the value it holds while the mode list is up, and the result
        // waits further down rely on that too.
        Phone.waitFor("the mode list", () -> "Game mode".equals(phone.title()) && state("screenState") == 3);
    }

    private Form openForm(String command) throws Exception {
        phone.pick(command);
        Phone.waitFor(command, () -> phone.current() instanceof Form);
        return (Form) phone.current();
    }

    private void exit() throws Exception {
        phone.pick("Exit");
        // After finished is set, gameThread gets at most five seconds to end; a loop that keeps
        // running fails the assertion.
        Phone.waitFor("the MIDlet to end", () -> (Boolean) Phone.get(phone.midlet, "finished"));
        Thread thread = (Thread) Phone.get(phone.midlet, "gameThread");
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private int state(String field) throws Exception {
        // The cast unboxes an Integer, so this helper only suits int fields.
        return (Integer) Phone.get(game, field);
    }

    /** Waits for the run to load and pages through its opening text, as a user does with 5. */
    private void enterRun() throws Exception {
        Phone.waitFor("the game canvas", () -> phone.current() == game && state("screenState") == 1);
        // The opening text keeps the game frozen. Each poll presses 5 while it is frozen, then
        // sleeps 50 ms so the canvas handles the key before frozen is read again, which closes one
        // page per poll.
        Phone.waitFor("the opening text to close", () -> {
            if ((Boolean) Phone.get(game, "frozen")) {
                phone.key(Phone.NUM5);
            }
            Thread.sleep(50);
            return !(Boolean) Phone.get(game, "frozen");
        });
    }

    @Test
    public void startsOnTitleAndOpensCommandMenuByItself() throws Exception {
        // No key is sent here, so the menu has to open without any input.
        Phone.waitFor("the command menu to open by itself", () -> phone.current() instanceof List);
        assertArrayEquals(COMMANDS, phone.items());
    }

    @Test
    public void helpScoresAndAboutShowTheirFormsAndBackReturns() throws Exception {
        openCommandMenu();
        List menu = (List) phone.current();
        String[] titles = {"Help", "High scores", "About"};
        for (String title : titles) {
            Form form = openForm(title);
            assertEquals(title, form.getTitle());
            assertEquals(1, form.size());
            phone.command(Command.BACK);
            Phone.waitFor("the command menu", () -> phone.current() == menu);
        }
    }

    @Test
    public void soundToggleSwapsLabelReachesBothPlayersAndIsKept() throws Exception {
        openCommandMenu();
        // Each pick toggles sound and swaps the label of the second entry, and the static enabled
        // flags of both AudioPlayer and SoundManager must follow. The test ends on "Sound off"
        // before exiting, so byte 1 of record 1 in AppData must hold 0.
        phone.pick("Sound off");
        assertEquals("Sound on", phone.items()[1]);
        assertFalse((Boolean) Phone.get(AudioPlayer.class, "enabled"));
        assertFalse((Boolean) Phone.get(SoundManager.class, "enabled"));
        phone.pick("Sound on");
        assertEquals("Sound off", phone.items()[1]);
        assertTrue((Boolean) Phone.get(AudioPlayer.class, "enabled"));
        assertTrue((Boolean) Phone.get(SoundManager.class, "enabled"));
        phone.pick("Sound off");
        exit();
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        assertEquals(0, store.getRecord(1)[1]);
    }

    @Test
    public void newGameListsFiveModesAndBackReturnsToTitle() throws Exception {
        openModeList();
        assertArrayEquals(MODES, phone.items());
        phone.command(Command.BACK);
        Phone.waitFor("the title screen", () -> phone.current() == menuScreen);
    }

    @Test
    public void everyModeStartsAndTheRiderAnswersKeys() throws Exception {
        for (int mode = 0; mode < MODES.length; mode++) {
            if (mode == 0) {
                openModeList();
            } else {
                // From the second mode on, the softkey leaves the previous run for the command
                // menu, and New game opens the mode list again.
                phone.key(Phone.SOFTKEY);
                pickNewGame();
            }
            phone.pick(MODES[mode]);
            // Multiplayer asks for a player count before the run, and picking "3 players" must set
            // playerCount to 3.
            if (mode == 4) {
                Phone.waitFor("the player count list", () -> "Multiplayer".equals(phone.title()));
                assertEquals("2 players", phone.items()[0]);
                phone.pick("3 players");
                assertEquals(3, state("playerCount"));
            }
            enterRun();
            assertEquals(mode + 1, state("gameMode"));
            Phone.waitFor("the ride to start", () -> state("trackPosition") > 0);
            int angle = state("pipeAngle");
            phone.press(Phone.NUM6);
            // 65536 is 1 << 16, the same shift that finishRun applies to trackPosition. Holding 6
            // must turn pipeAngle by more than that, and the key is released so that the next mode
            // starts with no key held.
            Phone.waitFor("the rider to steer right", () -> state("pipeAngle") > angle + 65536);
            phone.release(Phone.NUM6);
        }
    }

    @Test
    public void softkeyPausesAndContinueResumes() throws Exception {
        openModeList();
        phone.pick("Training");
        enterRun();
        phone.key(Phone.SOFTKEY);
        Phone.waitFor("the command menu", () -> phone.current() instanceof List);
        assertEquals("Continue", phone.items()[0]);
        // The softkey pauses the run, so the menu gains Continue at the top. gameTime must stay
        // unchanged for 300 ms and then grow again after Continue.
        Phone.waitFor("the game to pause", game::isPaused);
        int time = state("gameTime");
        Thread.sleep(300);
        assertEquals(time, state("gameTime"));
        phone.pick("Continue");
        Phone.waitFor("the game to resume", () -> phone.current() == game && !game.isPaused());
        Phone.waitFor("the clock to run", () -> state("gameTime") > time);
    }

    @Test
    public void thePhonesPauseAndResumeKeepOneGameLoop() throws Exception {
        openModeList();
        phone.pick("Training");
        enterRun();
        Thread loop = (Thread) Phone.get(phone.midlet, "gameThread");
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        // This is the platform's own pause and resume. After 300 ms the old gameThread must be
        // dead, the game unpaused and its clock running, so no second loop runs beside a new one.
        access.pauseApp();
        access.startApp();
        Thread.sleep(300);
        assertFalse(loop.isAlive());
        assertFalse(game.isPaused());
        int time = state("gameTime");
        Phone.waitFor("the clock to run", () -> state("gameTime") > time);
    }

    /** Moves the rider to the given track row, then reads the results with 5 until done holds. */
    private void finishRun(int row, String what, Phone.Condition done) throws Exception {
        synchronized (game) {
            // The position is (row * 48) << 16, so row 253 gives 12144 << 16 = 795,869,184. The
            // write holds the canvas monitor, so it does not land inside code that synchronizes on
            // the canvas.
            Phone.set(game, "trackPosition", row * 48 << 16);
        }
        // The wait lasts 30 seconds for the run to reach its end. The test presses 5 only while
        // the game is frozen and the canvas is shown, which pages through the result text.
        Phone.waitFor(what, 30, () -> {
            if ((Boolean) Phone.get(game, "frozen") && phone.current() == game) {
                phone.key(Phone.NUM5);
            }
            return done.holds();
        });
    }

    private DataInputStream bestRecords() throws Exception {
        // Exiting first makes the MIDlet write its best values before record 1 of EAS_best is
        // read.
        exit();
        return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("EAS_best", false).getRecord(1)));
    }

    @Test
    public void trickChallengeResultEntersHallOfFameAndLevelIsKept() throws Exception {
        openModeList();
        phone.pick("Trick challenge");
        enterRun();
        synchronized (game) {
            java.util.Arrays.fill((boolean[]) Phone.get(game, "goalsMet"), true);
            // The score is held shifted left 8 bits, so 3000 points is 768,000. Together with
            // every goal met, finishing at row 253 must raise the level to 2 and put an entry
            // above 3000 into the hall of fame.
            Phone.set(game, "score", 3000 << 8);
        }
        finishRun(253, "the level to be won", () -> state("level") == 2);
        int entry = phone.midlet.hallOfFame.getScore(0, 0);
        assertTrue(entry > 3000);
        phone.key(Phone.SOFTKEY);
        Form form = openForm("High scores");
        // The other slots show 0, so the new entry must be first and the second line must read "2.
        // 0".
        assertTrue(((StringItem) form.get(0)).getText().startsWith("1. " + entry + "\n2. 0\n"));
        phone.command(Command.BACK);
        DataInputStream best = bestRecords();
        // The first eleven ints are skipped, and the twelfth must hold the saved level, 2.
        best.skipBytes(4 * 11);
        assertEquals(2, best.readInt());
    }

    @Test
    public void bestTimeAndFlagCountAreKept() throws Exception {
        openModeList();
        phone.pick("Speed run");
        enterRun();
        finishRun(253, "the speed result", () -> state("screenState") == 3);
        int time = state("bestTime");
        assertTrue(time < 159236);
        // The time is kept in milliseconds, so 5005 formats as 0:05.005.
        assertEquals("0:05.005", game.formatTime(5005));
        phone.pick("Flag hunt");
        enterRun();
        finishRun(201, "the flag result", () -> state("screenState") == 3);
        assertEquals(90, state("bestFlags"));
        phone.pick("Flag hunt");
        enterRun();
        Phone.set(game, "flagsCollected", 95);
        // The first flag hunt stores 90 as the best. The second run is forced to 95 flagsCollected
        // and must replace it, so the saved record begins with 95 and then the speed-run time.
        finishRun(201, "the flag result", () -> state("screenState") == 3);
        phone.command(Command.BACK);
        Phone.waitFor("the title screen", () -> phone.current() == menuScreen);
        // exit() picks Exit from the command menu, so the menu has to be opened first.
        openCommandMenu();
        DataInputStream best = bestRecords();
        assertEquals(95, best.readInt());
        assertEquals(time, best.readInt());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        openCommandMenu();
        exit();
    }
}
