/*
 * Test helper: hosts GameMIDlet in MicroEmulator without a window and with an in-memory record
 * store, as org.microemu.app.Headless does, and acts as the phone's user: key presses on the
 * current canvas and picks in the current list or form.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Phone {
    static final int SOFTKEY = -6, NUM5 = 53, NUM6 = 54;

    final GameMIDlet midlet;

    /** Starts the MIDlet in a fresh emulator: a new record store, and the statics a new VM starts with. */
    Phone() throws Exception {
        GameApp.newGameCommand = null;
        GameApp.settings = new byte[] {1, 1, 1};
        GameApp.continueVisible = false;
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    String title() {
        Displayable d = current();
        return d instanceof Screen ? ((Screen) d).getTitle() : null;
    }

    void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Labels of the current list. */
    String[] items() {
        List list = (List) current();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Waits for a list that holds this label and selects it, as the select key does. */
    void pick(String label) throws Exception {
        waitFor(label, () -> current() instanceof List && java.util.Arrays.asList(items()).contains(label));
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + java.util.Arrays.asList(items()));
    }

    /** Gives the current screen's command of this type, as its softkey does. */
    void command(int type) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector) commands.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** Waits up to ten seconds for the condition, while the MIDlet's own thread runs the game. */
    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 10, condition);
    }

    static void waitFor(String what, int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Reads a private field, for checks on state the screens keep to themselves. */
    static Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
