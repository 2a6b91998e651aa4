import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    private Display display;
    private RacingScreen gameCanvas;
    private MenuScreen menuScreen;
    private boolean firstStart = true;
    private int currentScreen = -1;
    private boolean exitRequested = false;
    private boolean finished = false;
    private boolean restartGame;
    private Thread gameThread;

    public ScoreTable hallOfFame;

    private static String[] strings;
    private int pendingAction = -1;
    private static final int NONE = -1;
    private static final int MENU_ACTION = 0;
    private static final int GAME_ACTION = 1;
    private boolean destroyRequested = false;
    private boolean paused = false;

    public String getString(int index) {
        return strings[index];
    }

    public static String getMenuString(int index) {
        return strings[20 + index];
    }

    public GameMIDlet() {
        String locale = null;
        try {
            try {
                locale = System.getProperty("microedition.locale");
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
                hallOfFame = new ScoreTable("HallOfFame", "aaa", 0, 1, 5, true);
            } catch (Throwable th) {
                hallOfFame = null;
            }
            display = Display.getDisplay(this);
            menuScreen = new MenuScreen();
            menuScreen.setMidlet(this);
            menuScreen.setHelpText(helpText);
            menuScreen.setHallOfFame(hallOfFame);
            SpriteRenderer renderer = new SpriteRenderer();
            gameCanvas = new RacingScreen();
            gameCanvas.setMidlet(this);
            gameCanvas.onAttach(renderer);
            menuScreen.setAttachment(null);
            menuScreen.setCommandListener(menuScreen);
            gameCanvas.setCommandListener(menuScreen);
            AudioPlayer.setup(this);
            menuScreen.setGame(gameCanvas);
            GameApp.setRunning(gameCanvas.isRunning());
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    public void startApp() {
        try {
            destroyRequested = false;
            paused = false;
            finished = false;
            if (firstStart) {
                menuScreen.onStart();
                AudioPlayer2.play();
                display.setCurrent(menuScreen);
                pendingAction = -1;
                currentScreen = 0;
            } else if (currentScreen == 0) {
                menuScreen.resume();
            } else {
                gameCanvas.onResume();
            }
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
        paused = true;
        gameThread = null;
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
        try {
            if (gameThread != null) {
                destroyRequested = true;
                gameThread.join();
            }
        } catch (Exception ex) {
        }
    }

    public void setRestartGame(boolean restart) {
        this.restartGame = restart;
        pendingAction = GAME_ACTION;
    }

    private void runGame() {
        if (currentScreen != 0) {
            currentScreen = 0;
            if (gameCanvas.isExitRequested() && !gameCanvas.isRunning()) {
                gameCanvas.onDestroy();
                GameApp.setRunning(gameCanvas.isRunning());
            } else if (!gameCanvas.canResume()) {
                gameCanvas.onPause();
                GameApp.setRunning(gameCanvas.isRunning());
            } else {
                GameApp.setRunning(gameCanvas.isRunning());
            }
            menuScreen.onStart();
            menuScreen.onEnter();
            while (gameCanvas.hasSavedGame()) {
                if (hallOfFame != null) {
                    hallOfFame.insert(0, gameCanvas.getSubtitle(), gameCanvas.getScore());
                }
                gameCanvas.onEnter();
            }

            try {
                hallOfFame.save();
            } catch (Exception ex) {
            }

            if (gameCanvas.supportsPause()) {
                menuScreen.showHallOfFame();
            } else {
                display.setCurrent(menuScreen);
            }
            
        }
    }

    private void processPendingAction() {
        switch (pendingAction) {
            case MENU_ACTION:
                runGame();
                break;
            case GAME_ACTION:
                enterGame();
                break;
        }
        pendingAction = NONE;
    }

    public void requestExit() {
        exitRequested = true;
    }

    private void enterGame() {
        GameApp.setRunning(true);
        menuScreen.onDestroy();
        currentScreen = 1;
        RacingScreen canvas = this.gameCanvas;
        if (restartGame) {
            if (!canvas.isExitRequested() && !firstStart) {
                canvas.onDestroy();
            }
            canvas.repaint();

            if (hallOfFame != null)
                canvas.setBestScore(hallOfFame.getScore(0,0));
            else
                canvas.setBestScore(0);

            canvas.onStart();
            display.setCurrent(canvas);
        } else {
            if (canvas.isExitRequested()) {
                canvas.onStart();
            } else {
                canvas.onResume();
            }
            display.setCurrent(canvas);
        }
        firstStart = false;
    }

    public void run() {
        boolean isChosen = false;
        boolean wasRunning = gameCanvas.isRunning();
        while (!finished && !paused) {
            isChosen = false;
            if (currentScreen == 0) {
                menuScreen.tick();
                if (isChosen = menuScreen.isChosen()) {
                    if (pendingAction == NONE) {
                        pendingAction = GAME_ACTION;
                    }
                }
            } else if (currentScreen == 1) {
                gameCanvas.tick();
                if (isChosen = gameCanvas.isExitRequested()) {
                    if (pendingAction == NONE) {
                        pendingAction = MENU_ACTION;
                    }
                }
            }
            if (isChosen || pendingAction != NONE) {
                processPendingAction();
            } else if (wasRunning != gameCanvas.isRunning()) {
                GameApp.setRunning(wasRunning = gameCanvas.isRunning());
            }
            if (exitRequested) {
                if (currentScreen == 0) {
                    menuScreen.onDestroy();
                } else {
                    gameCanvas.onDestroy();
                }
                finished = true;
            }
        }
        if (finished) {
            gameCanvas.onCleanup();
            menuScreen.onCleanup();
            if (!destroyRequested) {
                notifyDestroyed();
            }
        }
        if (paused) {
            if (currentScreen == 0) {
                menuScreen.onPause();
            } else {
                gameCanvas.onPause();
            }
        }
    }
}
