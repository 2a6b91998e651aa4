/*
 * Drives the title screen. update() runs a timeline on the timer field: an optional splash for
 * four seconds, then the title, then the command menu opened on its own about five seconds later,
 * with the music loop started once. render() paints only when needsRedraw is set. commandAction()
 * shows help, scores and about text on one reused form and returns to whichever screen was current
 * before.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameApp {
	private Image titleImage;
	private boolean needsRedraw = true;
	/**
	 * Milliseconds since the current phase began; stop() and showResults() set it to 100000 to
	 * push it past the auto-menu window.
	 */
	private int timer = 0;
	private Form infoForm;
	private GameRenderer scoreScreen;
	public ScoreTable hallOfFame;
	private boolean hintShown = false;
	private String infoText;
	private boolean musicPending = true;
	private int frameTick, frameCount;
	private Image splashImage;
	private boolean actionDone;
	private int pendingAction;
	/**
	 * Screen the info form's back command restores; null while the form is not showing.
	 */
	private Displayable returnScreen;

	public void setInfoText(String text) {
		infoText = text;
	}

	public void setScoreScreen(GameRenderer scoreScreen) {
		this.scoreScreen = scoreScreen;
	}

	/**
	 * Action 1 requests a restart and any other value clears it; isActionDone() then reports that
	 * a choice was made.
	 */
	private void applyChoice() {
		midlet.setRestartGame(pendingAction == 1);
		actionDone = true;
		pendingAction = 0;
	}

	public void onMenuClosed() {
		// Restart the splash screen timer
		timer = 0;
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);
		if (command == quitCommand) {
			midlet.requestExit();
		} else if (displayable == infoForm && command == backCommand) {
			// Go back to the previous screen
			Display disp = Display.getDisplay(midlet);
			// Coming back to this screen restarts the timer, so the menu opens on its own again
			// five seconds later.
			if (returnScreen == this) {
				timer = 0;
			}
			disp.setCurrent(returnScreen);
			// Info, scores and about all append to this one form, so without the clearing below
			// each showing would stack under the last.
			returnScreen = null;
			// Delete all items from the info form to save memory
			while (infoForm.size() > 0) {
				infoForm.delete(0);
			}
			System.gc();
		} else if (command == newGameCommand) {
			pendingAction = 1;
			applyChoice();
		} else if (command == continueCommand) {
			pendingAction = 2;
			applyChoice();
		} else if (command == infoCommand) {
			infoForm.setTitle(midlet.getString(1));
			infoForm.append(infoText);
			Display disp = Display.getDisplay(midlet);
			returnScreen = disp.getCurrent();
			disp.setCurrent(infoForm);
		} else if (command == scoresCommand) {
			showScores(Display.getDisplay(midlet).getCurrent());
		} else if (command == aboutCommand) {
			infoForm.setTitle(midlet.getString(11));
			infoForm.append("Extreme Air Snowboarding v1.1.0\n" + "Copyright 2004 Glacierworks\n" + "www.glacierworks.example");
			Display disp = Display.getDisplay(midlet);
			returnScreen = disp.getCurrent();
			disp.setCurrent(infoForm);
		} else if (command == muteCommand || command == unmuteCommand) {
			// Toggle sound
			settings[1]++;
			// Flips between 0 and 1: 1 becomes 2 and then 0, and 0 becomes 1.
			settings[1] %= 2;
			updateSoundCommand();
			// The score screen keeps its own command list, so both must swap their mute and unmute
			// entries.
			scoreScreen.updateSoundCommand();
			AudioPlayer.setEnabled(GameApp.settings[1] == 1);
			SoundManager.setEnabled(GameApp.settings[1] == 1);
		}
	}

	private void showScores(Displayable returnScreen) {
		infoForm.setTitle(midlet.getString(2));
		String text = "";
		if (hallOfFame != null) {
			// Add numbered scores to the form
			// Only row 0 is read, one line per column, e.g. scores 120 and 95 give "1. 120\n2.
			// 95\n"; with no hall of fame the form gets an empty string.
			for (int i = 0; i < hallOfFame.getColCount(); i++) {
				text += "" + (i + 1) + ". ";
				text += scoreScreen.formatNumber(hallOfFame.getScore(0, i));
				text += "\n";
			}
		}
		infoForm.append(text);
		this.returnScreen = returnScreen;
		Display.getDisplay(midlet).setCurrent(infoForm);
	}

	public void initScreen(Object next) throws IOException {
		super.initScreen(next);
		// Load the splash image
		try {
			// A missing splash leaves this null, and update() goes straight to the title phase.
			splashImage = Image.createImage("/splash.png");
		} catch (Exception ex) {
			splashImage = null;
		}
		// Create the info form and assign commands
		infoForm = new Form("");
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);
	}

	public void setHallOfFame(ScoreTable hallOfFame) {
		this.hallOfFame = hallOfFame;
	}

	public void start() {
		try {
			titleImage = Image.createImage("/title.png");
		} catch (Exception ex) {
		}
		pendingAction = 0;
		actionDone = false;
		needsRedraw = true;
		super.start();
	}

	public void restartTimer() {
		timer = 0;
	}

	public void update(int deltaTimeMs, int totalTimeMs) {
		try {
			// Advance the frame counter every 20 ms
			if ((frameTick += deltaTimeMs) > 20) {
				frameTick = 0;
				frameCount++;
			}
			timer += deltaTimeMs;

			if (splashImage != null) {
				// Keep redrawing while the splash is shown
				needsRedraw = true;

				// Splash timeline on timer: drawSplash() shows nothing before 1000 ms, the logo
				// until 3000 ms, then a cleared screen until 4000 ms.
				if (timer < 4000) {
					return;
				}
				// Done, dispose image
				splashImage = null;
				// Restarting the timer makes the five-second menu delay count from when the title
				// appears.
				timer = 0;
			}

			// timer already includes this delta, so this holds for timer from 5000 - delta to
			// 5000: with delta 20, 4990 opens the menu and 5010 next frame does not; a repeat is
			// harmless because showMenu() skips when the menu is current.
			if (timer + deltaTimeMs >= 5000 && timer <= 5000 && !hintShown) {
				// Open the menu automatically
				showMenu();
			}

			// Reached only after the splash phase, which returns early, so music starts once the
			// title is up.
			if (musicPending) {
				musicPending = false;
				// Finally, start looping the melody
				AudioPlayer.startMusic();
			}

			switch (pendingAction) {
				case 1:
				case 2:
					// User has selected something at the menu
					return;

				default:
					break;
			}

			Thread.sleep(10L);
		} catch (Exception ex) {
			// no need to report anything
		}
	}

	public void render(Graphics g) {
		if (needsRedraw) {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (!needsRedraw) {
			return;
		}

		needsRedraw = false;
		drawSplash(g);
	}

	private void drawSplash(Graphics g) {
		if (titleImage == null) {
			return;
		}
		// Layout centres a 176 x 208 area on the canvas; on a smaller canvas the offsets go
		// negative and edges are cut.
		int xOff = (getWidth() - 176) / 2;
		int yOff = (getHeight() - 208) / 2;
		if (splashImage != null) {
			if (timer >= 3000) {
				// Clear screen
				if (Display.getDisplay(midlet).isColor()) {
					g.setColor(0, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}
				g.fillRect(0, 0, getWidth(), getHeight());
				return;
			}

			// Draw centered logo
			if (timer >= 1000) {
				int x = (176 - splashImage.getWidth()) / 2;
				int y = (208 - splashImage.getHeight()) / 2;
				g.drawImage(splashImage, xOff + x, yOff + y, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}

		// Draw centered title
		int x = xOff + (176 - titleImage.getWidth()) / 2;
		int y = yOff + (208 - titleImage.getHeight()) / 2;
		g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void onKeyPressed(int keyCode, int gameAction) {
		showMenu();
	}

	public void showNotify() {
		super.showNotify();
		needsRedraw = true;
	}

	public void stop() {
		super.stop();

		// Be sure music is playing
		AudioPlayer.ensureMusic();
		timer = 100000;
		titleImage = null;
		splashImage = null;
	}

	public void showResults() {
		// Back from the scores form then returns here, and commandAction() sets timer to 0 again.
		showScores(this);
		timer = 100000;
	}

	public boolean isActionDone() {
		return actionDone;
	}

}
