/*
 * Base canvas for every screen, holding a frame-timed loop, a custom command menu and the shared
 * sound setting. gameLoop() is called repeatedly from outside; each call measures elapsed time,
 * smooths it over five frames and passes it to update() before repainting. Commands are kept in a
 * priority-sorted Vector, not on the canvas, shown by showMenu() as an implicit List, and a pick
 * is forwarded to the listener given to setCommandListener(). Static commands and settings are
 * created once and shared by all screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameApp extends FullCanvas implements CommandListener {
	/**
	 * True while paused: isPaused() returns it, start() and resume() clear it, pause() sets it.
	 */
	private boolean paused = true;
	protected GameMIDlet midlet;
	public boolean gameActive = false;
	/**
	 * Staggered running sums: the slot at frameIndex always holds the last five frame times.
	 */
	private int[] frameTimes = new int[5];
	private int averageFrame = 20;
	/**
	 * frameMaxStep caps one measured frame at 500 ms so a long stall does not make the game jump.
	 */
	private int frameIndex, frameTarget = 20, frameMaxStep = 500, totalTime;
	public static Command newGameCommand;
	public static Command continueCommand;
	public static Command infoCommand;
	public static Command quitCommand;
	public static Command backCommand;
	public static Command aboutCommand;
	public static Command muteCommand, unmuteCommand;
	public static Command scoresCommand;
	public static Command playCommand;

	// Application settings, setting[1] = sound

	public static byte[] settings = new byte[]{1, 1, 1};
	/**
	 * Setting the mute or unmute entry in commands was built for; updateSoundCommand() compares it
	 * with settings[1].
	 */
	public byte lastSoundSetting;
	public static boolean continueVisible = false;
	// Menu list showing the commands
	private List menuList;
	// Available commands
	private Vector commands;
	// Special commands for the menu itself
	private Command menuBackCommand, menuSelectCommand;
	// The original command listener
	private CommandListener commandListener;
	private Image softkeyImage;

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public void initScreen(Object next) throws IOException {
		menuBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
		menuSelectCommand = new Command(midlet.getString(19), Command.OK, 1);
		menuList = new List("Extreme Air Snowboarding", Choice.IMPLICIT);
		menuList.addCommand(menuBackCommand);
		menuList.addCommand(menuSelectCommand);
		menuList.setCommandListener(this);
		commands = new Vector();

		RecordStore rs;
		// Static commands 
		if (newGameCommand == null) {
			try {
				rs = RecordStore.openRecordStore("AppData", true);
				if (rs.getNumRecords() == 0) {
					// First run, add default settings
					rs.addRecord(settings, 0, settings.length);
				} else {
					// Record 1 replaces the whole array, so it must hold at least two bytes for
					// settings[1].
					settings = rs.getRecord(1);
				}
				rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			AudioPlayer.setEnabled(settings[1] == 1);
			SoundManager.setEnabled(settings[1] == 1);
			lastSoundSetting = settings[1];
			playCommand = new Command(midlet.getString(4), Command.OK, 1);
			backCommand = new Command(midlet.getString(5), Command.BACK, 2);
			continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			newGameCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
			scoresCommand = new Command(midlet.getString(2), Command.SCREEN, 5);
			infoCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
			muteCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
			unmuteCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
			aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
			quitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
		}

		addCommand(newGameCommand);
		addCommand(infoCommand);
		addCommand(scoresCommand);
		if (settings[1] == 1) {
			addCommand(muteCommand);
		} else {
			addCommand(unmuteCommand);
		}
		lastSoundSetting = settings[1];
		if (aboutCommand != null) {
			addCommand(aboutCommand);
		}
		addCommand(quitCommand);
		if (softkeyImage == null) {
			softkeyImage = Image.createImage("/softkey.png");
		}
	}

	public void render(Graphics g) {
	}

	public void onKeyPressed(int keyCode, int gameAction) {
	}

	public void onKeyReleased(int keyCode, int gameAction) {
	}

	public void onKeyRepeated(int keyCode, int gameAction) {
	}

	public void start() {
		updateSoundCommand();
		gameActive = true;
		paused = false;
		resetFrames();
		// Restarting the clock keeps the first frame from counting the time spent stopped.
		lastTime = System.currentTimeMillis();
	}

	private void resetFrames() {
		totalTime = 0;
		frameIndex = 0;
		for (int i = 0; i < frameTimes.length; i++) {
			frameTimes[i] = 0;
		}
		// Starting from zeros with frameTarget 20 this leaves {100, 80, 60, 40, 20}, as if every
		// earlier frame took 20 ms.
		for (int i = frameTimes.length - 1; i >= 0; i--) {
			for (int j = i; j >= 0; j--) {
				frameTimes[j] += frameTarget;
			}
		}
		averageFrame = frameTarget;
	}

	private void recordFrame(int timeMs) {
		if (timeMs > frameMaxStep) {
			timeMs = frameMaxStep;
		}
		totalTime += timeMs;
		for (int i = 0; i < frameTimes.length; i++) {
			frameTimes[i] += timeMs;
		}
		// Slot frameIndex now sums five frames, e.g. 100 + 30 = 130 gives 26 ms; it is then zeroed
		// to start a new sum and the index moves on.
		averageFrame = frameTimes[frameIndex] / frameTimes.length;
		frameTimes[frameIndex] = 0;
		frameIndex = (frameIndex + 1) % frameTimes.length;
	}

	public void pause() {
		if (!paused) {
			paused = true;
		}
	}

	public void resume() {
		paused = false;
		gameActive = true;
		updateSoundCommand();
		lastTime = System.currentTimeMillis();
	}

	public void stop() {
		gameActive = false;
		paused = false;
	}

	public void destroy() {
	}

	public void update(int deltaTimeMs, int totalTimeMs) {
	}

	public boolean isPaused() {
		return paused;
	}

	public void paint(Graphics g) {
		if (gameActive) {
			render(g);
		} else {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// Resets the clip so the softkey image draws even if render() left a smaller clip.
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(softkeyImage, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
	}

	protected void keyPressed(int keyCode) {
		switch (keyCode) {
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY2:
				// Either softkey opens the menu and is not passed to onKeyPressed().
				showMenu();
				break;

			case -5:
				// Key code -5 is passed on as KEY_NUM5 with the FIRE action.
				onKeyPressed(KEY_NUM5, FIRE);
				return;

			default:
				onKeyPressed(keyCode, getGameAction(keyCode));
				return;
		}
	}

	protected void keyReleased(int keyCode) {
		switch (keyCode) {
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY2:
				// Softkey releases are dropped, as keyPressed() already sent the press to the
				// menu.
				break;

			case -5:
				onKeyReleased(KEY_NUM5, FIRE);
				return;

			default:
				onKeyReleased(keyCode, getGameAction(keyCode));
				return;
		}
	}

	protected void keyRepeated(int keyCode) {
		switch (keyCode) {
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY2:
				break;

			case -5:
				onKeyRepeated(KEY_NUM5, FIRE);
				return;

			default:
				onKeyRepeated(keyCode, getGameAction(keyCode));
				return;
		}
	}

	public void hideNotify() {
		// Pausing on hide and resuming on show stops update() while the canvas is hidden.
		if (gameActive && !isPaused()) {
			pause();
		}
	}

	public void showNotify() {
		if (gameActive && isPaused()) {
			resume();
		}
	}

	private long lastTime;
	private int sleepCounter = 0;

	public void gameLoop() {
		try {
			if (!isPaused()) {
				long now = System.currentTimeMillis();
				recordFrame((int) (now - lastTime));
				lastTime = now;
				update(averageFrame, totalTime);
				// While another screen such as the menu is current, the loop keeps updating but
				// sleeps instead of painting.
				if (Display.getDisplay(midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				} else {
					Thread.sleep(100L);
				}
			} else {
				Thread.sleep(100L);
			}
			// Every 251st pass sleeps 50 ms and the others 1 ms, giving other threads time.
			if (++sleepCounter > 250) {
				Thread.sleep(50L);
				sleepCounter = 0;
			} else {
				Thread.sleep(1L);
			}
		} catch (Exception ex) {
			// Should NOT happen.
			ex.printStackTrace();
			return;
		}
	}

	public void updateSoundCommand() {
		if (lastSoundSetting != settings[1]) {
			// The entry swapped out matches the old setting: leaving 1 turns mute into unmute.
			if (lastSoundSetting == 1) {
				replaceCommand(muteCommand, unmuteCommand);
			} else {
				replaceCommand(unmuteCommand, muteCommand);
			}
			lastSoundSetting = settings[1];
		}
		// Removed and re-added so the entry is present exactly when continueVisible is true.
		removeCommand(continueCommand);
		if (continueVisible) {
			addCommand(continueCommand);
		}
	}

	public static void setContinueVisible(boolean continueVisible) {
		GameApp.continueVisible = continueVisible;
	}

	/**
	 * Replaces Displayable.addCommand(): commands go only into the menu Vector, never onto the
	 * canvas.
	 */
	public void addCommand(Command command) {
		if (!commands.contains(command)) {
			int index = -1;

			// Sorted by priority, equal priorities keep the order they were added in
			for (int i = 0; i < commands.size(); i++) {
				// Inserts before the first higher priority, e.g. priorities 1, 2, 5 with a new 3
				// puts it at index 2; a duplicate is ignored.
				if (((Command) commands.elementAt(i)).getPriority() > command.getPriority()) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				commands.addElement(command);
			} else {
				commands.insertElementAt(command, index);
			}
		}
	}

	public void replaceCommand(Command oldCommand, Command newCommand) {
		int i = -1;
		for (int index = 0; index < commands.size(); index++) {
			if (commands.elementAt(index) == oldCommand) {
				i = index;
				break;
			}
		}
		if (i != -1) {
			commands.setElementAt(newCommand, i);
			// Menu rows are appended in commands order, so index i names the same entry; an empty
			// list is rebuilt by showMenu().
			if (menuList.size() > 0) {
				menuList.set(i, newCommand.getLabel(), null);
			}
		}
	}

	public void removeCommand(Command command) {
		commands.removeElement(command);
	}

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	public void showMenu() {
		Display d = Display.getDisplay(midlet);
		if (d.getCurrent() != menuList) {
			// Rebuilt on every open so the labels match the current commands.
			updateSoundCommand();
			if (menuList.size() > 0) {
				while (menuList.size() > 0) {
					menuList.delete(0);
				}
			}
			for (int i = 0; i < commands.size(); i++) {
				menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
			}
			d.setCurrent(menuList);
		}
	}

	public void onMenuClosed() {
		// Called when the menu is left with its back command
	}

	public void commandAction(Command command, Displayable displayable) {
		if ((displayable == menuList && command == List.SELECT_COMMAND) || command == menuBackCommand || command == menuSelectCommand) {
			if (command != menuBackCommand) {
				// Select and the menu's OK both forward the highlighted entry with this canvas as
				// the source; the menu stays shown.
				commandListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
			} else {
				onMenuClosed();
				Display.getDisplay(midlet).setCurrent(this);
				// Emptying the list makes replaceCommand() skip row updates until the next
				// showMenu().
				while (menuList.size() > 0) {
					menuList.delete(0);
				}
			}
			return;
		}
	}
}
