/*
 * Runs the application lifecycle. The constructor loads the localized strings and help text,
 * builds the menu screen, the racing screen and the score table, and wires them together. startApp
 * then starts one worker thread. Its run loop drives whichever screen currentScreen selects, 0 for
 * the menu and 1 for the race. Screen switches are queued in pendingAction, either by the loop
 * when a screen reports it is done or by setRestartGame, and are only carried out on the loop
 * thread. pauseApp and destroyApp only set flags, and the loop itself pauses or destroys the
 * active screen as it exits.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    private Display display;
    private RacingScreen gameCanvas;
    private MenuScreen menuScreen;
    /**
     * Stays true until enterGame first runs, so a startApp after a pause that came before any game
     * takes the first-start path again.
     */
    private boolean firstStart = true;
    /**
     * -1 before startApp, 0 while the menu is active, 1 while the race canvas is active; run
     * drives no screen for any other value.
     */
    private int currentScreen = -1;
    private boolean exitRequested = false;
    private boolean finished = false;
    private boolean restartGame;
    private Thread gameThread;

    public ScoreTable hallOfFame;

    private static String[] strings;
    private int pendingAction = NONE;
    private static final int NONE = -1;
    private static final int MENU_ACTION = 0;
    private static final int GAME_ACTION = 1;
    private boolean destroyRequested = false;
    private boolean paused = false;

    public String getString(int index) {
        return strings[index];
    }

    public static String getMenuString(int index) {
        // Menu strings follow the first 20 entries of the same table, so getMenuString(3) returns
        // strings[23].
        return strings[20 + index];
    }

    public GameMIDlet() {
        String locale = null;
        try {
            try {
                locale = System.getProperty("microedition.locale");
                // If the property is null, length() throws, the empty catch swallows it and locale
                // stays null, so the English files are used; a value such as en-GB is cut to en.
                if (locale.length() > 2) {
                    locale = locale.substring(0, 2);
                }
            } catch (Exception e) {
            }
            String language = locale != null ? "/" + locale.toLowerCase() : "/en";
            InputStream is = getClass().getResourceAsStream(language);
            if (is == null) {
                is = getClass().getResourceAsStream("/en");
            }
            DataInputStream dis = new DataInputStream(is);
            // The resource starts with a signed byte count followed by that many modified-UTF-8
            // strings, so it holds at most 127 entries.
            strings = new String[dis.readByte()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
            is.close();
            is = getClass().getResourceAsStream(language + ".hlp");
            if (is == null) {
                is = getClass().getResourceAsStream("/en.hlp");
            }
            dis = new DataInputStream(is);
            String helpText = dis.readUTF();
            is.close();
            try {
                // Any failure, errors included, leaves hallOfFame null; the score reads and
                // inserts below test for that.
                hallOfFame = new ScoreTable("HallOfFame", "aaa", 0, 1, 5, true);
            } catch (Throwable th) {
                hallOfFame = null;
            }
            display = Display.getDisplay(this);
            menuScreen = new MenuScreen();
            menuScreen.setMidlet(this);
            menuScreen.setInfoText(helpText);
            menuScreen.setHallOfFame(hallOfFame);
            SpriteRenderer renderer = new SpriteRenderer();
            gameCanvas = new RacingScreen();
            gameCanvas.setMidlet(this);
            gameCanvas.initScreen(renderer);
            menuScreen.initScreen(null);
            menuScreen.setCommandListener(menuScreen);
            // Both screens send their commands to the menu screen, which is the single command
            // listener.
            gameCanvas.setCommandListener(menuScreen);
            AudioPlayer.loadAll(this);
            menuScreen.setScoreScreen(gameCanvas);
            GameApp.setContinueVisible(gameCanvas.isStarted());
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    public void startApp() {
        try {
            if (paused && gameThread != null) {
                // The loop that pauseApp stopped ends before a new one starts.
                gameThread.join();
                gameThread = null;
            }
            // The flags are cleared before a thread is started, so the loop condition holds on
            // entry.
            destroyRequested = false;
            paused = false;
            finished = false;
            if (firstStart) {
                menuScreen.start();
                AudioPlayer2.flashLights();
                display.setCurrent(menuScreen);
                pendingAction = NONE;
                currentScreen = 0;
            } else if (currentScreen == 0) {
                menuScreen.resume();
            } else {
                gameCanvas.resume();
            }
            // At most one loop thread exists: after a pause the old one was joined and cleared
            // above, otherwise a running thread is kept.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        // The loop sees this on its next check, pauses the active screen on its own thread and
        // exits; startApp later joins it.
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
        try {
            if (gameThread != null) {
                // Tells run not to call notifyDestroyed, since the lifecycle is already ending;
                // join waits until the loop has destroyed both screens.
                destroyRequested = true;
                gameThread.join();
            }
        } catch (Exception ex) {
        }
    }

    public void setRestartGame(boolean restart) {
        this.restartGame = restart;
        // Queued for the loop thread, which gives this action priority over one it detects itself.
        pendingAction = GAME_ACTION;
    }

    private void returnToMenu() {
        if (currentScreen != 0) {
            currentScreen = 0;
            // The race is stopped if it reports a menu exit and has not started, paused if it is
            // still running, and left alone if already paused.
            if (gameCanvas.isMenuExited() && !gameCanvas.isStarted()) {
                gameCanvas.stop();
                GameApp.setContinueVisible(gameCanvas.isStarted());
            } else if (!gameCanvas.isPaused()) {
                gameCanvas.pause();
                GameApp.setContinueVisible(gameCanvas.isStarted());
            } else {
                GameApp.setContinueVisible(gameCanvas.isStarted());
            }
            menuScreen.start();
            menuScreen.restartTimer();
            // Moves each pending result from the canvas into score table column 0, calling update
            // after each insert before testing hasOptions again.
            while (gameCanvas.hasOptions()) {
                if (hallOfFame != null) {
                    hallOfFame.insertScore(0, gameCanvas.getStatusText(), gameCanvas.getHighScore());
                }
                gameCanvas.update();
            }

            // Any exception here is ignored, including the case where hallOfFame is null.
            try {
                hallOfFame.save();
            } catch (Exception ex) {
            }

            if (gameCanvas.isLocked()) {
                menuScreen.showResults();
            } else {
                display.setCurrent(menuScreen);
            }
            
        }
    }

    private void processPendingAction() {
        switch (pendingAction) {
            case MENU_ACTION:
                returnToMenu();
                break;
            case GAME_ACTION:
                enterGame();
                break;
        }
        // Cleared after every dispatch, so a queued action runs at most once.
        pendingAction = NONE;
    }

    public void requestExit() {
        exitRequested = true;
    }

    private void enterGame() {
        GameApp.setContinueVisible(true);
        menuScreen.stop();
        currentScreen = 1;
        RacingScreen canvas = this.gameCanvas;
        if (restartGame) {
            // A canvas that has not exited to the menu is stopped before the restart, except on
            // the first game; the new run is seeded with the score at row 0, column 0, or with 0
            // when there is no table.
            if (!canvas.isMenuExited() && !firstStart) {
                canvas.stop();
            }
            canvas.repaint();

            if (hallOfFame != null)
                canvas.onScoreChanged(hallOfFame.getScore(0,0));
            else
                canvas.onScoreChanged(0);

            canvas.start();
            display.setCurrent(canvas);
        } else {
            if (canvas.isMenuExited()) {
                canvas.start();
            } else {
                canvas.resume();
            }
            display.setCurrent(canvas);
        }
        firstStart = false;
    }

    public void run() {
        boolean isChosen = false;
        // Tracks whether the canvas has started, so setContinueVisible is only called when that
        // changes.
        boolean wasRunning = gameCanvas.isStarted();
        while (!finished && !paused) {
            isChosen = false;
            if (currentScreen == 0) {
                menuScreen.gameLoop();
                // The assignment records whether the screen finished, and an action already queued
                // by setRestartGame is not replaced.
                if (isChosen = menuScreen.isActionDone()) {
                    if (pendingAction == NONE) {
                        pendingAction = GAME_ACTION;
                    }
                }
            } else if (currentScreen == 1) {
                gameCanvas.gameLoop();
                if (isChosen = gameCanvas.isMenuExited()) {
                    if (pendingAction == NONE) {
                        pendingAction = MENU_ACTION;
                    }
                }
            }
            if (isChosen || pendingAction != NONE) {
                processPendingAction();
            } else if (wasRunning != gameCanvas.isStarted()) {
                GameApp.setContinueVisible(wasRunning = gameCanvas.isStarted());
            }
            // Exit is checked after the switch, so a queued switch completes before the active
            // screen is stopped.
            if (exitRequested) {
                if (currentScreen == 0) {
                    menuScreen.stop();
                } else {
                    gameCanvas.stop();
                }
                finished = true;
            }
        }
        // Only an exit destroys the screens, and notifyDestroyed is skipped when destroyApp is
        // waiting on this thread.
        if (finished) {
            gameCanvas.destroy();
            menuScreen.destroy();
            if (!destroyRequested) {
                notifyDestroyed();
            }
        }
        if (paused) {
            if (currentScreen == 0) {
                menuScreen.pause();
            } else {
                gameCanvas.pause();
            }
        }
    }
}
