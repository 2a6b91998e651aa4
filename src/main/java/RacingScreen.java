/*
 * Runs a rider-on-a-half-pipe race screen for a MIDP device: it builds the mode menus, loads a
 * track and sprite sheet in steps, simulates the rider each frame and draws the 176×208 scene, HUD
 * and paged message boxes. update drives the loading state machine (screenState 8 to 3 for the
 * menus, 2 to 1 for a run) and stores frame time; render then both advances the physics and draws.
 * Key callbacks only set flags and trick states for render to use. Trick, goal and tutorial
 * progress are kept in small integer state machines shared by the key handlers, render, checkGoals
 * and the finish logic. Records and a running multiplayer round are written to a record store by
 * saveState and read back by loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * World state uses fixed-point integers throughout. trackPosition >> 16 gives depth units, 48 per
 * tile row. (pipeAngle >> 17) + 256 indexes the 512-entry pipe tables. Positions and scores carry
 * 8 fraction bits. Many timers hold -1 when idle and count up by frameDelta until a limit.
 */
public class RacingScreen extends GameRenderer {
    /**
     * Set once the first run has finished loading. After that, loadSprites and loadTrack skip
     * re-creating the sprite image, background images and coach image, and reuse those from the
     * first load.
     */
    private boolean assetsLoaded;
    private Image coachImage;
    private int runTime;
    /**
     * Box-from-rail label timer. It is -1 when idle and set to 0 on landing on a box straight from
     * a rail. render then counts it up by frameDelta and returns it to -1 after 1500 ms.
     * railChainTimer, fourTricksTimer, milestoneTimer and the combo timers follow the same
     * pattern.
     */
    private int boxBonusTimer;
    private int railChainCount;
    private int fourTricksTimer;
    private int airTrickCount;
    private int messageTime;
    /**
     * Multiplier in 1/256 steps, where 256 means ×1. It is set at the finish from the two
     * least-used trick types, and the run's round score is (score >> 8) × trickBonusFactor >> 8.
     */
    public int trickBonusFactor;
    private int railChainTimer;
    private boolean boxSpinDone;
    private boolean grabStreakDone;
    /**
     * Game times in ms at which the record speed run passed each of eight checkpoints. initScreen
     * fills defaults, loadState overwrites them, and saveSplits replaces them from currentSplits
     * when a speed run sets a record.
     */
    private int[] bestSplits;
    private int[] currentSplits;
    private int combo10Timer;
    private int combo20Timer;
    private boolean railFlipDone;
    /**
     * Spin-then-grab goal. It becomes 1 once a spin (trick 4) has turned 645°, 2 if the next combo
     * link is trick 3, and 3 when that trick's key is released. Any other next link drops it to 0.
     * Level 8 tests for 3.
     */
    private int spinGrabState;
    private boolean boxToRailDone;
    /**
     * Flip-then-spin goal. It becomes 1 once a flip (trick 5) reaches 360° and 2 when a spin
     * follows as the next link or passes 180° while it is 1. It becomes 3 when the spin key is
     * released in state 2. Level 7 tests for 3.
     */
    private int flipSpinState;
    /**
     * True until the closing message after clearing level 10 has been shown. While it is true
     * outside the tutorial, render uses the plain panel layouts; otherwise it uses the coach
     * panel.
     */
    private boolean finalNotePending;
    /**
     * True until the post-run score summary has been shown once in the level mode.
     */
    private boolean showSummary;
    /**
     * Milliseconds of score-box blinking, advanced by rawFrameDelta so it moves even while frozen.
     * It only advances once tutorialStep is at least 3, and stops at 2000.
     */
    private int scoreBlinkTime;
    private int airGrabCount;
    private Image[] backgrounds;
    private SpriteRenderer renderer;
    /**
     * Set when Back is chosen on the mode list; read through isMenuExited.
     */
    private boolean menuExited = false;
    private boolean started;
    private boolean paused;
    /**
     * Index 0 is the mode list with five icon entries; index 1 is the player-count list for 2 to 5
     * players. buildMenu builds them step by step and freeMenus drops them.
     */
    private List[] menuLists;
    public static Command backCommand;
    public static Command selectCommand;
    /**
     * Set while not grinding. On the first grinding frame it lets render pick the starting sign of
     * balance from the parity of gameTime, and is then cleared.
     */
    private boolean balanceReset;
    private int goalMessageTimer;
    private int goalLostTimer;
    /**
     * 1 while the held trick has passed its 250 ms wind-up without a crash, otherwise 0.
     * onKeyReleased adds it to that trick's tally, so a tapped trick counts nothing.
     */
    private int trickCredit;
    private int burstX;
    private int burstY;
    private int burstTimer;
    private int burstFrame;
    /**
     * Next checkpoint slot, 0 to 8, in currentSplits; recordSplit advances it.
     */
    private int splitIndex;
    private int splitMessageTimer;
    private int splitDelta;
    /**
     * -1 during the run. At the finish, 0, 1 or 2 selects the finishing sprite render draws, with
     * 2 used on a new record.
     */
    private int endPose;
    private final int projectionWidth;
    private final int projectionHeight;
    private boolean musicStarted;
    /**
     * One flag per goal of the current level. checkGoals sets goalsMet. goalsAnnounced marks goals
     * whose completion message has played, so each goal triggers it only once.
     */
    private boolean[] goalsMet;
    private boolean[] goalsAnnounced;
    /**
     * Set by beginMessage and cleared at the top of each render, so it is true only from the
     * render that opened a message until the next one. onKeyPressed ignores keys in that window
     * unless messageTime has reached 3000.
     */
    private boolean messageJustOpened;
    private boolean newRecord;
    /**
     * milestone counts how many multiples of 1000 combo points have been passed; milestoneTimer
     * shows the matching label for 1500 ms.
     */
    private int milestoneTimer;
    private int milestone;
    private int trickHoldTime;
    /**
     * Rail-trick progress. It is 1 while grinding and 2 after jumping off the rail. It reaches 3
     * after a flip past 260° in the level mode, or any trick at tutorial step 9, and 4 when the
     * trick key is released in the tutorial. A ground landing resets it to 0 unless it has reached
     * 4.
     */
    private int railGoalState;
    /**
     * Box-trick progress through the same stages. It is 1 on landing on a box and 2 after jumping
     * from it. It reaches 3 after a spin past 300° in the level mode, or any trick at tutorial
     * step 7, and 4 on key release in the tutorial. A ground landing resets it unless it is 4;
     * grinding sets it to 0.
     */
    private int boxGoalState;
    private int grindTime;
    /**
     * Tutorial grab lesson: 1 once a grab is held past 250 ms at step 1, 2 when its key is
     * released. tutorialFlipState does the same for rotations at step 3.
     */
    private int tutorialTrickState;
    /**
     * Tutorial lesson index, 0 to 11. nextTutorialStep advances it and freezes play so the next
     * lesson text appears.
     */
    private int tutorialStep;
    private int tutorialTimer;
    /**
     * True only during the frame after a respawn. render clears it at the end, and box collision
     * ignores previousX while it is set.
     */
    private boolean respawned;
    public final int fixedOne;
    public final int fixedUnit;
    /**
     * Milliseconds of unfrozen play in this run. Run timers, boost expiry, the countdown-adjusted
     * finish time and checkpoints all compare against it.
     */
    private int gameTime;
    /**
     * The time value passed to update. It is used only for the bouncing arrow in drawMessage, so
     * the arrow keeps moving while play is frozen.
     */
    private int animTime;
    private int crashSide;
    private int tutorialFlipState;
    /**
     * -1 when idle. It is set to 0 on the frame the rider touches ground after being airborne, or
     * on crashing, and counts to 1500 while render draws the landing effect.
     */
    private int landingTimer;
    private int bestFlags;
    private int bestTime;
    private boolean resultsShown;
    private boolean crashed;
    private boolean railSwitched;
    private boolean railToBoxDone;
    /**
     * Current multiplayer round, which is also this run's index into roundScores. It is set to 0
     * when a mode is picked from the list.
     */
    private int roundIndex;
    private boolean boxReached;
    private int starCount;
    /**
     * Flip-then-grab goal. It becomes 1 once a flip reaches 360°, 2 if the next link is trick 1,
     * and 3 when that grab key is released. Level 2 tests for 3.
     */
    private int grabGoalState;
    /**
     * Long-flip goal: 1 once a flip passes 800°, 2 when its key is released. Level 6 tests for 2.
     */
    private int longFlipState;
    private boolean messageBuilt;
    private int flagsCollected;
    /**
     * Step counter for the staged loaders. buildMenu uses steps 0 to 3, and update moves to the
     * menu at step 4. In a run, loadSprites handles 0 to 1, loadTrack handles 2 to 4, and 5 means
     * ready. The loading bar in render shows it.
     */
    private int loadStep;
    /**
     * Page of the message box being shown; drawMessage starts at line messagePage × linesPerPage.
     */
    private int messagePage;
    /**
     * Level-completion multiplier in 1/256 steps, 256 when any goal is missing. Values above 256
     * mean the level was cleared, and they drive the level-up, the finish pose and the success
     * sound.
     */
    private int goalBonusFactor;
    private int level;
    private int finishTime;
    /**
     * Final score per multiplayer player, by round. In the level mode, entry 0 holds the run's
     * total with both bonuses and is what getHighScore returns.
     */
    private int[] roundScores;
    /**
     * Lateral x of the rail last ground on, or 1073741824 when no rail has been ridden since the
     * last ground or box landing. A grind at a different x counts as a rail switch.
     */
    private int lastRail;
    /**
     * Credits per trick type during a run: indexes 0 to 4 hold tricks 1, 2, 3, 5 and 4. They are
     * sorted ascending at the finish to score variety.
     */
    private int[] trickCounts;
    private int[] snowX;
    private int[] snowY;
    private boolean boostPadHit;
    private boolean grindDone;
    private int bestCombo;
    private int trickCount;
    /**
     * True until the current trick has been counted once in trickCount; endTrick resets it.
     */
    private boolean trickCountable;
    private boolean awaitingResults;
    private boolean resultsPending;
    private boolean finished;
    /**
     * While true, update passes a frameDelta of 0, so render draws without advancing the
     * simulation and shows the message box whose pages the keys turn.
     */
    private boolean frozen;
    private Image[] modeIcons;
    private Image background;
    private int[] sceneryX;
    private int[] sceneryY;
    private int[] sceneryZ;
    private boolean groundJump;
    private int shadowY;
    private int playerX;
    private int playerY;
    private int screenX;
    private int screenY;
    private int previousY;
    private int nextX;
    private int previousX;
    /**
     * Distance along the track in 16.16 fixed point. The integer part is in units of 48 per tile
     * row, and speed is added to it once per simulated millisecond.
     */
    private int trackPosition;
    /**
     * Forward speed. render keeps it at least 1000 while riding and caps it at 5000 normally or
     * 7000 during a boost. speed - 1000 drives the on-screen meter, and tricks need at least 2000.
     */
    private int speed;
    /**
     * Position across the pipe, clamped to ±33554432 so (pipeAngle >> 17) + 256 stays within the 0
     * to 511 pipe tables. 0 is the centre and the limits are the lips.
     */
    private int pipeAngle;
    /**
     * Change of pipeAngle per frame, capped at ±3145728 and damped towards zero each millisecond.
     */
    private int pipeVelocity;
    private boolean jumping;
    private boolean jumpPending;
    private int jumpTime;
    private int jumpDuration;
    /**
     * -1 when not crashed; otherwise milliseconds since the crash. Beyond 3000, render respawns
     * the rider.
     */
    private int crashTimer;
    /**
     * 0 for a fall (landing mid-trick or meeting a rail with a trick held), 1 for running into the
     * side of a box; it chooses the crash sprites.
     */
    private int crashType;
    /**
     * Set when the rider leaves over a lip. Steering is disabled until the rider is back on the
     * ground within 200 table slots of the centre.
     */
    private boolean outOfPipe;
    /**
     * Track grid of 256 rows × 15 columns, filled by readTrack. Tile types are 0 empty, 1 rail, 2
     * boost pad, 3 box and 7 a used boost pad.
     */
    private byte[] trackTiles;
    /**
     * Pickup per tile: 0 none, 32 plus height for a star, 64 plus height for a flag. Collecting
     * one sets it to 0.
     */
    private byte[] tileItems;
    /**
     * Height of each tile, 0 to 31; a rail or box top sits at -3072 + height × 128.
     */
    private byte[] tileHeights;
    private final int cameraDepth;
    private int score;
    /**
     * Points earned by the tricks of the current combo, in 1/256 units; comboScore multiplies them
     * by the number of links.
     */
    private int comboPoints;
    private int comboDisplayTimer;
    /**
     * Combo score captured when the combo ends, by finishCombo or a crash. The combo panel shows
     * it while comboDisplayTimer is positive.
     */
    private int comboResult;
    private boolean trickRunning;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean downPressed;
    private int frameDelta;
    private int rawFrameDelta;
    /**
     * Combo meter, 0 to 65536. New links add 10000 or 16384 and a rail switch fills it. It drains
     * by 13 per millisecond while no trick is held, and reaching 0 ends the combo.
     */
    private int comboMeter;
    private boolean onGround;
    /**
     * One full turn in 256 steps, scaled so 256 means 1.0.
     */
    private int[] cosineTable;
    private int[] sineTable;
    /**
     * Half a turn over 512 steps for the pipe cross-section, with index 256 the centre. pipeCos
     * gives lateral position and pipeSin the wall height.
     */
    private int[] pipeCos;
    private int[] pipeSin;
    /**
     * Per-slot push back towards the centre, computed as (256 - pipeSin) × 25: 6400 at the lips
     * and about 0 at the centre.
     */
    private int[] pipeGravity;
    private int speedLimit;
    private int boostUntil;
    private boolean onBox;
    private boolean grinding;
    private int trickTime;
    private int lastTrickTime;
    private int trickDirection;
    private int grindDirection;
    private int currentTrick;
    private int lastTrick;
    private int previousComboTrick;
    private int comboLength;
    private int lastComboLength;
    private int trickLabelTimer;
    private Image spriteImage;
    /**
     * Four shorts per sprite frame (x, y, width, height), as read by readFrames; frameWidth and
     * frameHeight index into it.
     */
    private short[] spriteFrames;
    /**
     * 1 to 4; selects the colour set in loadTrack and backgrounds[theme - 1].
     */
    private int theme;
    private int snowColor;
    private int shadeColor;
    private int trailColor;
    /**
     * Sky gradient endpoints with each channel pre-shifted: red and green sit in their RGB byte
     * positions, blue 16 bits higher. render steps them by 1/32 of the difference, then combines
     * them with masks and a shift.
     */
    private int skyRed;
    private int skyGreen;
    private int skyBlue;
    private int horizonRed;
    private int horizonGreen;
    private int horizonBlue;
    private int groundColor;
    private final int directionRight;
    private final int directionLeft;
    /**
     * Camera x follows half of playerX. cameraLag is playerY / 32 and is subtracted from playerY
     * to give the vertical view position.
     */
    private int cameraX;
    private int cameraLag;
    private int shiftX;
    private int shiftY;
    /**
     * Board trail history of 12 samples: entries 0 to 11 trace one edge and 12 to 23 the other.
     * trailVisible marks samples taken while carving on the ground.
     */
    private int[] trailVisible;
    private int[] trailX;
    private int[] trailY;
    private int[] trailZ;
    private int[] trailScreenX;
    private int[] trailScreenY;
    /**
     * 1 running, 2 loading a run, 3 mode list shown, 8 loading the menus or showing the
     * player-count list.
     */
    private int screenState;
    /**
     * Chosen by commandAction or loadState: 1 tutorial, 2 levels with goals, 3 timed run with
     * checkpoints, 4 pickup-collecting run, 5 multiplayer rounds.
     */
    private int gameMode;
    private int playerCount;
    private int startTimer;
    /**
     * Rail balance, -65536 to 65536. At either limit the rail catch test fails, so the rider falls
     * off.
     */
    private int balance;
    public int lastGameAction;
    public int lastKeyCode;
    private Font messageFont;
    private int lineHeight;
    private int[] lineColors;
    /**
     * Lines of the message box, at most 200, each with its own colour and centring flag; lineCount
     * counts the filled lines.
     */
    private String[] messageLines;
    private int messageWidth;
    private int messageHeight;
    private int lineCount;
    private int messageScroll;
    /**
     * Lines that fit on one page, messageHeight / lineHeight, set by beginMessage.
     */
    private int linesPerPage;
    private boolean messageReady;
    private int pageCount;
    private boolean[] lineCentered;

    public RacingScreen() {
        projectionWidth = 352;
        projectionHeight = 352;
        fixedOne = 65536;
        fixedUnit = 65536;
        // Projection depth for the rider and its shadow. World depths in front of the camera are
        // negative, and the collision tests work near depth -60.
        cameraDepth = -90;
        speedLimit = 1280;
        directionRight = 1;
        directionLeft = -1;
        lineCount = 0;
        messageScroll = 0;
        messageReady = false;
        pageCount = 0;
    }

    /**
     * Must run before any other use. It allocates the arrays, loads the mode icons, builds the
     * trig tables and scenery, and sets default records, then overrides them from the record store
     * and loads the sounds. loadState may start a saved multiplayer round, so every array it
     * touches is allocated above it.
     */
    public void initScreen(Object spriteRenderer) throws IOException {
        super.initScreen(spriteRenderer);
        renderer = (SpriteRenderer) spriteRenderer;
        assetsLoaded = false;
        menuLists = new List[2];
        // The commands are static, so each call replaces the ones later attached to the menu
        // lists.
        backCommand = new Command(GameMIDlet.getMenuString(13), Command.BACK, 2);
        selectCommand = new Command(midlet.getString(19), Command.OK, 1);
        bestSplits = new int[8];
        currentSplits = new int[8];
        goalsMet = new boolean[5];
        goalsAnnounced = new boolean[5];
        roundScores = new int[5];
        trickCounts = new int[5];
        cosineTable = new int[256];
        sineTable = new int[256];
        trailVisible = new int[12];
        trailX = new int[24];
        trailY = new int[24];
        trailZ = new int[24];
        trailScreenX = new int[24];
        trailScreenY = new int[24];
        pipeCos = new int[512];
        pipeSin = new int[512];
        pipeGravity = new int[512];
        sceneryZ = new int[10];
        sceneryX = new int[10];
        sceneryY = new int[10];
        snowX = new int[14];
        snowY = new int[14];
        lineCentered = new boolean[200];
        backgrounds = new Image[4];
        modeIcons = new Image[5];
        modeIcons[0] = Image.createImage("/icontraining.png");
        modeIcons[1] = Image.createImage("/icontrick.png");
        modeIcons[2] = Image.createImage("/iconspeed.png");
        modeIcons[3] = Image.createImage("/iconflag.png");
        modeIcons[4] = Image.createImage("/iconmulti.png");
        lineColors = new int[200];
        messageLines = new String[200];
        // fixed-point sine and cosine tables built by incremental rotation
        int sin = 0;
        int cos = 65536;
        int step = 1608;
        // Each pass rotates (cos, sin) by 1608 / 65536 ≈ 0.0245 rad. 256 passes add up to about
        // 6.28 rad, one full turn, which is why callers mask indexes with 0xff.
        for (int i = 0; i < 256; i++) {
            cosineTable[i] = cos >> 8;
            sineTable[i] = sin >> 8;
            // sin is updated from the already updated cos, which keeps the rotation from
            // spiralling outwards over the 256 steps.
            cos -= sin * step >> 16;
            sin += cos * step >> 16;
        }
        int pipeSinValue = 0;
        int pipeCosValue = 65536;
        int pipeStep = 402;
        // Same rotation with step 402: 512 × 402 / 65536 ≈ 3.14 rad, half a turn. pipeCos falls
        // from 256 to about -256, and pipeSin rises to about 256 at index 256 and falls back.
        for (int i = 0; i < 512; i++) {
            pipeCos[i] = pipeCosValue >> 8;
            pipeSin[i] = pipeSinValue >> 8;
            pipeGravity[i] = (256 - (pipeSinValue >> 8)) * 25;
            pipeCosValue -= pipeSinValue * pipeStep >> 16;
            pipeSinValue += pipeCosValue * pipeStep >> 16;
        }
        // Mirrors the first half onto the second so both walls get identical height and gravity,
        // with pipeSin[511 - i] equal to pipeSin[i]. pipeCos keeps its computed values.
        for (int i = 0; i < 256; i++) {
            pipeSin[511 - i] = pipeSin[i];
            pipeGravity[511 - i] = pipeGravity[i];
        }
        // Places ten scenery sprites, five per side, on an arc taken from the cosine table. Depths
        // 256, 205, 154, 103 and 52 spread them over the 256-unit cycle that render repeats.
        for (int i = 0; i < 5; i++) {
            int angle = 128 - wrap(i * 18, 30);
            sceneryX[i] = -cosineTable[angle] * 25;
            sceneryY[i] = -sineTable[angle] * 12 - 1792;
            sceneryZ[i] = 256 - 51 * i;
            int otherAngle = wrap(i * 23, 30);
            sceneryX[i + 5] = -cosineTable[otherAngle] * 25;
            sceneryY[i + 5] = -sineTable[otherAngle] * 12 - 1792;
            sceneryZ[i + 5] = 256 - 51 * i;
        }
        // Snowflake x is spread ±88 px around column 88. The angle is (36 × i) & 0xff, since +
        // binds before &. y is in 1/256 px, with flakes 3803 apart.
        for (int i = 0; i < 14; i++) {
            snowX[i] = (cosineTable[i * 35 + i & 0xff] * 176 >> 1 >> 8) + 88;
            snowY[i] = 3803 * i;
        }
        // Defaults used until a saved record is read: level 1, a flag record of 90, and a speed
        // record of 159236 ms with matching checkpoint times.
        level = 1;
        bestFlags = 90;
        bestSplits[0] = 23586;
        bestSplits[1] = 43151;
        bestSplits[2] = 62861;
        bestSplits[3] = 82571;
        bestSplits[4] = 102525;
        bestSplits[5] = 121877;
        bestSplits[6] = 140908;
        bestSplits[7] = 159236;
        bestTime = 159236;
        // A missing or unreadable store leaves these defaults in place.
        try {
            loadState("EAS_best");
        } catch (Exception e) {}
        SoundManager.loadSounds(midlet);
    }

    /**
     * Only the level mode reports a score; roundScores[0] holds its last total.
     */
    public int getHighScore() {
        if (gameMode == 2) {
            return roundScores[0];
        }
        return 0;
    }

    /**
     * Keeps exactly one record. An empty store gets it added; otherwise the store is deleted and
     * recreated so the data lands in record 1, which loadState reads. Other failures are
     * swallowed.
     */
    public void saveState(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] data = serializeState();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // An open store could not be deleted by the next save.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closed) {
                }
            }
        }
    }

    /**
     * Record layout: bestFlags, bestTime, eight split times, gameMode and level. For mode 5 only,
     * a flag follows; if it is 1, so do playerCount, roundIndex and the finished rounds' scores.
     * loadState reads the same order.
     */
    private byte[] serializeState() throws IOException {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(bestFlags);
            out.writeInt(bestTime);
            for (int i = 0; i < 8; i++) {
                out.writeInt(bestSplits[i]);
            }
            out.writeInt(gameMode);
            out.writeInt(level);
            if (gameMode == 5) {
                // a running multiplayer round is stored so it can be resumed
                if (screenState == 1 && !paused) {
                    out.writeInt(1);
                    out.writeInt(playerCount);
                    out.writeInt(roundIndex);
                    // Only the rounds already played, 0 to roundIndex - 1, are stored; the round
                    // in progress starts again on load.
                    for (int i = 0; i < roundIndex; i++) {
                        out.writeInt(roundScores[i]);
                    }
                } else {
                    out.writeInt(0);
                }
            }
            return stream.toByteArray();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Reads record 1 in the layout written by serializeState. The saved mode only decides whether
     * multiplayer data follows; gameMode changes only when a resumable round is found. Any error
     * stops reading, keeping the fields already read.
     */
    public void loadState(String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() > 0) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                bestFlags = stream.readInt();
                bestTime = stream.readInt();
                for (int i = 0; i < 8; i++) {
                    bestSplits[i] = stream.readInt();
                }
                int savedMode = stream.readInt();
                level = stream.readInt();
                // A saved running multiplayer round is resumed at once with theme 1. startRun
                // resets the run, and the following updates load its track.
                if (savedMode == 5 && stream.readInt() == 1) {
                    playerCount = stream.readInt();
                    roundIndex = stream.readInt();
                    for (int i = 0; i < roundIndex; i++) {
                        roundScores[i] = stream.readInt();
                    }
                    theme = 1;
                    gameMode = 5;
                    startRun();
                }
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Releasing a direction key clears its flag. Releasing any trick key ends the current trick,
     * after first updating the tutorial and goal state machines and the trick tallies. endTrick
     * runs even when no trick is active.
     */
    public synchronized void onKeyReleased(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            downPressed = false;
        }
        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            leftPressed = false;
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            rightPressed = false;
        }
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
            // Tutorial lessons advance only when a trick was actually started. The 3-to-4 steps of
            // the box and rail goals happen only in the tutorial.
            if (gameMode == 1 && trickTime != -1) {
                if (tutorialTrickState == 1) {
                    tutorialTimer = 0;
                    tutorialTrickState = 2;
                }
                if (tutorialFlipState == 1) {
                    tutorialTimer = 0;
                    tutorialFlipState = 2;
                }
                if (boxGoalState == 3) {
                    boxGoalState = 4;
                }
                if (railGoalState == 3) {
                    railGoalState = 4;
                }
            }
            // Counts grabs held past the 250 ms wind-up in one airtime; landing, grinding or a box
            // resets the count. The fifth grab sets the level 9 goal flag.
            if ((currentTrick == 1 || currentTrick == 2 || currentTrick == 3) && airGrabCount < 5 && trickTime >= 250) {
                airGrabCount++;
                if (airGrabCount >= 5) {
                    grabStreakDone = true;
                }
            }
            // Any trick held past 250 ms counts; the fourth in one airtime starts the four-tricks
            // label.
            if ((currentTrick == 1 || currentTrick == 2 || currentTrick == 3 || currentTrick == 5 || currentTrick == 4)
                    && trickTime >= 250 && airTrickCount < 4) {
                airTrickCount++;
                if (airTrickCount >= 4) {
                    fourTricksTimer = 0;
                }
            }
            // trickCredit is added instead of 1, so a trick released during its wind-up or after a
            // crash adds nothing to its tally.
            if (currentTrick == 1) {
                trickCounts[0] += trickCredit;
                if (grabGoalState == 2) {
                    grabGoalState = 3;
                }
            } else if (currentTrick == 2) {
                trickCounts[1] += trickCredit;
            } else if (currentTrick == 3) {
                trickCounts[2] += trickCredit;
                if (spinGrabState == 2) {
                    spinGrabState = 3;
                }
            } else if (currentTrick == 5) {
                trickCounts[3] += trickCredit;
                if (longFlipState == 1) {
                    longFlipState = 2;
                }
                // A flip released at stage 3 of the rail goal without a crash satisfies the level
                // 9 rail goal.
                if (railGoalState == 3 && crashTimer == -1) {
                    railFlipDone = true;
                }
            } else if (currentTrick == 4) {
                trickCounts[4] += trickCredit;
                if (flipSpinState == 2) {
                    flipSpinState = 3;
                }
                // A spin released at stage 3 of the box goal without a crash satisfies the level
                // 10 box goal.
                if (boxGoalState == 3 && crashTimer == -1) {
                    boxSpinDone = true;
                }
            }
            endTrick();
        }
    }

    public synchronized void onKeyRepeated(int keyCode, int gameAction) {}

    /**
     * Records the key, then acts only while running, not paused and outside the window right after
     * a message opens. While frozen, keys page the message; otherwise they steer, jump or start
     * tricks.
     */
    public synchronized void onKeyPressed(int keyCode, int gameAction) {
        this.lastKeyCode = keyCode;
        this.lastGameAction = gameAction;
        if (screenState == 1 && !paused && (!messageJustOpened || messageTime >= 3000)) {
            // Key 0 toggles the message overlay, except that multiplayer cannot freeze this way.
            // messagePage is set to -1 because the paging block at the end of this method runs for
            // the same key and moves it to 0.
            if (keyCode == KEY_NUM0) {
                messagePage = -1;
                if (frozen) {
                    frozen = false;
                } else if (gameMode != 5) {
                    frozen = true;
                }
            } else {
                if (frozen) {
                    // In the level mode at level 11, the star key restarts from level 1 with a
                    // fresh run and its intro message.
                    if (keyCode == KEY_STAR && gameMode == 2 && frozen && level == 11) {
                        level = 1;
                        startRun();
                        frozen = true;
                        messagePage = 0;
                        return;
                    }
                    // Up or key 2 pages back, stopping at page 0; any other key pages forward.
                    // Paging past the last line unfreezes the game.
                    if (gameAction != UP && keyCode != KEY_NUM2) {
                        messagePage++;
                        if (messagePage * linesPerPage >= lineCount) {
                            frozen = false;
                        }
                    } else {
                        messagePage--;
                        if (messagePage < 0) {
                            messagePage = 0;
                            return;
                        }
                    }
                    return;
                }
                // The keyCode exclusions stop a digit key that also reports a direction game
                // action from being taken as that direction, so it reaches its own trick branch
                // below.
                if (gameAction == FIRE) {
                    jump();
                } else if (gameAction == UP && keyCode != KEY_NUM2) {
                    jump();
                } else if (gameAction == LEFT && keyCode != KEY_NUM2) {
                    leftPressed = true;
                } else if (gameAction == RIGHT) {
                    rightPressed = true;
                } else if (gameAction == DOWN && keyCode != KEY_NUM3) {
                    downPressed = true;
                } else if (keyCode == KEY_NUM1) {
                    startTrick(1);
                } else if (keyCode == KEY_NUM2) {
                    startTrick(2);
                } else if (keyCode == KEY_NUM3) {
                    startTrick(3);
                } else if (keyCode == KEY_NUM7) {
                    // Key 7 starts a spin and key 9 a flip, only when no other trick is current;
                    // startRotation also requires currentTrick to be 0.
                    if (currentTrick == 4 || currentTrick == 0) {
                        startRotation(4);
                    }
                } else if (keyCode == KEY_NUM9) {
                    if (currentTrick == 5 || currentTrick == 0) {
                        startRotation(5);
                    }
                } else if (keyCode == KEY_NUM4) {
                    leftPressed = true;
                } else if (keyCode == KEY_NUM6) {
                    rightPressed = true;
                } else if (keyCode == KEY_NUM8) {
                    downPressed = true;
                } else if (keyCode == KEY_NUM5) {
                    jump();
                }
            }
            if (frozen) {
                if (gameAction != UP && keyCode != KEY_NUM2) {
                    messagePage++;
                    if (messagePage * linesPerPage >= lineCount) {
                        frozen = false;
                    }
                } else {
                    messagePage--;
                    if (messagePage < 0) {
                        messagePage = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts a rotation (trick 4 spin or 5 flip) only when airborne off rails and boxes, with no
     * trick in progress and speed at least 2000. Out of the pipe, the direction comes from the
     * side of pipeAngle; inside it, from the sign of lateral velocity. Unlike startTrick, it costs
     * 600 speed when lastRail holds the no-rail value, and it leaves trickHoldTime alone.
     */
    private void startRotation(int trick) {
        if (!onGround && !grinding && !onBox && currentTrick == 0 && speed - 1000 >= 1000) {
            int direction;
            if (outOfPipe) {
                direction = directionRight;
                if (pipeAngle < 0) {
                    direction = directionLeft;
                }
            } else {
                direction = directionRight;
                if (pipeVelocity < 0) {
                    direction = directionLeft;
                }
            }
            trickDirection = direction;
            trickTime = 0;
            trickRunning = true;
            if (lastRail == 1073741824) {
                speed -= 600;
            }
            trickLabelTimer = 0;
            if (currentTrick == 0 || currentTrick == trick) {
                currentTrick = trick;
            }
        }
    }

    /**
     * Allowed from the ground when not already jumping, or from a rail or box. It also needs no
     * crash, a finished 3000 ms countdown and pipeAngle within 170 table slots of the centre. A
     * ground jump sets groundJump, which keeps the tricks that follow out of the combo until a
     * rail, box or lip is reached.
     */
    private void jump() {
        if ((!jumping && onGround || grinding || onBox) && crashTimer == -1 && startTimer >= 3000 && pipeAngle > -22282240
                && pipeAngle < 22282240) {
            if (onGround) {
                groundJump = true;
            }
            onGround = false;
            jumpPending = true;
            jumping = true;
            if (boxGoalState == 1) {
                boxGoalState = 2;
            }
            if (railGoalState == 1) {
                railGoalState = 2;
            }
            jumpTime = 0;
            // An 800 ms jump: render adds lift that shrinks linearly over that time. Lateral
            // velocity is cut to a quarter.
            jumpDuration = 800;
            pipeVelocity >>= 2;
        }
    }

    /**
     * Starts a grab (tricks 1 to 3) under the same conditions and direction rules as
     * startRotation. It costs 400 speed when lastRail holds the no-rail value, and restarts the
     * hold timer used for the grab sound.
     */
    private void startTrick(int trick) {
        if (!onGround && !grinding && !onBox && currentTrick == 0 && speed - 1000 >= 1000) {
            int direction;
            if (outOfPipe) {
                direction = directionRight;
                if (pipeAngle < 0) {
                    direction = directionLeft;
                }
            } else {
                direction = directionRight;
                if (pipeVelocity < 0) {
                    direction = directionLeft;
                }
            }
            trickDirection = direction;
            trickTime = 0;
            trickRunning = true;
            if (lastRail == 1073741824) {
                speed -= 400;
            }
            trickLabelTimer = 0;
            currentTrick = trick;
            trickHoldTime = 0;
        }
    }

    /**
     * Enters menu loading: update then runs buildMenu step by step until the mode list is shown.
     */
    public void start() {
        screenState = 8;
        loadStep = 0;
        started = false;
        menuExited = false;
        paused = false;
        super.start();
    }

    /**
     * Marks the screen paused, which blocks keys and makes serializeState store the multiplayer
     * flag as 0, then switches to the menu track.
     */
    public void pause() {
        paused = true;
        SoundManager.stopTrack();
        SoundManager.playMenu();
        super.pause();
    }

    /**
     * Clears held keys so a key released while paused does not stay pressed.
     */
    public void resume() {
        SoundManager.stopTrack();
        clearKeys();
        paused = false;
        super.resume();
    }

    /**
     * Saves the records and calls hallOfFame.save when present, then frees the track and menus;
     * failures are ignored.
     */
    public void stop() {
        SoundManager.stopTrack();
        try {
            saveState("EAS_best");
            if (midlet.hallOfFame != null) {
                midlet.hallOfFame.save();
            }
        } catch (Exception e) {}
        freeTrack();
        freeMenus();
        super.stop();
    }

    /**
     * Drops the large arrays and writes GameApp.settings into record 1 of the existing AppData
     * store. If that store is missing, the write is skipped silently.
     */
    public void destroy() {
        SoundManager.stopTrack();
        bestSplits = null;
        currentSplits = null;
        backgrounds = null;
        goalsMet = null;
        goalsAnnounced = null;
        roundScores = null;
        trickCounts = null;
        snowX = null;
        snowY = null;
        modeIcons = null;
        sceneryX = null;
        sceneryY = null;
        sceneryZ = null;
        cosineTable = null;
        sineTable = null;
        pipeCos = null;
        pipeSin = null;
        pipeGravity = null;
        freeTrack();
        freeMenus();
        menuLists = null;
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("AppData", false)).setRecord(1, GameApp.settings, 0,
                    GameApp.settings.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Called once per update while loadStep is 2 to 4. Step 2 only advances. Step 3 reads the
     * mode's track file and sets the theme's colours. Step 4 loads the background and coach images
     * on the first load and picks the theme's background.
     */
    public synchronized void loadTrack() {
        if (loadStep == 2) {
            loadStep++;
            return;
        }
        if (loadStep == 3) {
            if (gameMode == 4) {
                readTrack("flagpipe.txt");
            } else if (gameMode == 3) {
                readTrack("speedpipe.txt");
            } else if (gameMode == 1) {
                readTrack("tutorialpipe.txt");
            } else {
                readTrack("trickpipe.txt");
            }
            // Colours for the four themes; the sky and horizon values use the pre-shifted channel
            // layout that render's gradient expects.
            if (theme == 1) {
                snowColor = 15791615;
                shadeColor = 9150144;
                trailColor = 10079968;
                skyRed = 8912896;
                skyGreen = 52224;
                skyBlue = 15597568;
                horizonRed = 1638400;
                horizonGreen = 35328;
                horizonBlue = 11796480;
                groundColor = 5066835;
            } else if (theme == 2) {
                snowColor = 15790320;
                shadeColor = 9679312;
                trailColor = 10865111;
                skyRed = 10289152;
                skyGreen = 59136;
                skyBlue = 15925248;
                horizonRed = 1900544;
                horizonGreen = 26880;
                horizonBlue = 14811136;
                groundColor = 1277886;
            } else if (theme == 3) {
                snowColor = 14937341;
                shadeColor = 10070208;
                trailColor = 12372442;
                skyRed = 15990784;
                skyGreen = 57344;
                skyBlue = 13893632;
                horizonRed = 6946816;
                horizonGreen = 38656;
                horizonBlue = 10354688;
                groundColor = 5335444;
            } else if (theme == 4) {
                snowColor = 13360370;
                shadeColor = 10331833;
                trailColor = 10401491;
                skyRed = 14483456;
                skyGreen = 51968;
                skyBlue = 16646144;
                horizonRed = 1966080;
                horizonGreen = 20736;
                horizonBlue = 10616832;
                groundColor = 1069708;
            }
            if (!assetsLoaded) {
                renderer.loadBackgrounds(theme);
            }
            loadStep++;
            return;
        }
        try {
            if (!assetsLoaded) {
                for (int i = 0; i < 4; i++) {
                    backgrounds[i] = Image.createImage(new StringBuffer().append("/background0").append(i + 1).append(".png")
                            .toString());
                }
                coachImage = Image.createImage("/coach.png");
            }
            // theme must be 1 to 4 here; commandAction or loadState sets it before a run starts.
            background = backgrounds[theme - 1];
        } catch (Exception e) {}
        loadStep++;
    }

    /**
     * Each byte holds a tile type in its top three bits and a height in its low five. Types 4 and
     * 6 become a star or flag pickup on an empty tile, and types 5 and 7 become an empty tile.
     * Other types are kept as the tile.
     */
    public synchronized void readTrack(String name) {
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        trackTiles = new byte[3840];
        tileItems = new byte[3840];
        tileHeights = new byte[3840];
        try {
            for (int i = 0; i < 3840; i++) {
                int value;
                int type = (value = readByte(stream)) >> 5;
                trackTiles[i] = (byte) type;
                tileItems[i] = 0;
                if (type >= 4) {
                    trackTiles[i] = 0;
                    if (type == 4) {
                        tileItems[i] = 32;
                    } else if (type == 6) {
                        tileItems[i] = 64;
                    }
                }
                tileHeights[i] = (byte) (value & 0x1f);
            }
            // items between two rails or two boxes sit on top of them
            for (int i = 15; i < 3825; i++) {
                if (tileItems[i] != 0) {
                    if (trackTiles[i - 15] == 1 && trackTiles[i + 15] == 1) {
                        trackTiles[i] = 1;
                        tileHeights[i] = tileHeights[i - 15];
                    } else if (trackTiles[i - 15] == 3 && trackTiles[i + 15] == 3) {
                        trackTiles[i] = 3;
                        tileHeights[i] = tileHeights[i - 15];
                    }
                    tileItems[i] += tileHeights[i];
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the next byte, -1 at the end of the stream, or 0 if reading throws.
     */
    public int readByte(DataInputStream stream) {
        try {
            return stream.read();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resets every per-run field and frees the track, then sets screenState 2 with loadStep 0 so
     * update reloads sprites and track before play. The run begins frozen so the intro message
     * shows first. startTimer starts at -1000, so the countdown appears after 1 s and riding
     * starts at 3000; the tutorial skips it by starting at 4000.
     */
    public synchronized void startRun() {
        started = true;
        SoundManager.stopTrack();
        screenState = 2;
        messageTime = -1;
        goalBonusFactor = 0;
        freeTrack();
        loadStep = 0;
        runTime = 0;
        onGround = true;
        boxBonusTimer = -1;
        railChainCount = 0;
        fourTricksTimer = -1;
        combo10Timer = -1;
        combo20Timer = -1;
        boxSpinDone = false;
        grabStreakDone = false;
        airGrabCount = 0;
        airTrickCount = 0;
        railFlipDone = false;
        spinGrabState = 0;
        respawned = false;
        boxToRailDone = false;
        flipSpinState = 0;
        finalNotePending = true;
        showSummary = true;
        scoreBlinkTime = 0;
        burstTimer = -1;
        endPose = -1;
        splitMessageTimer = -1;
        splitIndex = 0;
        newRecord = false;
        goalMessageTimer = -1;
        goalLostTimer = -1;
        railGoalState = 0;
        boxGoalState = 0;
        musicStarted = false;
        tutorialFlipState = 0;
        tutorialTimer = 0;
        tutorialTrickState = 0;
        tutorialStep = 0;
        railChainTimer = -1;
        landingTimer = -1;
        gameTime = 0;
        resultsShown = false;
        grabGoalState = 0;
        spinGrabState = 0;
        crashed = false;
        railToBoxDone = false;
        railSwitched = false;
        flagsCollected = 0;
        boxReached = false;
        starCount = 0;
        longFlipState = 0;
        messageBuilt = false;
        boostPadHit = false;
        grindDone = false;
        bestCombo = 0;
        trickCountable = true;
        awaitingResults = true;
        resultsPending = false;
        finished = false;
        frozen = true;
        groundJump = false;
        trackPosition = -1;
        pipeAngle = 0;
        pipeVelocity = 0;
        playerX = 0;
        nextX = 0;
        previousX = 0;
        playerY = -3072;
        previousY = playerY;
        speed = 0;
        jumping = false;
        jumpTime = 0;
        jumpPending = false;
        outOfPipe = false;
        clearKeys();
        boostUntil = 0;
        score = 0;
        comboPoints = 0;
        comboDisplayTimer = 0;
        grinding = false;
        onBox = false;
        crashTimer = -1;
        currentTrick = 0;
        trickCount = 0;
        trickTime = -1;
        trickLabelTimer = 0;
        startTimer = -1000;
        resetCombo();
        if (gameMode == 1) {
            startTimer = 4000;
        }
        for (int i = 0; i < 5; i++) {
            goalsMet[i] = false;
            goalsAnnounced[i] = false;
            trickCounts[i] = 0;
        }
        // At level 11 goal 0 starts met. At level 5 goal 1 (no crash) starts met and announced,
        // and checkGoals withdraws it on a crash.
        if (level == 11) {
            goalsMet[0] = true;
            goalsAnnounced[0] = true;
        } else if (level == 5) {
            goalsMet[1] = true;
            goalsAnnounced[1] = true;
        }
        // Trail samples start 512 apart across the board (x ±256) and 4096 below. Their depths run
        // from -79 to -35 in steps of 4, and render never shifts them.
        for (int i = 0; i < 12; i++) {
            trailX[i] = 256;
            trailY[i] = -4096;
            trailZ[i] = -79 + (i << 2);
            trailX[i + 12] = -256;
            trailY[i + 12] = trailY[i];
            trailZ[i + 12] = trailZ[i];
            trailVisible[i] = 1;
        }
    }

    /**
     * Two steps for update. Step 0 loads the sprite sheet image once per session. Step 1 reads the
     * frame table on every run and hands both to the renderer.
     */
    public synchronized void loadSprites() {
        if (loadStep == 0) {
            freeMenus();
            try {
                if (!assetsLoaded) {
                    spriteImage = null;
                    System.gc();
                    spriteImage = Image.createImage(renderer.getImagePath());
                }
            } catch (Exception e) {}
            loadStep++;
            return;
        }
        spriteFrames = readFrames(renderer.getDataPath());
        renderer.setSheet(spriteFrames, spriteImage);
        loadStep++;
    }

    /**
     * Releases the track grid, frame table and message lines before calling gc, so the next track
     * can be allocated.
     */
    public synchronized void freeTrack() {
        spriteFrames = null;
        trackTiles = null;
        tileItems = null;
        tileHeights = null;
        for (int i = 0; i < 200; i++) {
            messageLines[i] = null;
        }
        System.gc();
    }

    /**
     * While running, only stores the frame time for render. frameDelta is 0 while frozen, so the
     * simulation stands still while rawFrameDelta and animTime keep moving. In the other states it
     * advances the menu or run loaders by one step per call.
     */
    public synchronized void update(int delta, int time) {
        if (screenState == 1) {
            this.frameDelta = 0;
            if (!frozen) {
                this.frameDelta = delta;
                gameTime += delta;
            }
            rawFrameDelta = delta;
            this.animTime = time;
            return;
        }
        if (screenState == 8) {
            // Menu building is done: start the menu track and move to the mode-list state.
            if (loadStep == 4) {
                SoundManager.playMenu();
                screenState = 3;
                loadStep++;
                return;
            }
            buildMenu();
            return;
        }
        // The checks run in order on the current loadStep: 0 and 1 load sprites, 2 to 4 load the
        // track. At 5, the next call switches to running and marks the assets as loaded.
        if (screenState == 2) {
            if (loadStep >= 5) {
                System.gc();
                screenState = 1;
                assetsLoaded = true;
            }
            if (loadStep >= 2 && loadStep < 5) {
                loadTrack();
            }
            if (loadStep <= 1) {
                loadSprites();
            }
        }
    }

    /**
     * Scanline-fills a triangle hanging from an apex, stepping both edges in 16.16 fixed point. If
     * the shorter edge ends on a screen border (right x 176 or left x 0), the rest is filled to
     * that border along the longer edge. Example: apex (88, 10) to left end (40, 50) gives
     * leftStep = -48 × 65536 / 40, about -1.2 px per row.
     */
    public void fillTriangle(int apexX, int leftX, int rightX, int apexY, int leftY, int rightY, Graphics graphics) {
        int leftHeight = leftY - apexY;
        int rightHeight = rightY - apexY;
        int rightStep = 0;
        int leftStep = 0;
        if (leftHeight != 0) {
            leftStep = (leftX - apexX) * 65536 / leftHeight;
        }
        if (rightHeight != 0) {
            rightStep = (rightX - apexX) * 65536 / rightHeight;
        }
        int startLeftX = leftX;
        int left = apexX << 16;
        int right = apexX << 16;
        if (rightY <= leftY) {
            int y;
            for (y = apexY; y < rightY; y++) {
                graphics.fillRect(left >> 16, y, right - left >> 16, 1);
                left += leftStep;
                right += rightStep;
            }
            if (rightX == 176) {
                for (; y <= leftY; y++) {
                    int x = left >> 16;
                    graphics.fillRect(x, y, 176 - x, 1);
                    left += leftStep;
                }
            }
        }
        if (leftY < rightY) {
            int y;
            for (y = apexY; y < leftY; y++) {
                graphics.fillRect(left >> 16, y, right - left >> 16, 1);
                left += leftStep;
                right += rightStep;
            }
            if (startLeftX == 0) {
                for (; y <= rightY; y++) {
                    graphics.fillRect(0, y, right >> 16, 1);
                    right += rightStep;
                }
            }
        }
    }

    /**
     * Fills one pipe side wall in shadeColor between two edge lines starting at topY. Side 1 fills
     * the lower part out to the right border at x 176. Side 0 first swaps the end rows, then fills
     * out to the left border at x 0.
     */
    public void fillPipeSide(int leftX, int rightX, int leftEndX, int rightEndX, int topY, int leftEndY, int rightEndY, int side,
            Graphics graphics) {
        int leftHeight = leftEndY - topY;
        int rightHeight = rightEndY - topY;
        int rightStep = 0;
        int leftStep = 0;
        if (leftHeight != 0) {
            leftStep = (leftEndX - leftX) * 65536 / leftHeight;
        }
        if (rightHeight != 0) {
            rightStep = (rightEndX - rightX) * 65536 / rightHeight;
        }
        if (side == 0) {
            // swap the two end rows
            int swap = leftEndY ^ rightEndY;
            rightEndY ^= swap;
            leftEndY = swap ^ rightEndY;
        }
        int left = leftX << 16;
        int right = rightX << 16;
        graphics.setColor(shadeColor);
        int y;
        for (y = topY; y < rightEndY; y++) {
            graphics.fillRect(left >> 16, y, right - left >> 16, 1);
            left += leftStep;
            right += rightStep;
        }
        if (side == 1) {
            for (; y < leftEndY; y++) {
                int x = left >> 16;
                graphics.fillRect(x, y, 176 - x, 1);
                left += leftStep;
            }
            return;
        }
        for (; y < leftEndY; y++) {
            graphics.fillRect(0, y, right >> 16, 1);
            right += rightStep;
        }
    }

    /**
     * Fills a trapezoid from a top edge at topY down to two bottom corners, clamped to row 208.
     * After the shorter side ends, the rest is filled to the screen border only if that corner
     * lies on it (left x 0 or right x 176).
     */
    public void fillQuad(int topLeftX, int topY, int topRightX, int topRightY, int bottomLeftX, int bottomLeftY,
            int bottomRightX, int bottomRightY, Graphics graphics) {
        int leftHeight = bottomLeftY - topY;
        int rightHeight = bottomRightY - topY;
        int rightStep = 0;
        int leftStep = 0;
        if (leftHeight != 0) {
            leftStep = (bottomLeftX - topLeftX) * 65536 / leftHeight;
        }
        if (rightHeight != 0) {
            rightStep = (bottomRightX - topRightX) * 65536 / rightHeight;
        }
        int left = topLeftX << 16;
        int right = topRightX << 16;
        if (bottomLeftY <= bottomRightY) {
            if (bottomLeftY > 208) {
                bottomRightY = 208;
                bottomLeftY = 208;
            } else if (bottomRightY > 208) {
                bottomRightY = 208;
            }
            for (int y = topY; y < bottomLeftY; y++) {
                graphics.fillRect(left >> 16, y, right - left >> 16, 1);
                left += leftStep;
                right += rightStep;
            }
            if (bottomLeftX == 0 && topY < bottomLeftY) {
                for (int y = bottomLeftY; y < bottomRightY; y++) {
                    graphics.fillRect(0, y, right >> 16, 1);
                    right += rightStep;
                }
            }
            return;
        }
        if (bottomRightY > 208) {
            bottomRightY = 208;
            bottomLeftY = 208;
        } else if (bottomLeftY > 208) {
            bottomLeftY = 208;
        }
        for (int y = topY; y < bottomRightY; y++) {
            graphics.fillRect(left >> 16, y, right - left >> 16, 1);
            left += leftStep;
            right += rightStep;
        }
        if (bottomRightX == 176 && topY < bottomRightY) {
            for (int y = bottomRightY; y < bottomLeftY; y++) {
                int x = left >> 16;
                graphics.fillRect(x, y, 176 - x, 1);
                left += leftStep;
            }
        }
    }

    /**
     * Fills each row between a sloped edge and the fixed column edgeX in snowColor. When both ends
     * lie right of edgeX, the width starts at the edge's start x and is stepped; otherwise each
     * row runs from the edge to edgeX.
     */
    public void fillEdge(int startX, int startY, int endX, int endY, int edgeX, Graphics graphics) {
        int step = 0;
        int height;
        if ((height = endY - startY) != 0) {
            step = (endX - startX) * 65536 / height;
        }
        graphics.setColor(snowColor);
        if (endX >= edgeX && startX >= edgeX) {
            int width = startX - edgeX << 16;
            for (; startY < endY; startY++) {
                graphics.fillRect(edgeX, startY, width >> 16, 1);
                width += step;
            }
            return;
        }
        int x = startX << 16;
        for (; startY < endY; startY++) {
            int column = x >> 16;
            graphics.fillRect(column, startY, edgeX - column, 1);
            x += step;
        }
    }

    /**
     * Clips the two edge lines, (xs[i], ys[i]) to (xs[i+2], ys[i+2]), to the 176 × 208 area by
     * moving endpoints along each line. slope is the x change per row in 16.16, built from the
     * caller's 65536 / height. It is forced to 1 when 0, so the divisions stay defined.
     */
    public void clipLines(int[] xs, int[] ys, int inverse) {
        for (int i = 0; i < 2; i++) {
            int x0 = xs[i];
            int x1 = xs[2 + i];
            int y0 = ys[i];
            int y1 = ys[2 + i];
            int slope;
            if ((slope = (x1 - x0) * inverse) == 0) {
                slope = 1;
            }
            if (x0 < 0) {
                y0 = (-x1 << 16) / slope + y1;
                x0 = 0;
            }
            if (x1 < 0) {
                y1 = (-x0 << 16) / slope + y0;
                x1 = 0;
            }
            if (x0 > 176) {
                y0 = (-slope * y1 - (176 - x1 << 16)) / -slope;
                x0 = 176;
            }
            if (x1 > 176) {
                y1 = (176 - x0 << 16) / slope + y0;
                x1 = 176;
            }
            if (y0 < 0) {
                x0 = (slope * -y1 >> 16) + x1;
                y0 = 0;
            }
            if (y1 < 0) {
                x1 = (slope * -y0 >> 16) + x0;
                y1 = 0;
            }
            if (y0 > 208) {
                x0 = (slope * (208 - y1) >> 16) + x1;
                y0 = 208;
            }
            if (y1 > 208) {
                x1 = (slope * (208 - y0) >> 16) + x0;
                y1 = 208;
            }
            xs[i] = x0;
            xs[2 + i] = x1;
            ys[i] = y0;
            ys[2 + i] = y1;
        }
    }

    /**
     * Same clipping as clipLines, but the inverse height comes from ys[2] - ys[0] and falls back
     * to 65536 when the quad is flat.
     */
    public void clipQuad(int[] xs, int[] ys) {
        int inverse = 65536;
        int height;
        if ((height = ys[2] - ys[0]) != 0) {
            inverse = 65536 / height;
        }
        for (int i = 0; i < 2; i++) {
            int x0 = xs[i];
            int x1 = xs[2 + i];
            int y0 = ys[i];
            int y1 = ys[2 + i];
            int slope = (x1 - x0) * inverse;
            if (x0 < 0) {
                y0 = (-x1 << 16) / slope + y1;
                x0 = 0;
            }
            if (x1 < 0) {
                y1 = (-x0 << 16) / slope + y0;
                x1 = 0;
            }
            if (x0 > 176) {
                y0 = (176 - x1 << 16) / slope + y1;
                x0 = 176;
            }
            if (x1 > 176) {
                y1 = (176 - x0 << 16) / slope + y0;
                x1 = 176;
            }
            if (y0 < 0) {
                x0 = (slope * -y1 >> 16) + x1;
                y0 = 0;
            }
            if (y1 < 0) {
                x1 = (slope * -y0 >> 16) + x0;
                y1 = 0;
            }
            if (y0 > 208) {
                x0 = (slope * (208 - y1) >> 16) + x1;
                y0 = 208;
            }
            if (y1 > 208) {
                x1 = (slope * (208 - y0) >> 16) + x0;
                y1 = 208;
            }
            xs[i] = x0;
            xs[2 + i] = x1;
            ys[i] = y0;
            ys[2 + i] = y1;
        }
    }

    /**
     * Clamps the first three points into the 176 × 208 area.
     */
    public void clampPoints(int[] xs, int[] ys, int count) {
        for (int i = 0; i < 3; i++) {
            if (xs[i] < 0) {
                xs[i] = 0;
            } else if (xs[i] > 176) {
                xs[i] = 176;
            }
            if (ys[i] < 0) {
                ys[i] = 0;
            } else if (ys[i] > 208) {
                ys[i] = 208;
            }
        }
    }

    /**
     * Draws the loading bar, or for a running game advances the simulation by frameDelta and draws
     * the scene. The order is sky, pipe walls, scenery, trail, pads, rails and boxes, pickups,
     * rider, meters, labels, then the message box. Collisions with rails, boxes, pads and pickups
     * are resolved in the loops that draw them, so grinding and onBox are rebuilt every frame. It
     * ends by handling the dismissal of result messages.
     */
    public synchronized void render(Graphics graphics) {
        int[] xs = new int[8];
        int[] ys = new int[8];
        int[] sideXs = new int[4];
        int[] sideYs = new int[4];
        int centerX = 88;
        int centerY = 104;
        // Centres the 176 × 208 play area on larger screens; all drawing below uses those fixed
        // bounds.
        graphics.translate(getWidth() - 176 >> 1, getHeight() - 208 >> 1);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        messageJustOpened = false;
        if (screenState == 2 || screenState == 8) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            int barWidth = 96;
            int barHeight = 8;
            int barY = 208 - barHeight >> 1;
            int barX = 176 - barWidth >> 1;
            graphics.setColor(7238525);
            graphics.fillRect(barX, barY, barWidth, barHeight);
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY, barWidth, 1);
            graphics.fillRect(barX, barY + barHeight - 1, barWidth, 1);
            graphics.fillRect(barX, barY, 1, barHeight);
            graphics.fillRect(barX + barWidth, barY, 1, barHeight);
            graphics.setColor(16711680);
            // segment is a quarter of the inner 94 px width in 16.16. The bar draws up to loadStep
            // - 1 quarters; for example, loadStep 3 draws widths 0, 23 and 47 px.
            int segment = barWidth - 2 << 16 >> 2;
            int steps;
            if ((steps = this.loadStep) > 4) {
                steps = 4;
            }
            for (int i = 0; i < steps; i++) {
                graphics.fillRect(barX + 1, barY + 1, segment * i >> 16, barHeight - 2);
            }
        }
        if (screenState == 1) {
            graphics.setClip(0, 0, 176, 208);
            // Keeps boostUntil from lagging behind gameTime, so each boost adds its time starting
            // from now.
            if (boostUntil < gameTime) {
                boostUntil = gameTime;
            }
            int gravityPush = 0;
            if (!frozen) {
                previousY = playerY;
                if (crashTimer == -1) {
                    previousX = playerX;
                }
                startTimer += frameDelta;
                if (!musicStarted && gameMode != 1) {
                    SoundManager.playReadySetGo();
                    musicStarted = true;
                }
                runTime += frameDelta;
                if (startTimer >= 3000) {
                    // After 3000 ms of crash, the rider respawns at base speed in a lane clear of
                    // boxes. findRespawnLane returns n and pipeAngle becomes (n × 34 - 256) << 17;
                    // n = 12 gives 152 slots right of centre, n = 0 the left lip. The trail is
                    // hidden so it does not join across the move.
                    if (crashTimer > 3000) {
                        comboDisplayTimer = 0;
                        comboPoints = 0;
                        crashTimer = -1;
                        speed = 1000;
                        pipeVelocity = 0;
                        respawned = true;
                        pipeAngle = findRespawnLane(0) * 34 - 256 << 17;
                        for (int i = 0; i < 12; i++) {
                            trailVisible[i] = 0;
                        }
                    }
                    // Base speed is 1000 while riding. Once crashed or finished, speed drops to 0
                    // when at or below 1000.
                    if (crashTimer == -1 && speed < 1000 && !finished) {
                        speed = 1000;
                    } else if ((crashTimer != -1 || finished) && speed <= 1000) {
                        speed = 0;
                    }
                    // Acceleration is 2 with a 7000 limit during a boost. It is 1 with a 7000
                    // limit while still above 5000 after a boost, and 1 with a 5000 limit
                    // otherwise.
                    int accel = 1;
                    speedLimit = 7000;
                    if (boostUntil > gameTime && speed < speedLimit) {
                        accel = 2;
                    } else if (speed > 5000) {
                        accel = 1;
                    } else {
                        speedLimit = 5000;
                    }
                    // Integrates once per millisecond: speed rises by accel and trackPosition
                    // grows by speed. On hitting the limit, the remaining milliseconds are added
                    // in one step and the loop ends.
                    for (int step = 0; step < frameDelta; step++) {
                        speed += accel;
                        if (speed > speedLimit) {
                            speed = speedLimit;
                            trackPosition += speed * (frameDelta - step) * accel;
                            break;
                        }
                        trackPosition += speed;
                    }
                    speedLimit = 5000;
                    // Once the boost has expired, speed above 5000 falls by 2 per millisecond, a
                    // net 1 after the acceleration above.
                    if (boostUntil <= gameTime && speed > speedLimit) {
                        speed -= frameDelta << 1;
                    }
                    if (trickRunning) {
                        trickTime += frameDelta;
                    }
                    // Steering works only inside the pipe, uncrashed and off rails. Each held side
                    // changes lateral velocity by speed per millisecond, and carving on the ground
                    // more than 140 slots from the centre costs 1 speed per millisecond.
                    if (!outOfPipe && crashTimer == -1 && !grinding) {
                        if (leftPressed) {
                            pipeVelocity -= (frameDelta << 0) * speed;
                            if (onGround && speed <= speedLimit && abs(pipeAngle) > 18350080) {
                                speed -= frameDelta << 0;
                            }
                        }
                        if (rightPressed) {
                            pipeVelocity += (frameDelta << 0) * speed;
                            if (onGround && speed <= speedLimit && abs(pipeAngle) > 18350080) {
                                speed -= frameDelta << 0;
                            }
                        }
                    }
                    if (crashTimer != -1 || finished) {
                        speed -= frameDelta;
                    }
                    // Lateral friction of 512 per millisecond, doubled in the air. Velocity is
                    // clamped so it stops at zero rather than reversing.
                    if (pipeVelocity > 0) {
                        pipeVelocity -= frameDelta << 9;
                        if (!onGround) {
                            pipeVelocity -= frameDelta << 9;
                        }
                        if (pipeVelocity < 0) {
                            pipeVelocity = 0;
                        }
                    } else if (pipeVelocity < 0) {
                        pipeVelocity += frameDelta << 9;
                        if (!onGround) {
                            pipeVelocity += frameDelta << 9;
                        }
                        if (pipeVelocity > 0) {
                            pipeVelocity = 0;
                        }
                    }
                    pipeAngle += pipeVelocity;
                    if (onGround) {
                        // gravity pulls the rider back towards the bottom of the pipe
                        for (int step = 0; step < frameDelta; step++) {
                            int slot;
                            int push;
                            // (pipeAngle >> 17) + 256, masked to 0 to 511, picks the slot. On the
                            // lower half the push is positive and on the upper half negative, so
                            // both point towards slot 256. It is applied per millisecond and also
                            // summed into gravityPush, which joins the velocity after the loop.
                            if ((slot = (pipeAngle >> 17) + 256 & 0x1ff) < 256) {
                                push = pipeGravity[slot];
                            } else {
                                push = -pipeGravity[slot];
                            }
                            pipeAngle += push;
                            gravityPush += push;
                        }
                    }
                    pipeVelocity += gravityPush;
                    // Caps lateral velocity at 24 table slots per frame.
                    int maxVelocity = 3145728;
                    if (pipeVelocity > maxVelocity) {
                        pipeVelocity = maxVelocity;
                    }
                    if (pipeVelocity < -maxVelocity) {
                        pipeVelocity = -maxVelocity;
                    }
                    if (onGround && abs(pipeAngle) < 26214400) {
                        outOfPipe = false;
                    }
                    // Reaching a lip clamps the angle and launches the rider out of the pipe.
                    if (pipeAngle < -33554432) {
                        pipeAngle = -33554432;
                        flyOutOfPipe();
                    } else if (pipeAngle > 33554431) {
                        pipeAngle = 33554431;
                        flyOutOfPipe();
                    }
                    int pipeIndex = (pipeAngle >> 17) + 256;
                    // Off a rail, lateral position follows the pipe shape, from 10240 at one lip
                    // to about -10240 at the other. On a rail, nextX below sets it instead.
                    if (!grinding) {
                        playerX = pipeCos[pipeIndex & 0x1ff] * 40;
                    }
                    if (!grinding && !onBox) {
                        // Constant fall of 5 per millisecond; the ground clamp below holds the
                        // rider on the surface.
                        playerY -= frameDelta * 5;
                    }
                    int groundIndex = pipeIndex;
                    // Jump lift sums jumpDuration - jumpTime over each millisecond, so it shrinks
                    // linearly to zero. For example, the first 50 ms of an 800 ms jump sum 800
                    // down to 751 = 38775, giving 605 up against 250 of fall.
                    if (jumping) {
                        int lift = 0;
                        if (jumpTime <= jumpDuration) {
                            for (int step = 0; step < frameDelta; step++) {
                                lift += jumpDuration - jumpTime;
                                jumpTime++;
                                if (jumpTime > jumpDuration) {
                                    break;
                                }
                            }
                        } else {
                            jumping = false;
                        }
                        playerY += lift >> 6;
                    }
                    // Surface height at this slot, -3072 at the centre rising to 0 at the lips; it
                    // is also kept for the shadow.
                    int groundY = -pipeSin[groundIndex] * 12;
                    shadowY = groundY;
                    boolean wasOnGround = onGround;
                    // Being below the surface counts as ground contact: the rider is placed on it
                    // and the rail, streak and box-goal states reset. Landing while a trick is
                    // still held is a crash. landingTimer starts only on the frame of the
                    // transition from air.
                    if (playerY < groundY) {
                        playerY = groundY;
                        if (!onGround) {
                            pipeVelocity >>= 1;
                            if (!outOfPipe && jumpPending) {
                                jumpPending = false;
                            }
                            if (trickTime != -1) {
                                crash();
                                crashType = 0;
                            }
                        }
                        if (railGoalState != 4) {
                            railGoalState = 0;
                        }
                        grindTime = 0;
                        onGround = true;
                        railChainCount = 0;
                        lastRail = 1073741824;
                        airGrabCount = 0;
                        airTrickCount = 0;
                        if (boxGoalState != 4) {
                            boxGoalState = 0;
                        }
                        if (!wasOnGround) {
                            landingTimer = 0;
                        }
                    } else {
                        onGround = false;
                    }
                    if (landingTimer > -1) {
                        landingTimer += frameDelta;
                        if (landingTimer > 1500) {
                            landingTimer = -1;
                        }
                    }
                    // While crashed, speed falls by 2 per millisecond and lateral velocity by 2048
                    // per millisecond towards zero.
                    if (crashTimer != -1) {
                        crashTimer += frameDelta;
                        speed -= frameDelta << 1;
                        if (pipeVelocity > 0) {
                            pipeVelocity -= frameDelta << 11;
                            if (pipeVelocity < 0) {
                                pipeVelocity = 0;
                            }
                        } else if (pipeVelocity < 0) {
                            pipeVelocity += frameDelta << 11;
                            if (pipeVelocity > 0) {
                                pipeVelocity = 0;
                            }
                        }
                    }
                    if (speed < 1000) {
                        speed = 1000;
                    }
                    // Tricks score only after the 250 ms wind-up, and only while airborne,
                    // uncrashed and before the finish. Grabs add 20 combo points per millisecond;
                    // rotations add 40 once past 180°.
                    if (trickTime != -1 && crashTimer == -1 && trickTime >= 250 && !grinding && !onBox && !finished) {
                        if (currentTrick == 1 || currentTrick == 2 || currentTrick == 3) {
                            trickHoldTime += frameDelta;
                            if (tutorialTrickState == 0 && tutorialStep == 1) {
                                tutorialTrickState = 1;
                            }
                            comboPoints += 20 * frameDelta;
                        }
                        if (currentTrick == 1) {
                            if (trickCountable) {
                                trickCredit = 1;
                            }
                        } else if (currentTrick == 2) {
                            if (trickCountable) {
                                trickCredit = 1;
                            }
                        } else if (currentTrick == 3) {
                            if (trickCountable) {
                                trickCredit = 1;
                            }
                        } else if (currentTrick == 5) {
                            int angle;
                            // Rotation angle grows 360 degrees per second after the wind-up;
                            // trickTime 1250 gives 360 and 2250 gives 720.
                            if ((angle = (trickTime - 250) * 360 / 1000) >= 180) {
                                comboPoints += 40 * frameDelta;
                                if (gameMode == 2 && railGoalState == 2 && angle >= 260) {
                                    railGoalState = 3;
                                }
                                if (tutorialFlipState == 0 && tutorialStep == 3) {
                                    tutorialFlipState = 1;
                                }
                                if (angle >= 360) {
                                    if (flipSpinState != 3) {
                                        flipSpinState = 1;
                                    }
                                    if (grabGoalState != 3) {
                                        grabGoalState = 1;
                                    }
                                    if (angle >= 800 && longFlipState != 2) {
                                        longFlipState = 1;
                                    }
                                }
                            }
                            if (trickCountable) {
                                trickCredit = 1;
                            }
                        } else if (currentTrick == 4) {
                            int angle;
                            if ((angle = (trickTime - 250) * 360 / 1000) >= 180) {
                                if (flipSpinState == 1) {
                                    flipSpinState = 2;
                                }
                                if (gameMode == 2 && boxGoalState == 2 && angle >= 300) {
                                    boxGoalState = 3;
                                }
                                if (tutorialFlipState == 0 && tutorialStep == 3) {
                                    tutorialFlipState = 1;
                                }
                                comboPoints += 40 * frameDelta;
                                // A spin of 645° or more arms the spin-then-grab goal.
                                if (angle >= 360 && angle >= 645 && spinGrabState != 3) {
                                    spinGrabState = 1;
                                }
                            }
                            if (trickCountable) {
                                trickCredit = 1;
                            }
                        }
                        if (boxGoalState == 2 && tutorialStep == 7) {
                            boxGoalState = 3;
                        }
                        if (railGoalState == 2 && tutorialStep == 9) {
                            railGoalState = 3;
                        }
                        // A new combo link counts on the first scoring frame of a trick that
                        // differs from the last link, or when the combo or meter is empty. It does
                        // not count after a ground jump, and in the tutorial only from step 10.
                        // The goal machines waiting for the next link advance or reset here.
                        if ((currentTrick != previousComboTrick || comboLength == 0 || this.comboMeter == 0) && !groundJump
                                && (gameMode == 1 && tutorialStep >= 10 || gameMode != 1)) {
                            if (currentTrick != 5 && currentTrick != 4) {
                                this.comboMeter += 10000;
                            } else {
                                this.comboMeter += 16384;
                            }
                            if (grabGoalState == 1) {
                                if (currentTrick == 1) {
                                    grabGoalState = 2;
                                } else {
                                    grabGoalState = 0;
                                }
                            }
                            if (flipSpinState == 1) {
                                if (currentTrick == 4) {
                                    flipSpinState = 2;
                                } else {
                                    flipSpinState = 0;
                                }
                            }
                            if (spinGrabState == 1) {
                                if (currentTrick == 3) {
                                    spinGrabState = 2;
                                } else {
                                    spinGrabState = 0;
                                }
                            }
                            comboLength++;
                        }
                        // trickCount rises once per trick; the level 1 ten-tricks goal reads it.
                        if (trickCountable) {
                            trickCountable = false;
                            trickCount++;
                        }
                        previousComboTrick = currentTrick;
                    }
                }
                // Every unfrozen frame the trail history moves one sample back. Depths stay fixed,
                // so older samples are drawn nearer the camera.
                for (int i = 11; i > 0; i--) {
                    trailVisible[i] = trailVisible[i - 1];
                    trailY[i] = trailY[i - 1];
                    trailX[i] = trailX[i - 1];
                    trailY[i + 12] = trailY[i - 1 + 12];
                    trailX[i + 12] = trailX[i - 1 + 12];
                }
            }
            // Camera and whole-scene offsets follow the rider. A point projects to x × 352 / depth
            // >> 8 around the screen centre (88, 104), plus shiftX and shiftY.
            this.cameraX = playerX >> 1;
            cameraLag = playerY >> 5;
            int viewY = playerY - cameraLag;
            int camX = this.cameraX;
            shiftX = playerX * projectionWidth >> 17;
            shiftY = playerY * projectionHeight / 400 >> 8;
            int originX = centerX + shiftX;
            int originY = centerY + shiftY;
            this.screenX = ((playerX - camX) * projectionWidth / cameraDepth >> 8) + originX;
            this.screenY = (playerY * projectionHeight / cameraDepth >> 8) + originY;
            ys[0] = originY + ((viewY + 1280 >> 8) * projectionHeight >> 8);
            ys[1] = originY + (viewY * projectionHeight >> 8);
            xs[0] = originX + ((camX + 6400 >> 8) * projectionWidth >> 8);
            xs[1] = originX + ((camX + 6400 + 1280 >> 8) * projectionWidth >> 8);
            xs[2] = originX + ((camX + 6400) * projectionWidth >> 8);
            xs[3] = originX + ((camX + 6400 + 1280) * projectionWidth >> 8);
            // The horizon row follows the projected wall row ys[0], so the background moves with
            // the rider's height.
            int horizonY = (this.background.getHeight() >> 1) + ((ys[0] << 6) * 208 >> 15);
            int red = this.skyRed;
            int green = this.skyGreen;
            int blue = this.skyBlue;
            int bandHeight = 1;
            // Sky gradient drawn upward from the horizon in 1 px bands. Each channel moves 1/32 of
            // the difference per band and is clamped at zero.
            int redStep = (horizonRed - red) * 1 >> 5;
            int greenStep = (horizonGreen - green) * 1 >> 5;
            int blueStep = (horizonBlue - blue) * 1 >> 5;
            for (int y = horizonY - bandHeight; y > -bandHeight; y -= bandHeight) {
                if (red < 0) {
                    red = 0;
                }
                if (green < 0) {
                    green = 0;
                }
                if (blue < 0) {
                    blue = 0;
                }
                // Red and green are masked in place; blue is shifted down from its pre-shifted
                // position.
                graphics.setColor(red & 0xff0000 | green & 0xff00 | blue >> 16);
                graphics.fillRect(0, y, 176, bandHeight);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
            // Tiles the background image across the width at the horizon, then fills the ground
            // colour between it and the track.
            for (int x = 0; x < 176; x += this.background.getWidth()) {
                graphics.drawImage(this.background, x, horizonY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(groundColor);
            graphics.fillRect(0, horizonY + this.background.getHeight(), 176, ys[0] - (horizonY + this.background.getHeight()));
            // Projects the track's side edges, ±6400 and ±3328 wide at two heights. The area
            // between them is filled, and the edge strips are drawn row by row with 16.16 steps.
            sideXs[0] = originX + ((camX - 6400) * projectionWidth >> 16);
            sideXs[1] = originX + ((camX + 6400) * projectionWidth >> 16);
            sideXs[2] = originX + ((camX - 3328) * projectionWidth >> 16);
            sideXs[3] = originX + ((camX + 3328) * projectionWidth >> 16);
            sideYs[0] = originY + ((viewY + 1280) * projectionHeight >> 16);
            sideYs[1] = originY + ((viewY + 1280 + 2560) * projectionHeight >> 16);
            int inverseHeight = 65536 / (sideYs[1] - sideYs[0]);
            int leftStep = (sideXs[2] - sideXs[0]) * inverseHeight;
            int rightStep = (sideXs[3] - sideXs[1]) * inverseHeight;
            graphics.fillRect(sideXs[0], horizonY + this.background.getHeight(), sideXs[1] - sideXs[0],
                    sideYs[1] - (horizonY + this.background.getHeight()));
            graphics.setColor(snowColor);
            graphics.fillRect(sideXs[0], sideYs[1], sideXs[1] - sideXs[0], 208 - sideYs[1]);
            int leftEdge = sideXs[0] << 16;
            int rightEdge = sideXs[1] << 16;
            for (int y = sideYs[0]; y < sideYs[1]; y++) {
                graphics.fillRect(sideXs[0], y, (leftEdge >> 16) - sideXs[0], 1);
                graphics.fillRect(rightEdge >> 16, y, sideXs[1] - (rightEdge >> 16), 1);
                leftEdge += leftStep;
                rightEdge += rightStep;
            }
            // Right pipe wall: the edges are clipped, then filled as a wall face when the inverse
            // height is positive or as a strip to the right border when it is negative. A
            // projected height of 0 skips both walls.
            int rightHeight;
            if ((rightHeight = ys[1] - ys[0]) != 0) {
                ys[2] = ys[3] = ys[1];
                ys[1] = ys[0];
                int rightInverse = 65536 / rightHeight;
                clipLines(xs, ys, rightInverse);
                if (xs[0] > 0) {
                    graphics.fillRect(xs[0], ys[0], 176 - xs[0], 208 - ys[0]);
                }
                if (rightInverse > 0) {
                    fillPipeSide(xs[0], xs[1], xs[2], xs[3], ys[0], ys[2], ys[3], 1, graphics);
                } else if (rightInverse < 0) {
                    fillEdge(xs[2], ys[2], xs[0], ys[0], 176, graphics);
                }
                // The left wall uses mirrored x positions and fills towards the left border.
                xs[0] = originX + ((camX - 6400) * projectionWidth >> 16);
                xs[1] = originX + ((camX - 6400 - 1280) * projectionWidth >> 16);
                xs[2] = originX + ((camX - 6400) * projectionWidth >> 8);
                xs[3] = originX + ((camX - 6400 - 1280) * projectionWidth >> 8);
                ys[0] = originY + ((viewY + 1280) * projectionHeight >> 16);
                ys[1] = (viewY * projectionHeight >> 8) + originY;
                int leftHeight;
                if ((leftHeight = ys[1] - ys[0]) != 0) {
                    int leftInverse = 65536 / leftHeight;
                    ys[2] = ys[3] = ys[1];
                    ys[1] = ys[0];
                    int topY = ys[1];
                    clipLines(xs, ys, leftInverse);
                    graphics.setColor(snowColor);
                    graphics.fillRect(0, topY, xs[0], 208 - topY);
                    if (leftInverse > 0) {
                        fillPipeSide(xs[1], xs[0], xs[3], xs[2], ys[0], ys[3], ys[2], 0, graphics);
                    } else if (leftInverse < 0) {
                        fillEdge(xs[2], ys[2], xs[0], ys[0], 0, graphics);
                    }
                }
            }
            // Scenery repeats every 256 depth units. depth = -((sceneryZ - trackZ) & 0xff) lies in
            // -255 to 0, and 0 is skipped so the projection never divides by zero. The first five
            // sprites are drawn mirrored, the last five as they are.
            int trackZ = trackPosition >> 16;
            int index;
            for (index = 0; index < 5; index++) {
                int depth;
                if ((depth = -(sceneryZ[index] - trackZ & 0xff)) != 0) {
                    int sx = ((sceneryX[index] - camX) * projectionWidth / depth >> 8) + originX;
                    int sy = ((sceneryY[index] - viewY) * projectionHeight / depth >> 8) + originY;
                    renderer.drawImageCenteredMirrored(graphics, sx, sy, -depth >> 7);
                }
            }
            for (; index < 10; index++) {
                int depth;
                if ((depth = -(sceneryZ[index] - trackZ & 0xff)) != 0) {
                    int sx = ((sceneryX[index] - camX) * projectionWidth / depth >> 8) + originX;
                    int sy = ((sceneryY[index] - viewY) * projectionHeight / depth >> 8) + originY;
                    renderer.drawImageCentered(graphics, sx, sy, -depth >> 7);
                }
            }
            // New trail head at the board edges, 256 either side of the rider and 1024 below. It
            // is marked visible only while carving on the ground, uncrashed, below height 0 and
            // before the finish pose.
            trailY[0] = playerY - 1024;
            trailX[0] = playerX + 256;
            trailVisible[0] = 0;
            if (onGround && crashTimer == -1 && playerY < 0 && endPose == -1) {
                trailVisible[0] = 1;
            }
            trailY[12] = trailY[0];
            trailX[12] = playerX - 256;
            for (int i = 0; i < 24; i++) {
                trailScreenX[i] = ((trailX[i] - camX) * projectionWidth / trailZ[i] >> 8) + originX;
                trailScreenY[i] = (trailY[i] * projectionHeight / trailZ[i] >> 8) + originY;
            }
            if (!outOfPipe) {
                graphics.setColor(shadeColor);
                for (int i = 0; i < 11; i++) {
                    if (trailVisible[i] == 1 && trailVisible[i + 1] == 1) {
                        graphics.drawLine(trailScreenX[i], trailScreenY[i], trailScreenX[i + 1], trailScreenY[i + 1]);
                    }
                }
                graphics.setColor(trailColor);
                for (int i = 0; i < 11; i++) {
                    if (trailVisible[i] == 1 && trailVisible[i + 1] == 1) {
                        graphics.drawLine(trailScreenX[i + 12], trailScreenY[i + 12], trailScreenX[i + 1 + 12],
                                trailScreenY[i + 1 + 12]);
                    }
                }
            }
            // grinding and onBox are rebuilt by the rail and box loops below. nextX defaults to
            // playerX unless a rail or balance moves it.
            grinding = false;
            onBox = false;
            nextX = playerX;
            int trackUnits;
            int trackRow = (trackUnits = trackPosition >> 16) / 48;
            // Tutorial gates hold the rider back until each lesson is done. For example, reaching
            // row 51 before step 4 resets trackPosition to 6291456, which is row 2 (6291456 >> 16
            // = 96, / 48 = 2).
            if (gameMode == 1) {
                if (trackRow >= 51 && tutorialStep < 4) {
                    trackPosition = 6291456;
                } else if (trackRow >= 88 && tutorialStep < 6) {
                    trackPosition = 173015040;
                } else if (trackRow >= 119 && tutorialStep < 8) {
                    trackPosition = 279969792;
                } else if (trackRow >= 151 && tutorialStep < 11) {
                    trackPosition = 377487360;
                } else if (trackRow >= 151 && tutorialStep == 11 && trackPosition < 767557632) {
                    trackPosition = 767557632;
                }
            }
            // The grid window starts 6 rows ahead of the clamped row. Depth 1000 gives trackRow
            // 20, then 19, so rowOffset = 1000 - 912 - 288 = -200 and tileIndex = 25 × 15 = 375.
            if (trackRow < 1) {
                trackRow = 1;
            }
            if (trackRow > 250) {
                trackRow = 250;
            }
            trackRow--;
            int rowOffset = -trackRow * 48 + trackUnits - 288;
            trackRow += 6;
            int tileIndex = trackRow * 15;
            // Level mode: each newly met goal plays its sound and shows its 2000 ms message once.
            // goalLostTimer shows the lost-goal message for 2000 ms.
            if (gameMode == 2) {
                for (int i = 0; i < 5; i++) {
                    if (goalsMet[i] && !goalsAnnounced[i]) {
                        goalMessageTimer = 0;
                        SoundManager.playTaskComplete();
                        goalsAnnounced[i] = true;
                    }
                }
                if (goalMessageTimer >= 0) {
                    goalMessageTimer += frameDelta;
                    if (goalMessageTimer > 2000) {
                        goalMessageTimer = -1;
                    }
                }
                if (goalLostTimer >= 0) {
                    goalLostTimer += frameDelta;
                    if (goalLostTimer > 2000) {
                        goalLostTimer = -1;
                    }
                }
            }
            checkGoals();
            // The finish gate appears past lastRow (247, or 195 in the pickup mode), and the run
            // ends 7 rows later.
            int lastRow = 247;
            if (gameMode == 4) {
                lastRow = 195;
            }
            if (tileIndex > lastRow * 15) {
                drawFinishGate(-(lastRow + 3) * 48 * 65536 + trackPosition >> 16, camX, viewY, graphics);
                if (tileIndex >= (lastRow + 7) * 15 && !finished) {
                    finished = true;
                    finishTime = gameTime;
                    endPose = 0;
                    finishCombo();
                    checkGoals();
                    // Bubble sort ascending with XOR swaps; afterwards entries 0 and 1 hold the
                    // two smallest tallies.
                    for (int i = 4; i >= 0; i--) {
                        for (int j = 0; j < i; j++) {
                            if (trickCounts[j] > trickCounts[i]) {
                                trickCounts[j] ^= trickCounts[i];
                                trickCounts[i] ^= trickCounts[j];
                                trickCounts[j] ^= trickCounts[i];
                            }
                        }
                    }
                    // Variety bonus from the average of the two smallest tallies. For example,
                    // tallies {3,0,7,2,5} sort to {0,2,3,5,7}; the average (0+2) >> 1 = 1 gives
                    // factor 268, about ×1.047.
                    int average = trickCounts[0] + trickCounts[1] >> 1;
                    trickBonusFactor = 256;
                    if (average >= 1 && average < 5) {
                        trickBonusFactor = 268;
                    } else if (average >= 5 && average < 8) {
                        trickBonusFactor = 281;
                    } else if (average >= 8 && average < 14) {
                        trickBonusFactor = 294;
                    } else if (average >= 14 && average < 19) {
                        trickBonusFactor = 307;
                    } else if (average >= 19) {
                        trickBonusFactor = 320;
                    }
                    // Level bonus applies only when all of that level's goals are met; level 11
                    // always gets 409.
                    goalBonusFactor = 256;
                    if (level == 1) {
                        if (goalsComplete(5)) {
                            goalBonusFactor = 281;
                        }
                    } else if (level == 2) {
                        if (goalsComplete(4)) {
                            goalBonusFactor = 294;
                        }
                    } else if (level == 3) {
                        if (goalsComplete(4)) {
                            goalBonusFactor = 307;
                        }
                    } else if (level == 4) {
                        if (goalsComplete(4)) {
                            goalBonusFactor = 320;
                        }
                    } else if (level == 5) {
                        if (goalsComplete(3)) {
                            goalBonusFactor = 332;
                        }
                    } else if (level == 6) {
                        if (goalsComplete(3)) {
                            goalBonusFactor = 345;
                        }
                    } else if (level == 7) {
                        if (goalsComplete(3)) {
                            goalBonusFactor = 358;
                        }
                    } else if (level == 8) {
                        if (goalsComplete(3)) {
                            goalBonusFactor = 371;
                        }
                    } else if (level == 9) {
                        if (goalsComplete(3)) {
                            goalBonusFactor = 384;
                        }
                    } else if (level == 10) {
                        if (goalsComplete(3)) {
                            goalBonusFactor = 396;
                        }
                    } else if (level == 11) {
                        goalBonusFactor = 409;
                    }
                    // Round score in whole points: score 512000 is 2000 points, and with factor
                    // 281 it becomes 2000 × 281 >> 8 = 2195.
                    roundScores[roundIndex] = (score >> 8) * trickBonusFactor >> 8;
                    if (gameMode == 2) {
                        // Adds the level-bonus difference to the level total, then offers the
                        // total to the hall of fame. For example, 2000 points at factor 294 add
                        // 2296 - 2000 = 296.
                        roundScores[0] += ((score >> 8) * goalBonusFactor >> 8) - (score >> 8);
                        if (midlet.hallOfFame != null && midlet.hallOfFame.isBetterThanLast(0, roundScores[0])) {
                            midlet.hallOfFame.insertScore(0, "", roundScores[0]);
                            if (midlet.hallOfFame.isAtLeastFirst(0, roundScores[0])) {
                                newRecord = true;
                            }
                        }
                    } else if (gameMode == 3) {
                        // Riding starts 4000 ms of gameTime into the run, so finishTime - 4000 is
                        // the course time compared with the record.
                        if (finishTime - 4000 < bestTime) {
                            newRecord = true;
                        }
                    } else if (gameMode == 4 && (bestFlags < flagsCollected || bestFlags == 0)) {
                        newRecord = true;
                    }
                    if (newRecord) {
                        endPose = 2;
                    }
                    // Multiplayer and the tutorial use pose 1. In the level mode, the pose and
                    // sound below follow whether the level was cleared.
                    if (gameMode == 5 || gameMode == 1) {
                        endPose = 1;
                    }
                    SoundManager.stopTrack();
                    if (gameMode == 2) {
                        if (goalBonusFactor > 256) {
                            SoundManager.playHighScore();
                            endPose = 1;
                            if (newRecord) {
                                endPose = 2;
                            }
                        } else {
                            endPose = 0;
                            SoundManager.playMissionOver();
                        }
                    } else if (newRecord) {
                        SoundManager.playHighScore();
                    } else {
                        SoundManager.playMissionOver();
                    }
                }
                // After the finish the rider slows on the ground. 4000 ms later play freezes and
                // the mode's result message is built once, except in the tutorial, which stays
                // unfrozen.
                if (finished && onGround) {
                    speed -= frameDelta << 1;
                    if (gameTime - finishTime > 4000 && awaitingResults) {
                        awaitingResults = false;
                        resultsPending = true;
                        this.frozen = true;
                        if (gameMode == 1) {
                            this.frozen = false;
                        } else if (gameMode == 2) {
                            if (goalBonusFactor > 256) {
                                beginMessage(graphics, 150, 34);
                                addMessage(GameMIDlet.getMenuString(20), 16777215, true);
                            } else {
                                beginMessage(graphics, 150, 84);
                                addMessage(GameMIDlet.getMenuString(19), 16777215, false);
                                if (level == 1) {
                                    // Lists the level's unmet goals and, if the score goal is
                                    // unmet, the points it needed.
                                    addMissingGoals(21, 4, 2000, goalsMet[4]);
                                } else if (level == 2) {
                                    addMissingGoals(25, 3, 4000, goalsMet[3]);
                                } else if (level == 3) {
                                    addMissingGoals(29, 3, 5000, goalsMet[3]);
                                } else if (level == 4) {
                                    addMissingGoals(33, 3, 6000, goalsMet[3]);
                                } else if (level == 5) {
                                    addMissingGoals(37, 2, 8000, goalsMet[2]);
                                } else if (level == 6) {
                                    addMissingGoals(74, 2, 9000, goalsMet[2]);
                                } else if (level == 7) {
                                    addMissingGoals(76, 2, 10000, goalsMet[2]);
                                } else if (level == 8) {
                                    addMissingGoals(78, 2, 12000, goalsMet[2]);
                                } else if (level == 9) {
                                    addMissingGoals(80, 2, 13000, goalsMet[2]);
                                } else if (level == 10) {
                                    addMissingGoals(82, 2, 15000, goalsMet[2]);
                                }
                            }
                        } else if (gameMode == 5) {
                            showMultiplayerResult(graphics);
                        } else if (gameMode == 3) {
                            showSpeedResult(graphics);
                        } else if (gameMode == 4) {
                            showFlagResult(graphics);
                        }
                    }
                }
            }
            if (speed < 0) {
                speed = 0;
            }
            // Scans 6 rows, starting one row before tileIndex and stepping 15 entries back per row
            // as z grows by 48 towards the camera. Each row covers 15 columns at x -7168 to 7168.
            int tile = tileIndex - 15;
            int z = rowOffset + 48;
            for (int r = 0; r < 6; r++) {
                for (int x = -7168; x < 8192; x += 1024) {
                    if (trackTiles[tile] == 2 || trackTiles[tile] == 7) {
                        // A grounded, uncrashed rider takes a pad when z is between -106 and -62
                        // and the pad is laterally close. That gives 900 ms of boost, and the tile
                        // becomes 7 so it cannot trigger again and is drawn in the used colour.
                        if (crashTimer == -1 && onGround && trackTiles[tile] == 2 && abs(z - cameraDepth - 6) < 23
                                && abs(playerX - x) <= 1024 + abs(playerX >> 2)) {
                            boostUntil += 900;
                            trackTiles[tile] = 7;
                            boostPadHit = true;
                            SoundManager.playPowerUp();
                        }
                        if (trackTiles[tile] == 2) {
                            drawBoostPad(x, z, camX, viewY, 6618930, graphics);
                        } else {
                            drawBoostPad(x, z, camX, viewY, 16018688, graphics);
                        }
                    }
                    tile++;
                }
                tile -= 30;
                z += 48;
            }
            // The box test accepts rows whose far end (railZ + 48) is at -60 or beyond while
            // airborne, but only -45 or beyond on the ground.
            int boxReach = -45;
            if (!onGround) {
                boxReach = -60;
            }
            int railTile = tileIndex;
            int railZ = rowOffset;
            // Rails and boxes over 7 rows starting at tileIndex, using the same row order as the
            // pads.
            for (int r = 0; r < 7; r++) {
                for (int x = -7168; x < 8192; x += 1024) {
                    if (trackTiles[railTile] == 1) {
                        graphics.setColor(4112);
                        // A rail continuing from the next-nearer row at the same height is drawn
                        // with one post; otherwise it gets two.
                        if (trackTiles[railTile - 15] == 1 && tileHeights[railTile - 15] == tileHeights[railTile]) {
                            drawRail(x, railZ, 128, 48, tileHeights[railTile], 1, camX, viewY, graphics);
                        } else {
                            drawRail(x, railZ, 128, 48, tileHeights[railTile], 2, camX, viewY, graphics);
                        }
                        // A rail catches the rider only in rows 2 and 3 whose span includes depth
                        // -60, within 1152 laterally and while balance is short of its limit. The
                        // rider must pass down through the rail top between the previous and
                        // current frame.
                        if ((r == 3 || r == 2) && crashTimer == -1 && !grinding && railZ + 48 >= -60 && railZ <= -60
                                && abs(playerX - x) <= 1152 && abs(balance) < 65536) {
                            int top = -3072 + (tileHeights[railTile] << 7);
                            if (playerY <= top && previousY >= top) {
                                // Meeting a rail with a trick still held is a crash.
                                if (trickTime == -1) {
                                    grindDirection = directionRight;
                                    if (pipeVelocity < 0) {
                                        grindDirection = directionLeft;
                                    }
                                    score += frameDelta * 10;
                                    nextX = x;
                                    // Switching to a rail at a different x without touching ground
                                    // counts a chain and fills the combo meter. The first switch
                                    // adds 400 points, later ones 1200.
                                    if (lastRail != x) {
                                        if (lastRail != 1073741824) {
                                            railChainCount++;
                                            this.comboMeter = 65536;
                                            railSwitched = true;
                                            railChainTimer = 0;
                                            if (railChainCount == 1) {
                                                score += 102400;
                                            } else {
                                                score += 307200;
                                            }
                                        }
                                        lastRail = x;
                                    }
                                    grindTime += frameDelta;
                                    grindDone = true;
                                    grinding = true;
                                    airGrabCount = 0;
                                    airTrickCount = 0;
                                    if (boxGoalState == 2) {
                                        boxToRailDone = true;
                                    }
                                    boxGoalState = 0;
                                    if (railGoalState != 4) {
                                        railGoalState = 1;
                                    }
                                    groundJump = false;
                                    // Snaps the rider onto the rail top and stops jump and lateral
                                    // motion until the rider leaves the rail.
                                    playerY = top;
                                    jumping = false;
                                    onGround = false;
                                    pipeVelocity = 0;
                                } else {
                                    crash();
                                    crashType = 0;
                                }
                            }
                        }
                    } else if (trackTiles[railTile] == 3) {
                        drawBox(x, railZ, 1024, 48, tileHeights[railTile], camX, viewY, railTile, graphics);
                        // Box contact uses the current x, or the previous x unless the rider just
                        // respawned. The margin widens by a quarter of |playerX|.
                        if ((r == 3 || r == 2) && railZ + 48 >= boxReach && railZ <= -60
                                && (abs(playerX - x) <= 900 + abs(playerX >> 2)
                                        || !respawned && abs(previousX - x) <= 900 + abs(playerX >> 2))) {
                            int top = -3072 + (tileHeights[railTile] << 7);
                            if (playerY <= top) {
                                // Coming down onto the top without a held trick lands on the box.
                                // Anything else below the top hits its side, which crashes and
                                // stops the rider.
                                if (previousY >= top && trickTime == -1) {
                                    playerY = top;
                                    jumping = false;
                                    onGround = false;
                                    onBox = true;
                                    railChainCount = 0;
                                    railGoalState = 0;
                                    airGrabCount = 0;
                                    airTrickCount = 0;
                                    if (boxGoalState != 4) {
                                        boxGoalState = 1;
                                    }
                                    groundJump = false;
                                    boxReached = true;
                                    // Reaching a box straight from a rail adds 400 points and
                                    // starts the box label.
                                    if (lastRail != 1073741824) {
                                        railToBoxDone = true;
                                        boxBonusTimer = 0;
                                        score += 102400;
                                    }
                                    lastRail = 1073741824;
                                } else {
                                    if (crashTimer == -1) {
                                        crashType = 1;
                                        crash();
                                        jumping = false;
                                    }
                                    speed = 0;
                                    pipeVelocity = 0;
                                }
                            }
                        }
                    }
                    railTile++;
                }
                railTile -= 30;
                railZ += 48;
            }
            // Holding down while grinding lowers the rider 1 below the rail top. On the next frame
            // previousY is under the top, so the catch test fails and the rider drops off.
            if (grinding && downPressed) {
                playerY--;
            }
            int starTile = tileIndex - 15;
            int starZ = rowOffset + 48;
            int starFrame = renderer.getStarFrame();
            for (int r = 0; r < 6; r++) {
                for (int x = -7168; x < 8192; x += 1024) {
                    // Star pickups sit (value - 32) × 128 above the slope. One is collected within
                    // 8 of depth -60, laterally close and within 2300 vertically, giving 2700 ms
                    // of boost. The scan stops at rows at or behind the camera, and each nearer
                    // row uses the previous frame index.
                    if (tileItems[starTile] > 32 && tileItems[starTile] < 64 && starZ < 0) {
                        int itemY = -3072 - (512 + starZ) * 5 + (tileItems[starTile] - 32 << 7);
                        int sx = ((x - camX) * projectionWidth / starZ >> 8) + originX;
                        int sy = ((itemY - viewY) * projectionHeight / starZ >> 8) + originY;
                        if (abs(playerX - x) < 1200 + abs(playerX >> 2) && abs(starZ - -60) < 8 && abs(playerY - itemY) < 2300
                                && crashTimer == -1) {
                            tileItems[starTile] = 0;
                            boostUntil += 2700;
                            starCount++;
                            SoundManager.playSpeedUp();
                            startBurst(sx, sy);
                            burstFrame = renderer.getStarFrame() - 4;
                        }
                        renderer.drawRegion(graphics, starFrame, sx - (frameWidth(starFrame) >> 1), sy - (frameHeight(starFrame) >> 1));
                    }
                    starTile++;
                }
                starTile -= 30;
                starZ += 48;
                if (starZ > -1) {
                    break;
                }
                starFrame--;
            }
            if (gameMode == 4) {
                int flagTile = tileIndex - 15;
                int flagZ = rowOffset + 48;
                int flagFrame = renderer.getFlagFrame();
                for (int r = 0; r < 6; r++) {
                    for (int x = -7168; x < 8192; x += 1024) {
                        // Flags use the same geometry and tests as stars, but count flagsCollected
                        // instead of boosting.
                        if (tileItems[flagTile] > 64 && flagZ < 0) {
                            int itemY = -3072 - (512 + flagZ) * 5 + (tileItems[flagTile] - 64 << 7);
                            int sx = ((x - camX) * projectionWidth / flagZ >> 8) + originX;
                            int sy = ((itemY - viewY) * projectionHeight / flagZ >> 8) + originY;
                            if (abs(playerX - x) < 1200 + abs(playerX >> 2) && abs(flagZ - -60) < 8 && abs(playerY - itemY) < 2300
                                    && crashTimer == -1) {
                                tileItems[flagTile] = 0;
                                flagsCollected++;
                                SoundManager.playLippu();
                                startBurst(sx, sy);
                                burstFrame = renderer.getFlagFrame() - 4;
                            }
                            renderer.drawRegion(graphics, flagFrame, sx - (frameWidth(flagFrame) >> 1),
                                    sy - (frameHeight(flagFrame) >> 1));
                        }
                        flagTile++;
                    }
                    flagTile -= 30;
                    flagZ += 48;
                    if (flagZ > -1) {
                        break;
                    }
                    flagFrame--;
                }
            }
            // Splits the pickup frame into quarters that move apart by halfHeight × t / 128. A 16
            // px tall frame is 8 px apart at 128 ms, and the burst ends after 256 ms.
            if (burstTimer >= 1) {
                burstTimer += frameDelta;
                int halfHeight;
                int offset = (halfHeight = frameHeight(burstFrame) >> 1) * burstTimer >> 7;
                int halfWidth = frameWidth(burstFrame) >> 1;
                renderer.drawRegionClipped(graphics, burstFrame, burstX - offset, burstY - offset, 0, 0, halfWidth, halfHeight);
                renderer.drawRegionClipped(graphics, burstFrame, burstX + offset, burstY - offset, halfWidth, 0, halfWidth, halfHeight);
                renderer.drawRegionClipped(graphics, burstFrame, burstX - offset, burstY + offset, 0, halfHeight, halfWidth, halfHeight);
                renderer.drawRegionClipped(graphics, burstFrame, burstX + offset, burstY + offset, halfWidth, halfHeight, halfWidth,
                        halfHeight);
                if (burstTimer > 256) {
                    burstTimer = -1;
                }
            }
            // Start gate at depth trackUnits - 72, drawn only while it is more than 35 units
            // ahead, which is roughly the first 37 units of the run.
            drawFinishGate(-4718592 + trackPosition >> 16, camX, viewY, graphics);
            // Shadow on the surface under an airborne rider, with the sprite chosen by the wall
            // side.
            if (shadowY < 0 && !onGround && !grinding && !onBox && !finished) {
                int shadowScreenY = (shadowY * projectionHeight / cameraDepth >> 8) + originY;
                if (pipeAngle >= 22282240) {
                    renderer.drawSpriteOffsetRight75(graphics, this.screenX, shadowScreenY);
                } else if (pipeAngle <= -22282240) {
                    renderer.drawSpriteOffsetLeft75(graphics, this.screenX, shadowScreenY);
                } else {
                    renderer.drawSpriteCentered74(graphics, this.screenX, shadowScreenY);
                }
            }
            if (!onGround && !onBox) {
                if (grinding) {
                    // On the first grinding frame, an odd gameTime starts the lean negative.
                    if (balanceReset) {
                        if ((gameTime & 1) == 1) {
                            balance = -1;
                        }
                        balanceReset = false;
                    }
                    // The lean grows away from 0 by 30 per millisecond in its current direction.
                    // Left adds 60 and right subtracts 60, so holding against the lean wins. It is
                    // clamped to ±65536 and moves the rider up to 512 sideways.
                    if (balance >= 0) {
                        balance += frameDelta * 30;
                    } else {
                        balance -= frameDelta * 30;
                    }
                    if (leftPressed) {
                        balance += frameDelta * 60;
                    }
                    if (rightPressed) {
                        balance -= frameDelta * 60;
                    }
                    if (balance > 65536) {
                        balance = 65536;
                    }
                    if (balance < -65536) {
                        balance = -65536;
                    }
                    nextX += balance >> 7;
                }
            } else {
                balance = 0;
                balanceReset = true;
            }
            playerX = nextX;
            int riderX = this.screenX;
            int riderY = this.screenY;
            // Sprite priority: grinding, crash, trick wind-up, jump start, held trick, leaving the
            // lip, finish pose, wall position, then lateral velocity on the flat.
            if (grinding) {
                if (grindDirection == directionRight) {
                    renderer.drawSprite72(graphics, riderX, riderY);
                } else {
                    renderer.drawSprite73(graphics, riderX, riderY);
                }
            } else if (crashTimer != -1) {
                if (crashType == 0) {
                    if (pipeAngle <= -15728640) {
                        renderer.drawSprite25(graphics, riderX, riderY);
                    } else if (crashSide == directionLeft) {
                        renderer.drawSprite26(graphics, riderX, riderY);
                    } else if (pipeAngle >= 15728640) {
                        renderer.drawSprite23(graphics, riderX, riderY);
                    } else {
                        renderer.drawSprite24(graphics, riderX, riderY);
                    }
                } else if (crashTimer < 400) {
                    renderer.drawSprite21(graphics, riderX, riderY);
                } else {
                    renderer.drawSprite22(graphics, riderX, riderY);
                }
            } else if (trickTime != -1 && trickTime < 250) {
                if (trickDirection == directionRight) {
                    renderer.drawSprite86(graphics, riderX, riderY);
                } else {
                    renderer.drawSprite87(graphics, riderX, riderY);
                }
            } else if (jumping && !outOfPipe && jumpTime < 500) {
                renderer.drawSprite48(graphics, riderX, riderY);
            } else if (!onGround && currentTrick != 0) {
                if (currentTrick == 1) {
                    if (trickDirection == directionRight) {
                        renderer.drawSprite50(graphics, riderX, riderY);
                    } else {
                        renderer.drawSprite51(graphics, riderX, riderY);
                    }
                } else if (currentTrick == 2) {
                    if (trickDirection == directionRight) {
                        renderer.drawSprite83(graphics, riderX, riderY);
                    } else {
                        renderer.drawSprite85(graphics, riderX, riderY);
                    }
                } else if (currentTrick == 3) {
                    if (trickDirection == directionRight) {
                        renderer.drawSprite46(graphics, riderX, riderY);
                    } else {
                        renderer.drawSprite47(graphics, riderX, riderY);
                    }
                } else if (currentTrick == 5) {
                    // Rotation sprites cycle once per 1000 ms after the wind-up, in steps of 142
                    // ms; steps 6 and 7 share the last sprite.
                    int frame = (trickTime - 250) % 1000 / 142;
                    if (trickDirection == directionRight) {
                        if (frame == 0) {
                            renderer.drawSprite6(graphics, riderX, riderY);
                        } else if (frame == 1) {
                            renderer.drawSprite12(graphics, riderX, riderY);
                        } else if (frame == 2) {
                            renderer.drawSprite13(graphics, riderX, riderY);
                        } else if (frame == 3) {
                            renderer.drawSprite14(graphics, riderX, riderY);
                        } else if (frame == 4) {
                            renderer.drawSprite15(graphics, riderX, riderY);
                        } else if (frame == 5) {
                            renderer.drawSprite16(graphics, riderX, riderY);
                        } else {
                            renderer.drawSprite17(graphics, riderX, riderY);
                        }
                    } else if (frame == 0) {
                        renderer.drawSprite18(graphics, riderX, riderY);
                    } else if (frame == 1) {
                        renderer.drawSprite19(graphics, riderX, riderY);
                    } else if (frame == 2) {
                        renderer.drawSprite7(graphics, riderX, riderY);
                    } else if (frame == 3) {
                        renderer.drawSprite8(graphics, riderX, riderY);
                    } else if (frame == 4) {
                        renderer.drawSprite9(graphics, riderX, riderY);
                    } else if (frame == 5) {
                        renderer.drawSprite10(graphics, riderX, riderY);
                    } else {
                        renderer.drawSprite11(graphics, riderX, riderY);
                    }
                } else if (currentTrick == 4) {
                    int frame = (trickTime - 250) % 1000 / 142;
                    if (trickDirection == directionRight) {
                        if (frame == 0) {
                            renderer.drawSprite32(graphics, riderX, riderY);
                        } else if (frame == 1) {
                            renderer.drawSprite38(graphics, riderX, riderY);
                        } else if (frame == 2) {
                            renderer.drawSprite39(graphics, riderX, riderY);
                        } else if (frame == 3) {
                            renderer.drawSprite40(graphics, riderX, riderY);
                        } else if (frame == 4) {
                            renderer.drawSprite41(graphics, riderX, riderY);
                        } else if (frame == 5) {
                            renderer.drawSprite42(graphics, riderX, riderY);
                        } else {
                            renderer.drawSprite43(graphics, riderX, riderY);
                        }
                    } else if (frame == 0) {
                        renderer.drawSprite44(graphics, riderX, riderY);
                    } else if (frame == 1) {
                        renderer.drawSprite45(graphics, riderX, riderY);
                    } else if (frame == 2) {
                        renderer.drawSprite33(graphics, riderX, riderY);
                    } else if (frame == 3) {
                        renderer.drawSprite34(graphics, riderX, riderY);
                    } else if (frame == 4) {
                        renderer.drawSprite35(graphics, riderX, riderY);
                    } else if (frame == 5) {
                        renderer.drawSprite36(graphics, riderX, riderY);
                    } else {
                        renderer.drawSprite37(graphics, riderX, riderY);
                    }
                }
            } else if (!onGround && previousY >= playerY && outOfPipe && playerY < 2048) {
                if (pipeAngle > 0) {
                    renderer.drawSprite86(graphics, riderX, riderY);
                } else {
                    renderer.drawSprite87(graphics, riderX, riderY);
                }
            } else if (finished && abs(pipeAngle) < 22282240) {
                if (endPose == 0) {
                    renderer.drawSprite49(graphics, riderX, riderY);
                } else if (endPose == 1) {
                    renderer.drawSprite89(graphics, riderX, riderY);
                } else if (endPose == 2) {
                    renderer.drawSprite88(graphics, riderX, riderY);
                }
            } else if (pipeAngle >= 15728640 && pipeAngle < 22282240) {
                renderer.drawSprite65(graphics, riderX, riderY);
            } else if (pipeAngle >= 22282240 && pipeAngle < 28835840) {
                renderer.drawSprite66(graphics, riderX, riderY);
            } else if (pipeAngle >= 28835840 && pipeAngle < 33554432) {
                renderer.drawSprite67(graphics, riderX, riderY);
            } else if (pipeAngle <= -15728640 && pipeAngle > -22282240) {
                renderer.drawSprite69(graphics, riderX, riderY);
            } else if (pipeAngle <= -22282240 && pipeAngle > -28835840) {
                renderer.drawSprite70(graphics, riderX, riderY);
            } else if (pipeAngle <= -28835840 && pipeAngle >= -33554432) {
                renderer.drawSprite71(graphics, riderX, riderY);
            } else if (pipeVelocity < 524288 && pipeVelocity > -524288) {
                if (!onBox) {
                    renderer.drawSprite63(graphics, riderX, riderY);
                } else {
                    renderer.drawSprite63(graphics, riderX, riderY + 6);
                }
            } else if (pipeVelocity >= 524288) {
                renderer.drawSprite64(graphics, riderX, riderY);
            } else {
                renderer.drawSprite68(graphics, riderX, riderY);
            }
            if (gameMode == 3) {
                drawSnow(graphics);
            }
            if (onGround && landingTimer != -1 && abs(pipeAngle) < 15728640) {
                renderer.drawSpriteRow(graphics, riderX, riderY, gameTime, crashTimer, sineTable);
            }
            // Speed meter: speed - 1000, clamped to 4000, becomes a 16.16 fraction. Speed 3000
            // gives 2000 × 268435 >> 14 = 32767, plus 1 = 32768, half the width.
            int boost;
            if ((boost = speed - 1000) > 4000) {
                boost = 4000;
            }
            int fill;
            if ((fill = boost * 268435 >> 14) < 0) {
                fill = 0;
            }
            fill++;
            int rowHeight = frameHeight(renderer.getDigitFrame()) + 2;
            int meterWidth;
            int boxWidth = meterWidth = (frameWidth(renderer.getDigitFrame()) + 2) * 7 + 2;
            int fillWidth = (meterWidth - 2) * fill >> 16;
            int boxHeight = rowHeight;
            int meterX = 4;
            int meterY = 5;
            graphics.setColor(7238525);
            graphics.fillRect(meterX + fillWidth + 1, meterY + 1, boxWidth - fillWidth - 2, boxHeight - 2);
            int fillX = meterX + 1;
            // Fill rows darken from top to bottom by 52736 / (height - 2) per row.
            int shadeStep = 52736 / (boxHeight - 2);
            int shade = 65535;
            for (int row = 1; row < boxHeight - 1; row++) {
                graphics.setColor(shade >> 8, shade * 83 >> 16, 50 * shade >> 16);
                graphics.fillRect(fillX, meterY + row, fillWidth, 1);
                shade -= shadeStep;
            }
            // Speed over the limit is overlaid at twice the scale; 1000 over gives 32767 + 1 =
            // 32768, half the width.
            if (speed > speedLimit) {
                int extra;
                if ((extra = speed - speedLimit) > speedLimit) {
                    extra = speedLimit;
                }
                int extraFill = extra * 536870 >> 14;
                extraFill++;
                int extraWidth = (meterWidth - 2) * extraFill >> 16;
                int extraX = meterX + 1;
                int extraShade = 65535;
                for (int row = 1; row < boxHeight - 1; row++) {
                    graphics.setColor(100 * extraShade >> 16, extraShade >> 8, 50 * extraShade >> 16);
                    graphics.fillRect(extraX, meterY + row, extraWidth, 1);
                    extraShade -= shadeStep;
                }
            }
            graphics.setColor(0);
            graphics.fillRect(meterX, meterY, boxWidth, 1);
            graphics.fillRect(meterX, meterY + boxHeight - 1, boxWidth, 1);
            graphics.fillRect(meterX, meterY + 1, 1, boxHeight - 2);
            graphics.fillRect(meterX + boxWidth - 1, meterY + 1, 1, boxHeight - 2);
            // Tick marks with widening gaps of 7, 9 and 11 px.
            int tickOffset = 5;
            int tickGap = 5;
            int tickX = tickOffset + (meterX + 1);
            for (int t = 1; t < 5; t++) {
                graphics.fillRect(tickX, meterY + 1, 1, boxHeight - 2);
                tickX += tickGap + (t << 1);
            }
            // Tutorial lessons advance when their condition holds. The conditions are a 2000 ms
            // reading pause, a released grab or rotation, 3000 ms of grinding, the box and rail
            // goals reaching 4, and finally a combo of at least two links. Leaving step 2 clears
            // the score, and leaving step 3 moves the rider along the track.
            if (gameMode == 1) {
                tutorialTimer += frameDelta;
                if (tutorialStep == 0 && gameTime >= 4000) {
                    nextTutorialStep();
                } else if (tutorialStep == 1 && tutorialTrickState == 2 && tutorialTimer >= 2000) {
                    nextTutorialStep();
                } else if (tutorialStep == 2 && tutorialTimer >= 2000) {
                    nextTutorialStep();
                    comboPoints = 0;
                    score = 0;
                } else if (tutorialStep == 3 && tutorialFlipState == 2 && tutorialTimer >= 2000) {
                    nextTutorialStep();
                    trackPosition = 176160768;
                } else if (tutorialStep == 4 && tutorialTimer >= 2000) {
                    nextTutorialStep();
                } else if (tutorialStep == 5 && grindTime >= 3000) {
                    nextTutorialStep();
                } else if (tutorialStep == 6 && tutorialTimer >= 2000) {
                    nextTutorialStep();
                } else if (tutorialStep == 7 && boxGoalState == 4 && tutorialTimer >= 1000) {
                    nextTutorialStep();
                } else if (tutorialStep == 8 && tutorialTimer >= 2000) {
                    nextTutorialStep();
                } else if (tutorialStep == 9 && railGoalState == 4) {
                    nextTutorialStep();
                    this.comboMeter += 16384;
                } else if (tutorialStep == 10 && lastComboLength >= 2) {
                    nextTutorialStep();
                }
            }
            if (gameMode != 3 && gameMode != 4) {
                // While a combo runs, the right box shows the meter draining from the left;
                // otherwise it shows the score.
                if (this.comboMeter > 0 && (gameMode == 1 && tutorialStep >= 10 || gameMode != 1)) {
                    int comboX = 172 - boxWidth;
                    graphics.fillRect(comboX, meterY, boxWidth, 1);
                    graphics.fillRect(comboX, meterY + boxHeight - 1, boxWidth, 1);
                    graphics.fillRect(comboX, meterY + 1, 1, boxHeight - 2);
                    graphics.fillRect(comboX + boxWidth - 1, meterY + 1, 1, boxHeight - 2);
                    if (this.comboMeter > 65536) {
                        this.comboMeter = 65536;
                    }
                    int meterValue = this.comboMeter;
                    meterValue++;
                    int comboFill = (meterWidth - 2) * meterValue >> 16;
                    graphics.setColor(7238525);
                    int fillStart = comboX + boxWidth - comboFill - 2;
                    graphics.fillRect(comboX + 1, meterY + 1, fillStart - comboX, boxHeight - 2);
                    fillStart++;
                    int pulse = gameTime & 0xff;
                    int comboShade = 65535;
                    for (int row = 1; row < boxHeight - 1; row++) {
                        graphics.setColor(comboShade >> 8, pulse * comboShade >> 16, 50 * comboShade >> 16);
                        graphics.fillRect(fillStart, meterY + row, comboFill, 1);
                        comboShade -= shadeStep;
                    }
                    meterY++;
                } else if (gameMode == 1 && tutorialStep >= 3 || gameMode == 2 || gameMode == 5) {
                    // Once tutorial step 3 is reached, the score box blinks every 4 ms for its
                    // first 2000 ms. In the other modes tutorialStep stays 0, so the box shows
                    // steadily.
                    if (tutorialStep >= 3 && scoreBlinkTime < 2000) {
                        scoreBlinkTime += rawFrameDelta;
                    }
                    int scoreX = 172 - boxWidth;
                    int blink = scoreBlinkTime >> 2 & 1;
                    if (scoreBlinkTime >= 2000) {
                        blink = 0;
                    }
                    if (blink == 0) {
                        graphics.fillRect(scoreX, meterY, boxWidth, boxHeight);
                    }
                    int scoreRight = scoreX + boxWidth;
                    meterY++;
                    if (blink == 0) {
                        drawNumber(100000, 6, score >> 8, scoreRight, meterY, graphics);
                    }
                }
            } else {
                // Pickup count, or course time as mm:ss counted from 4000 ms into the run and held
                // at the finish time.
                int counterX = 172 - boxWidth;
                graphics.fillRect(counterX, meterY, boxWidth, boxHeight);
                int counterRight = counterX + boxWidth;
                meterY++;
                if (gameMode == 4) {
                    drawNumber(100, 3, flagsCollected, counterRight, meterY, graphics);
                } else if (gameMode == 3) {
                    int digitWidth = frameWidth(renderer.getDigitFrame()) + 2;
                    int seconds;
                    if (finished) {
                        seconds = (finishTime - 4000) / 1000;
                    } else if ((seconds = (gameTime - 4000) / 1000) < 0) {
                        seconds = 0;
                    }
                    int minutes = seconds / 60;
                    drawNumber(10, 2, seconds - minutes * 60, counterRight, meterY, graphics);
                    drawNumber(10, 2, minutes, counterRight - digitWidth * 3, meterY, graphics);
                    renderer.drawRegion(graphics, renderer.getColonFrame(), counterRight - digitWidth * 3, meterY);
                }
            }
            // Between tricks the meter drains 13 per millisecond, so a full meter lasts about 5 s
            // before finishCombo banks the combo.
            if (currentTrick == 0 && !finished) {
                this.comboMeter -= frameDelta * 13;
                if (this.comboMeter <= 0) {
                    finishCombo();
                }
            }
            // Plays a sound while the combo is worth 2500 points or more.
            if (comboScore() >> 8 >= 2500) {
                SoundManager.playTuplaus();
            } else {
                SoundManager.stopIfTuplaus();
            }
            // Combo panel: the running combo score, or the banked result for 1000 ms, in four or
            // five digits. A crash draws a red line through it.
            if (gameMode != 3 && gameMode != 4 && (gameMode == 1 && tutorialStep >= 3 || gameMode != 1)
                    && (comboPoints > 0 || comboDisplayTimer > 0)) {
                int comboValue;
                if (comboDisplayTimer > 0) {
                    comboValue = comboResult >> 8;
                } else {
                    comboValue = comboScore() >> 8;
                }
                int digits;
                if (comboValue < 10000) {
                    digits = 4;
                } else {
                    digits = 5;
                }
                int panelWidth = (frameWidth(renderer.getDigitFrame()) + 2) * digits + 2;
                int panelX = 172 - panelWidth;
                int panelY = 5 + rowHeight;
                if (comboDisplayTimer > 0 && crashTimer == -1) {
                    int grey = (sineTable[gameTime & 0xff] >> 2) + 129;
                    graphics.setColor(grey << 16 | grey << 8 | grey);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(panelX, panelY, panelWidth, boxHeight);
                int panelRight = panelX + panelWidth;
                if (comboValue < 10000) {
                    drawNumber(1000, 4, comboValue, panelRight, panelY + 1, graphics);
                } else {
                    drawNumber(10000, 5, comboValue, panelRight, panelY + 1, graphics);
                }
                if (crashTimer != -1) {
                    graphics.setColor(16711680);
                    graphics.fillRect(panelRight - panelWidth + 1, panelY + (rowHeight >> 1), panelWidth - 2, 1);
                }
            }
            comboDisplayTimer -= frameDelta;
            // Each 1000 combo points passed triggers the next milestone label.
            if (comboScore() >> 8 >= (milestone + 1) * 1000) {
                milestone++;
                milestoneTimer = 0;
            }
            if (milestoneTimer >= 0) {
                milestoneTimer += frameDelta;
                if (milestoneTimer >= 1500) {
                    milestoneTimer = -1;
                }
            }
            if (railChainTimer >= 0) {
                railChainTimer += frameDelta;
                if (railChainTimer >= 1500) {
                    railChainTimer = -1;
                }
            }
            if (fourTricksTimer >= 0) {
                fourTricksTimer += frameDelta;
                if (fourTricksTimer >= 1500) {
                    fourTricksTimer = -1;
                }
            }
            if (boxBonusTimer >= 0) {
                boxBonusTimer += frameDelta;
                if (boxBonusTimer >= 1500) {
                    boxBonusTimer = -1;
                }
            }
            if (comboLength >= 10 && combo10Timer == -1) {
                combo10Timer = 0;
            }
            if (comboLength >= 20 && combo20Timer == -1) {
                combo20Timer = 0;
            }
            // One label line at a time, in this priority: box bonus, four tricks, 20- and 10-link
            // combos, rail chains, milestones, goal met, goal lost, combo length, then the current
            // or last trick with its angle.
            if (gameMode != 3 && gameMode != 4 && ((milestoneTimer >= 0 || trickTime >= 250 || trickLabelTimer > 0
                    || comboDisplayTimer > 0 && lastComboLength > 1 || goalMessageTimer >= 0 || railChainTimer >= 0
                    || combo10Timer >= 0 && combo10Timer < 1501 || fourTricksTimer >= 0 || boxBonusTimer >= 0
                    || combo20Timer >= 0 && combo20Timer < 1501) && crashTimer == -1 || goalLostTimer >= 0)) {
                String label = null;
                int highlight = 0;
                if (boxBonusTimer >= 0) {
                    highlight = 1;
                    label = GameMIDlet.getMenuString(72);
                } else if (fourTricksTimer >= 0) {
                    highlight = 1;
                    label = GameMIDlet.getMenuString(73);
                } else if (combo20Timer >= 0 && combo20Timer < 1501) {
                    highlight = 1;
                    combo20Timer += frameDelta;
                    label = GameMIDlet.getMenuString(71);
                } else if (combo10Timer >= 0 && combo10Timer < 1501) {
                    highlight = 1;
                    combo10Timer += frameDelta;
                    label = GameMIDlet.getMenuString(68);
                } else if (railChainTimer >= 0 && railChainCount == 2) {
                    highlight = 1;
                    label = GameMIDlet.getMenuString(70);
                } else if (railChainTimer >= 0 && railChainCount == 1) {
                    highlight = 1;
                    label = GameMIDlet.getMenuString(69);
                } else if (milestoneTimer >= 0) {
                    highlight = 1;
                    if (milestone == 1) {
                        label = GameMIDlet.getMenuString(60);
                    } else if (milestone == 2) {
                        label = GameMIDlet.getMenuString(56);
                    } else if (milestone == 3) {
                        label = GameMIDlet.getMenuString(67);
                    } else if (milestone == 4) {
                        label = GameMIDlet.getMenuString(66);
                    }
                } else if (goalMessageTimer >= 0) {
                    label = GameMIDlet.getMenuString(53);
                } else if (goalLostTimer >= 0) {
                    label = GameMIDlet.getMenuString(86);
                } else if (comboDisplayTimer > 0 && lastComboLength > 1) {
                    label = new StringBuffer().append(GameMIDlet.getMenuString(6)).append(lastComboLength).toString();
                } else {
                    int shownTrick = this.lastTrick;
                    int shownTime = this.lastTrickTime;
                    if (currentTrick != 0) {
                        shownTrick = currentTrick;
                        shownTime = trickTime;
                    }
                    if (shownTrick == 4) {
                        int degrees = (shownTime - 250) * 360 / 1000;
                        label = new StringBuffer().append(GameMIDlet.getMenuString(1)).append(" ").append(degrees).append("\u00b0")
                                .toString();
                    } else if (shownTrick == 5) {
                        int degrees = (shownTime - 250) * 360 / 1000;
                        label = new StringBuffer().append(GameMIDlet.getMenuString(2)).append(" ").append(degrees).append("\u00b0")
                                .toString();
                    } else if (shownTrick == 1) {
                        label = GameMIDlet.getMenuString(3);
                    } else if (shownTrick == 2) {
                        label = GameMIDlet.getMenuString(4);
                    } else if (shownTrick == 3) {
                        label = GameMIDlet.getMenuString(5);
                    }
                }
                if (highlight != 0) {
                    graphics.setColor(255, gameTime & 0xff, 50);
                } else {
                    graphics.setColor(0);
                }
                if (label != null) {
                    graphics.drawString(label, 4, 15, Graphics.TOP | Graphics.LEFT);
                }
                trickLabelTimer -= frameDelta;
            }
            if (grinding) {
                // The balance bar flashes once |balance| passes 35000. The marker sits at (176 -
                // balance × 58 >> 16) >> 1: 59 at +65536, 88 at 0, 117 at -65536.
                if (abs(balance) > 35000) {
                    int pulse = (sineTable[gameTime & 0xff] >> 2) + 129;
                    graphics.setColor(0xff0000 | pulse << 8 | pulse);
                } else {
                    graphics.setColor(13882323);
                }
                int balanceWidth = 68;
                int balanceHeight = 8;
                int balanceX = 176 - balanceWidth >> 1;
                int balanceY = 56;
                graphics.fillRect(balanceX + 1, balanceY + 1, balanceWidth - 2, balanceHeight - 2);
                graphics.setColor(0);
                graphics.fillRect(balanceX, balanceY, 1, balanceHeight);
                graphics.fillRect(balanceX + balanceWidth - 1, balanceY, 1, balanceHeight);
                graphics.fillRect(balanceX + 1, balanceY, balanceWidth - 2, 1);
                graphics.fillRect(balanceX + 1, balanceY + balanceHeight - 1, balanceWidth - 2, 1);
                int markerX = 176 - (balance * (balanceWidth - 8 - 2) >> 16) >> 1;
                graphics.setColor(16732940);
                int markerHalf = 4;
                for (int row = balanceY + 1; row < balanceY + 7; row++) {
                    graphics.fillRect(markerX - markerHalf, row, (markerHalf << 1) + 1, 1);
                    markerHalf--;
                }
            }
            // Countdown sprites: the base frame and the three before it, each shown for 1000 ms
            // while sliding to the centre. For example, startTimer 500 draws frame - 1 at (500 >>
            // 6) = 7 px above centre.
            if (startTimer >= 0) {
                int countFrame = renderer.getCountdownFrame();
                if (startTimer < 1000) {
                    countFrame--;
                    renderer.drawRegion(graphics, countFrame, 176 - frameWidth(countFrame) >> 1,
                            (208 - frameHeight(countFrame) >> 1) - ((1000 - startTimer >> 6) * 128 >> 7));
                } else if (startTimer < 2000) {
                    countFrame -= 2;
                    renderer.drawRegion(graphics, countFrame, 176 - frameWidth(countFrame) >> 1,
                            (208 - frameHeight(countFrame) >> 1) - ((2000 - startTimer >> 6) * 128 >> 7));
                } else if (startTimer < 3000) {
                    countFrame -= 3;
                    renderer.drawRegion(graphics, countFrame, 176 - frameWidth(countFrame) >> 1,
                            (208 - frameHeight(countFrame) >> 1) - ((3000 - startTimer >> 6) * 128 >> 7));
                } else if (startTimer < 4000) {
                    renderer.drawRegion(graphics, countFrame, 176 - frameWidth(countFrame) >> 1,
                            (208 - frameHeight(countFrame) >> 1) - ((4000 - startTimer >> 6) * 128 >> 7));
                }
            }
            if (!finished) {
                if (gameMode == 3) {
                    for (int i = 0; i < 8; i++) {
                        // Speed-mode checkpoints fall every 1482 depth units (97124352 >> 16),
                        // eight in all, the last at row 247.
                        if (splitIndex == i && trackPosition > 97124352 * (i + 1) && splitIndex < 8) {
                            splitDelta = recordSplit();
                        }
                    }
                }
                // Shows the last checkpoint's gain or loss against the record for 1500 ms.
                if (splitMessageTimer >= 0 && bestTime != 0 && trackPosition < 754974720) {
                    splitMessageTimer += frameDelta;
                    if (splitMessageTimer > 1500) {
                        splitMessageTimer = -1;
                    }
                    String text;
                    if (splitDelta < 0) {
                        text = new StringBuffer().append("- ").append(formatTime(-splitDelta)).toString();
                        graphics.setColor(107333);
                    } else {
                        text = new StringBuffer().append("+ ").append(formatTime(splitDelta)).toString();
                        graphics.setColor(16711680);
                    }
                    graphics.drawString(text, 176 - graphics.getFont().stringWidth(text) >> 1, 125, 0);
                }
            }
            if (!this.frozen) {
                messageBuilt = false;
            } else {
                if (!messageJustOpened) {
                    messageTime += frameDelta;
                }
                // Builds the mode's intro or lesson message once per freeze. Finish messages are
                // built elsewhere, which is why finished runs are excluded.
                if (!messageBuilt && !finished) {
                    if (gameMode == 1) {
                        beginMessage(graphics, 150, 58);
                        if (tutorialStep < 2) {
                            addMessage(GameMIDlet.getMenuString(51 + tutorialStep), 0, false);
                        } else if (tutorialStep == 2) {
                            addMessage(GameMIDlet.getMenuString(54), 0, false);
                        } else {
                            addMessage(GameMIDlet.getMenuString(52 + tutorialStep), 0, false);
                        }
                    } else if (gameMode == 3) {
                        beginMessage(graphics, 150, 84);
                        addMessage(GameMIDlet.getMenuString(44), 16777215, false);
                        addMessage(GameMIDlet.getMenuString(47), 16777215, false);
                        if (bestTime != 0) {
                            addMessage(GameMIDlet.getMenuString(39), 16777215, false);
                            addMessage(formatTime(bestTime), 16777215, false);
                        }
                    } else if (gameMode == 4) {
                        beginMessage(graphics, 150, 84);
                        addMessage(GameMIDlet.getMenuString(44), 16777215, false);
                        addMessage(GameMIDlet.getMenuString(45), 16777215, false);
                        if (bestFlags != 0) {
                            addMessage(GameMIDlet.getMenuString(64), 16777215, false);
                            addMessage(new StringBuffer().append(bestFlags).append(" ").append(GameMIDlet.getMenuString(46)).toString(),
                                    16777215, false);
                        }
                    } else if (gameMode == 5) {
                        beginMessage(graphics, 150, 34);
                        addMessage(new StringBuffer().append(GameMIDlet.getMenuString(41)).append(" ").append(roundIndex + 1).append("!")
                                .toString(), 16777215, true);
                    } else if (gameMode == 2) {
                        beginMessage(graphics, 150, 84);
                        addMessage(new StringBuffer().append(GameMIDlet.getMenuString(0)).append(" ").append(level).append(":")
                                .toString(), 16777215, false);
                        if (level == 1) {
                            addGoalList(21, 4);
                            addScoreGoal(2000, goalsMet[4]);
                            addMessage(GameMIDlet.getMenuString(87), 16777215, false);
                        } else if (level == 2) {
                            addGoalList(25, 3);
                            addScoreGoal(4000, goalsMet[3]);
                        } else if (level == 3) {
                            addGoalList(29, 3);
                            addScoreGoal(5000, goalsMet[3]);
                        } else if (level == 4) {
                            addGoalList(33, 3);
                            addScoreGoal(6000, goalsMet[3]);
                        } else if (level == 5) {
                            addGoalList(37, 2);
                            addScoreGoal(8000, goalsMet[2]);
                        } else if (level == 6) {
                            addGoalList(74, 2);
                            addScoreGoal(9000, goalsMet[2]);
                        } else if (level == 7) {
                            addGoalList(76, 2);
                            addScoreGoal(10000, goalsMet[2]);
                        } else if (level == 8) {
                            addGoalList(78, 2);
                            addScoreGoal(12000, goalsMet[2]);
                        } else if (level == 9) {
                            addGoalList(80, 2);
                            addScoreGoal(13000, goalsMet[2]);
                        } else if (level == 10) {
                            addGoalList(82, 2);
                            addScoreGoal(15000, goalsMet[2]);
                        } else {
                            addGoalList(65, 1);
                            addMessage(GameMIDlet.getMenuString(85), 16777215, false);
                        }
                    }
                }
                // Panel layout: outside the tutorial, intro and result messages use the plain
                // panel, a smaller one for short texts. The tutorial, and the text after the level
                // 10 closing note, use the coach panel.
                if (finalNotePending && gameMode != 1) {
                    if (gameMode == 2) {
                        if (!awaitingResults && goalBonusFactor > 256 && showSummary) {
                            drawPanel(79, 166, 50, -1285263742, graphics);
                            drawMessage(graphics, 87);
                        } else {
                            drawPanel(49, 166, 100, -1285263742, graphics);
                            drawMessage(graphics, 57);
                        }
                    } else if (gameMode != 4 && gameMode != 3) {
                        if (gameMode == 5) {
                            if (finished) {
                                drawPanel(49, 166, 100, -1285263742, graphics);
                                drawMessage(graphics, 57);
                            } else {
                                drawPanel(79, 166, 50, -1285263742, graphics);
                                drawMessage(graphics, 87);
                            }
                        }
                    } else {
                        drawPanel(49, 166, 100, -1285263742, graphics);
                        drawMessage(graphics, 57);
                    }
                } else {
                    drawCoachPanel(74, 166, 74, -637534209, graphics);
                    drawMessage(graphics, 82);
                }
            }
            // Once the result message is dismissed, the level mode shows the score summary, then
            // any new record, then the level 10 closing note, and then starts the next run (one
            // level up if cleared). Multiplayer moves to the next player, then shows the ranking,
            // then returns to the menu. Other modes return to the menu.
            if (!awaitingResults && !this.frozen) {
                if (gameMode == 2) {
                    if (showSummary) {
                        this.frozen = true;
                        showSummary = false;
                        beginMessage(graphics, 150, 84);
                        int points = score >> 8;
                        addMessage(GameMIDlet.getMenuString(15), 16777215, false);
                        addMessage(new StringBuffer().append("").append(points).append(GameMIDlet.getMenuString(28)).append("\n")
                                .toString(), 16777215, false);
                        if (goalBonusFactor > 256) {
                            addMessage(GameMIDlet.getMenuString(17), 16777215, false);
                            addMessage(new StringBuffer().append("+").append((points * goalBonusFactor >> 8) - points)
                                    .append(GameMIDlet.getMenuString(28)).append("\n").toString(), 16777215, false);
                        }
                        addMessage(GameMIDlet.getMenuString(16), 16777215, false);
                        addMessage(new StringBuffer().append("+").append((points * trickBonusFactor >> 8) - points)
                                .append(GameMIDlet.getMenuString(28)).append("\n").toString(), 16777215, false);
                        addMessage(GameMIDlet.getMenuString(18), 16777215, false);
                        addMessage(new StringBuffer().append("").append(roundScores[roundIndex]).append(GameMIDlet.getMenuString(28))
                                .toString(), 16777215, false);
                    } else if (newRecord) {
                        this.frozen = true;
                        newRecord = false;
                        beginMessage(graphics, 150, 84);
                        addMessage(new StringBuffer().append(GameMIDlet.getMenuString(32)).append(roundScores[0])
                                .append(GameMIDlet.getMenuString(28)).toString(), 16777215, false);
                    } else if (finalNotePending && goalBonusFactor > 256 && level == 10) {
                        finalNotePending = false;
                        this.frozen = true;
                        beginMessage(graphics, 150, 58);
                        addMessage(GameMIDlet.getMenuString(84), 0, false);
                    } else {
                        if (goalBonusFactor > 256 && level < 11) {
                            level++;
                        }
                        startRun();
                    }
                } else if (gameMode == 5) {
                    roundIndex++;
                    if (roundIndex >= playerCount && !resultsShown) {
                        resultsShown = true;
                        this.frozen = true;
                        beginMessage(graphics, 150, 84);
                        addMessage(GameMIDlet.getMenuString(42), 16777215, true);
                        int[] players = new int[playerCount];
                        for (int i = 0; i < playerCount; i++) {
                            players[i] = i + 1;
                        }
                        // Bubble sort descending, swapping player numbers along with their scores.
                        for (int i = playerCount - 1; i >= 0; i--) {
                            for (int j = 0; j < i; j++) {
                                if (roundScores[j] < roundScores[i]) {
                                    roundScores[j] ^= roundScores[i];
                                    roundScores[i] ^= roundScores[j];
                                    roundScores[j] ^= roundScores[i];
                                    players[j] ^= players[i];
                                    players[i] ^= players[j];
                                    players[j] ^= players[i];
                                }
                            }
                        }
                        for (int i = 0; i < playerCount; i++) {
                            addMessage(new StringBuffer().append(players[i]).append(GameMIDlet.getMenuString(43)).append(" - ")
                                    .append(roundScores[i]).append(GameMIDlet.getMenuString(28)).toString(), 16777215, false);
                        }
                    } else if (!resultsShown) {
                        startRun();
                    } else {
                        screenState = 8;
                        this.loadStep = 0;
                        SoundManager.stopTrack();
                        started = false;
                    }
                } else {
                    screenState = 8;
                    this.loadStep = 0;
                    SoundManager.stopTrack();
                    started = false;
                }
            }
            if (respawned) {
                respawned = false;
            }
        }
    }

    /**
     * Formats milliseconds as m:ss.mmm. Adding 1000 before dropping the first digit pads the
     * millisecond part to three digits, so 61005 gives 1:01.005.
     */
    public String formatTime(int millis) {
        int seconds;
        int minutes = (seconds = millis / 1000) / 60;
        int rest = seconds - minutes * 60;
        String fraction = String.valueOf(millis - seconds * 1000 + 1000).substring(1);
        if (rest >= 10) {
            return new StringBuffer().append(minutes).append(":").append(rest).append(".").append(fraction).toString();
        }
        return new StringBuffer().append(minutes).append(":0").append(rest).append(".").append(fraction).toString();
    }

    /**
     * Stores the current time for this checkpoint and returns the difference to the record,
     * negative when ahead.
     */
    private int recordSplit() {
        splitMessageTimer = 0;
        currentSplits[splitIndex] = gameTime;
        return gameTime - bestSplits[splitIndex++];
    }

    public void nextTutorialStep() {
        tutorialStep++;
        frozen = true;
        tutorialTimer = 0;
    }

    /**
     * Draws value with a fixed number of digits, starting at the place given by divisor, and
     * clamps it to the largest value that fits. With divisor 1000 and 4 digits, 12345 shows as
     * 9999.
     */
    public void drawNumber(int divisor, int digits, int value, int right, int y, Graphics graphics) {
        int digitWidth = frameWidth(renderer.getDigitFrame()) + 2;
        if (value > divisor * 10 - 1) {
            value = divisor * 10 - 1;
        }
        int x = right - digits * digitWidth;
        for (int i = digits; i > 0; i--) {
            int digit = value / divisor;
            value -= digit * divisor;
            renderer.drawRegion(graphics, renderer.getDigitFrame() + digit, x, y);
            divisor /= 10;
            x += digitWidth;
        }
    }

    /**
     * Perspective divide in place. Depth is forced to -2 or less, so it never divides by zero or
     * flips sign. The result is centred on (88, 104) without the scene shift, which callers add.
     */
    public void project(int[] xs, int[] ys, int[] zs, int count) {
        int centerX = 88;
        int centerY = 104;
        for (int i = 0; i < count; i++) {
            if (zs[i] > -2) {
                zs[i] = -2;
            }
            xs[i] = (xs[i] / zs[i] * projectionWidth >> 8) + centerX;
            ys[i] = (ys[i] / zs[i] * projectionHeight >> 8) + centerY;
        }
    }

    public int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Adds range until the value is non-negative, then takes the remainder, so negative inputs
     * wrap into 0 to range - 1.
     */
    public int wrap(int value, int range) {
        for (; value < 0; value += range) {}
        return value % range;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isMenuExited() {
        return menuExited;
    }

    private synchronized short[] readFrames(String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            // A frame count comes first; the loop body then reads all four values of a frame,
            // advancing i itself three times.
            short count = stream.readShort();
            short[] frames = new short[count << 2];
            // each frame holds x, y, width and height; values above 127 take a second byte
            for (int i = 0; i < count << 2; i++) {
                frames[i] = stream.readByte();
                if (frames[i] < 0) {
                    // Keeps the first byte's low 7 bits and adds the next byte × 128; bytes 0x85,
                    // 0x02 give 5 + 256 = 261.
                    frames[i] &= 127 + (stream.readByte() << 7);
                }
                i++;
                frames[i] = stream.readByte();
                if (frames[i] < 0) {
                    frames[i] &= 127 + (stream.readByte() << 7);
                }
                i++;
                frames[i] = stream.readByte();
                if (frames[i] < 0) {
                    frames[i] &= 127 + (stream.readByte() << 7);
                }
                i++;
                frames[i] = stream.readByte();
                if (frames[i] < 0) {
                    frames[i] &= 127 + (stream.readByte() << 7);
                }
            }
            stream.close();
            return frames;
        } catch (IOException e) {
            return null;
        }
    }

    private int frameWidth(int frame) {
        return spriteFrames[(frame << 2) + 2];
    }

    private int frameHeight(int frame) {
        return spriteFrames[(frame << 2) + 3];
    }

    /**
     * Draws a rail top from depth z to z + length, raised height × 128 above the sloping ground,
     * then its posts. Nothing is drawn unless the rail starts more than 15 units in front.
     */
    private void drawRail(int x, int z, int halfWidth, int length, int height, int segments, int camX, int camY,
            Graphics graphics) {
        int[] zs = new int[4];
        int[] xs = new int[4];
        int[] ys = new int[4];
        if (z < -15) {
            int raise = height << 7;
            int relX = x - camX;
            zs[0] = z;
            zs[1] = z;
            zs[2] = z + length;
            if (zs[2] > -2) {
                zs[2] = -2;
            }
            zs[3] = zs[2];
            // The ground slopes by 5 per depth unit: y = -3072 - (512 + z) × 5 - camY, plus the
            // raise.
            ys[0] = -3072 - ((512 - -zs[0]) * 5 + camY - raise);
            ys[1] = ys[0];
            xs[0] = relX + halfWidth;
            xs[1] = relX - halfWidth;
            ys[2] = -3072 - ((512 - -zs[2]) * 5 + camY - raise);
            ys[3] = ys[2];
            xs[2] = xs[0];
            xs[3] = xs[1];
            project(xs, ys, zs, 4);
            xs[0] += shiftX;
            xs[1] += shiftX;
            xs[2] += shiftX;
            xs[3] += shiftX;
            ys[0] += shiftY;
            ys[1] += shiftY;
            ys[2] += shiftY;
            ys[3] += shiftY;
            clipQuad(xs, ys);
            fillQuad(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], graphics);
            // supporting posts
            for (int post = z; post < z + segments * length; post += length) {
                if (post < -35 && post > -256) {
                    zs[0] = post;
                    zs[1] = post;
                    int base = -3072 - ((512 + post) * 5 + camY);
                    ys[0] = base + raise;
                    ys[1] = base;
                    xs[0] = relX + halfWidth;
                    xs[1] = relX - halfWidth;
                    project(xs, ys, zs, 2);
                    xs[0] += shiftX;
                    xs[1] += shiftX;
                    ys[0] += shiftY;
                    ys[1] += shiftY;
                    clampPoints(xs, ys, 2);
                    graphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[1] - ys[0]);
                }
            }
        }
    }

    /**
     * Three chevrons 16 apart in depth, each 12 deep and 1024 wide, drawn as triangles. A chevron
     * is skipped unless its depth is below -35.
     */
    private void drawBoostPad(int x, int z, int camX, int camY, int color, Graphics graphics) {
        int[] zs = new int[3];
        int[] xs = new int[3];
        int[] ys = new int[3];
        graphics.setColor(color);
        int relX = x - camX;
        for (int i = 0; i < 3; i++) {
            if (z < -35) {
                zs[0] = z;
                zs[1] = z + 12;
                zs[2] = zs[1];
                int tipDrop = -((512 + zs[0]) * 5);
                xs[0] = relX;
                ys[0] = -3072 + tipDrop - camY;
                int baseDrop = -((512 + zs[1]) * 5);
                xs[1] = relX - 512;
                xs[2] = relX + 512;
                ys[1] = -3072 + baseDrop - camY;
                ys[2] = ys[1];
                project(xs, ys, zs, 3);
                fillTriangle(xs[0] + shiftX, xs[2] + shiftX, xs[1] + shiftX, ys[0] + shiftY, ys[2] + shiftY, ys[1] + shiftY,
                        graphics);
            }
            z += 16;
        }
    }

    /**
     * Draws a box: points 0 to 3 are its top and 4 to 7 its base at the same corners. The near
     * face is drawn only when the next-nearer row is not the same box at the same height. A side
     * face is drawn when that side faces the camera, then the top.
     */
    private void drawBox(int x, int z, int halfWidth, int length, int height, int camX, int camY, int tile, Graphics graphics) {
        int[] zs = new int[8];
        int[] xs = new int[8];
        int[] ys = new int[8];
        if (z < -15) {
            int raise = height << 7;
            int relX = x - camX;
            zs[0] = z;
            zs[1] = z;
            zs[2] = z + length;
            zs[3] = zs[2];
            int nearDrop = (512 + zs[0]) * 5 + camY - raise;
            ys[0] = -3072 - nearDrop;
            ys[1] = ys[0];
            xs[0] = relX + halfWidth;
            xs[1] = relX - halfWidth;
            int farDrop = (512 + zs[2]) * 5 + camY - raise;
            ys[2] = -3072 - farDrop;
            ys[3] = ys[2];
            xs[2] = xs[0];
            xs[3] = xs[1];
            zs[4] = z;
            zs[5] = z;
            zs[6] = zs[2];
            zs[7] = zs[2];
            ys[4] = -3072 - (nearDrop + raise);
            ys[5] = ys[4];
            xs[4] = relX + halfWidth;
            xs[5] = relX - halfWidth;
            ys[6] = -3072 - (farDrop + raise);
            ys[7] = ys[6];
            xs[6] = xs[4];
            xs[7] = xs[5];
            project(xs, ys, zs, 8);
            xs[0] += shiftX;
            xs[1] += shiftX;
            xs[2] += shiftX;
            xs[3] += shiftX;
            xs[4] += shiftX;
            xs[5] += shiftX;
            xs[6] += shiftX;
            xs[7] += shiftX;
            ys[0] += shiftY;
            ys[1] += shiftY;
            ys[2] += shiftY;
            ys[3] += shiftY;
            ys[4] += shiftY;
            ys[5] += shiftY;
            ys[6] += shiftY;
            ys[7] += shiftY;
            if (trackTiles[tile - 15] != 3 || tileHeights[tile - 15] != tileHeights[tile]) {
                graphics.setColor(14257921);
                graphics.fillRect(xs[2], ys[2], xs[3] - xs[2], ys[6] - ys[2]);
            }
            graphics.setColor(11235845);
            if (xs[2] > xs[0]) {
                fillQuadSorted(xs[0], ys[0], xs[2], ys[2], xs[4], ys[4], xs[6], ys[6], graphics);
            } else if (xs[3] < xs[1]) {
                fillQuadSorted(xs[1], ys[1], xs[3], ys[3], xs[5], ys[5], xs[7], ys[7], graphics);
            }
            graphics.setColor(16099087);
            fillQuad(xs[0], ys[0], xs[1], ys[0], xs[2], ys[2], xs[3], ys[3], graphics);
        }
    }

    /**
     * Fills a convex quad by sorting the corners by y, stepping four edges (0 to 1, 0 to 2, 1 to
     * 3, 2 to 3) in 16.16, and filling three bands. Rows past 208 are cut, and a top corner below
     * 208 draws nothing.
     */
    public void fillQuadSorted(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Graphics graphics) {
        int[] ys = new int[4];
        int[] xs = new int[4];
        int[] steps = new int[4];
        ys[0] = y1;
        ys[1] = y2;
        ys[2] = y3;
        ys[3] = y4;
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
        xs[3] = x4;
        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j < i; j++) {
                if (ys[j] > ys[i]) {
                    ys[j] ^= ys[i];
                    ys[i] ^= ys[j];
                    ys[j] ^= ys[i];
                    xs[j] ^= xs[i];
                    xs[i] ^= xs[j];
                    xs[j] ^= xs[i];
                }
            }
        }
        if (ys[0] <= 208) {
            steps[3] = 0;
            steps[2] = 0;
            steps[1] = 0;
            steps[0] = 0;
            int firstHeight;
            if ((firstHeight = ys[1] - ys[0]) != 0) {
                steps[0] = (xs[1] - xs[0]) * 65536 / firstHeight;
            }
            int secondHeight;
            if ((secondHeight = ys[2] - ys[0]) != 0) {
                steps[1] = (xs[2] - xs[0]) * 65536 / secondHeight;
            }
            int thirdHeight;
            if ((thirdHeight = ys[3] - ys[1]) != 0) {
                steps[2] = (xs[3] - xs[1]) * 65536 / thirdHeight;
            }
            int fourthHeight;
            if ((fourthHeight = ys[3] - ys[2]) != 0) {
                steps[3] = (xs[3] - xs[2]) * 65536 / fourthHeight;
            }
            if (ys[1] > 208) {
                ys[3] = 208;
                ys[2] = 208;
                ys[1] = 208;
            } else if (ys[2] > 208) {
                ys[3] = 208;
                ys[2] = 208;
            } else if (ys[3] > 208) {
                ys[3] = 208;
            }
            int right;
            int left = right = xs[0] << 16;
            int y = ys[0];
            if (steps[1] < steps[0]) {
                for (; y < ys[1]; y++) {
                    graphics.fillRect(left >> 16, y, (right - left >> 16) + 1, 1);
                    left += steps[1];
                    right += steps[0];
                }
                for (; y < ys[2]; y++) {
                    graphics.fillRect(left >> 16, y, (right - left >> 16) + 1, 1);
                    left += steps[1];
                    right += steps[2];
                }
                for (; y < ys[3]; y++) {
                    graphics.fillRect(left >> 16, y, (right - left >> 16) + 1, 1);
                    left += steps[3];
                    right += steps[2];
                }
                return;
            }
            for (; y < ys[1]; y++) {
                graphics.fillRect(left >> 16, y, (right - left >> 16) + 1, 1);
                left += steps[0];
                right += steps[1];
            }
            for (; y < ys[2]; y++) {
                graphics.fillRect(left >> 16, y, (right - left >> 16) + 1, 1);
                left += steps[2];
                right += steps[1];
            }
            for (; y < ys[3]; y++) {
                graphics.fillRect(left >> 16, y, (right - left >> 16) + 1, 1);
                left += steps[2];
                right += steps[3];
            }
        }
    }

    /**
     * Starts the crash timer and sound only once, and ends any trick. It captures the combo for
     * display without adding it to the score. The crash side follows pipeAngle.
     */
    public void crash() {
        crashed = true;
        trickCredit = 0;
        grinding = false;
        if (crashTimer == -1) {
            SoundManager.playFallover();
            crashTimer = 0;
            landingTimer = 0;
        }
        comboResult = comboScore();
        trickTime = -1;
        trickRunning = false;
        resetCombo();
        if (comboDisplayTimer != 1000 && comboPoints > 0) {
            comboDisplayTimer = 1000;
        }
        comboPoints = 0;
        if (pipeAngle <= -15728640) {
            crashSide = directionLeft;
            return;
        }
        crashSide = directionRight;
    }

    /**
     * Launches over a lip once per exit. Airtime grows with speed: speed 4000 gives 500 + 500 =
     * 1000 ms. Before the finish it adds 50 points, and it tops up an empty combo meter.
     */
    public void flyOutOfPipe() {
        pipeVelocity = 0;
        if (onGround && !outOfPipe) {
            onGround = false;
            jumping = true;
            jumpTime = 0;
            outOfPipe = true;
            jumpDuration = (speed >> 3) + 500;
            if (!finished) {
                score += 12800;
            }
            if (comboMeter <= 0) {
                comboMeter += 16384;
            }
            groundJump = false;
        }
    }

    /**
     * Clears the combo's link count, meter and milestones, and drops the goal machines that wait
     * for the next link.
     */
    public void resetCombo() {
        combo10Timer = -1;
        combo20Timer = -1;
        flipSpinState = 0;
        grabGoalState = 0;
        spinGrabState = 0;
        comboMeter = 0;
        comboLength = 0;
        milestone = 0;
        milestoneTimer = -1;
    }

    /**
     * Two posts at x ±3000 to ±3500 and a crossbar, 4096 tall, at depth z. Nothing is drawn unless
     * z is below -35.
     */
    public void drawFinishGate(int z, int camX, int camY, Graphics graphics) {
        int[] ys = new int[2];
        int[] xs = new int[4];
        int[] zs = new int[2];
        if (z < -35) {
            int originX = 88 + shiftX;
            int originY = 104;
            zs[0] = z;
            zs[1] = z;
            int drop = (z + 512) * 5 + camY;
            ys[0] = -3072 - drop;
            ys[1] = ys[0] + 4096;
            xs[0] = -3000 - camX;
            xs[1] = -3500 - camX;
            project(xs, ys, zs, 2);
            graphics.setColor(5918784);
            graphics.fillRect(xs[0] + shiftX, ys[1] + shiftY, xs[1] - xs[0], ys[0] - ys[1]);
            xs[2] = ((3500 - camX) / zs[0] * projectionWidth >> 8) + originX;
            xs[3] = ((3000 - camX) / zs[0] * projectionWidth >> 8) + originX;
            graphics.fillRect(xs[2], ys[1] + shiftY, xs[3] - xs[2], ys[0] - ys[1]);
            ys[0] = -3072 - drop + 4096 - 500;
            ys[0] = (ys[0] / zs[0] * projectionHeight >> 8) + originY;
            graphics.fillRect(xs[3], ys[1] + shiftY, xs[0] + shiftX - xs[3], ys[0] - ys[1]);
        }
    }

    /**
     * Plays a sound for a grab held 1000 ms or a rotation of at least 360°. It keeps the trick for
     * the label, then resets the trick state so the next trick can start.
     */
    public void endTrick() {
        if (trickTime >= 250) {
            trickLabelTimer = 1000;
            if (currentTrick != 5 && currentTrick != 4) {
                if (trickHoldTime >= 1000) {
                    SoundManager.playGrab();
                }
            } else if ((trickTime - 250) * 360 / 1000 >= 360) {
                SoundManager.playSound720();
            }
        }
        lastTrick = currentTrick;
        currentTrick = 0;
        trickRunning = false;
        lastTrickTime = trickTime;
        trickTime = -1;
        trickCountable = true;
        trickCredit = 0;
    }

    public synchronized void freeMenus() {
        for (int i = 0; i < 2; i++) {
            if (menuLists[i] != null) {
                menuLists[i] = null;
            }
        }
    }

    public synchronized void showList(List list) {
        list.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(list);
    }

    private synchronized void showGame() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * One step per update: step 0 waits, step 1 creates both lists, step 2 fills them, step 3
     * shows the mode list. update takes over at step 4.
     */
    private synchronized void buildMenu() {
        if (loadStep == 0) {
            loadStep++;
            return;
        }
        if (loadStep == 1) {
            freeMenus();
            freeTrack();
            for (int i = 0; i < 2; i++) {
                menuLists[i] = new List(GameMIDlet.getMenuString(7 + 5 * i), List.IMPLICIT);
                menuLists[i].addCommand(backCommand);
                menuLists[i].addCommand(selectCommand);
            }
            loadStep++;
            return;
        }
        if (loadStep == 2) {
            try {
                for (int i = 8; i <= 12; i++) {
                    menuLists[0].append(GameMIDlet.getMenuString(i), modeIcons[i - 8]);
                }
                for (int i = 2; i <= 5; i++) {
                    menuLists[1].append(new StringBuffer().append(i).append(" ").append(GameMIDlet.getMenuString(40)).toString(), null);
                }
            } catch (Exception e) {}
            loadStep++;
            return;
        }
        if (loadStep == 3) {
            showList(menuLists[0]);
            loadStep++;
        }
    }

    public boolean hasOptions() {
        return false;
    }

    /**
     * Back on the mode list leaves the menu; Back on the player list returns to the mode list.
     * Choosing one of the first four modes sets its theme and starts a run. The fifth entry opens
     * the player list, whose choice starts multiplayer with index + 2 players.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
        Display display = Display.getDisplay(midlet);
        if (displayable == menuLists[0] || displayable == menuLists[1]) {
            List current = (List) display.getCurrent();
            if (command == backCommand) {
                if (screenState == 3) {
                    menuExited = true;
                    showGame();
                    freeMenus();
                    return;
                }
                if (screenState == 8) {
                    screenState = 3;
                    showList(menuLists[0]);
                    return;
                }
            } else {
                if (screenState == 3) {
                    roundIndex = 0;
                    theme = 1;
                    switch (current.getSelectedIndex()) {
                        case 0:
                            theme = 2;
                            gameMode = 1;
                            startRun();
                            showGame();
                            return;
                        case 1:
                            gameMode = 2;
                            startRun();
                            showGame();
                            return;
                        case 2:
                            theme = 3;
                            gameMode = 3;
                            startRun();
                            showGame();
                            return;
                        case 3:
                            theme = 4;
                            gameMode = 4;
                            startRun();
                            showGame();
                            return;
                        case 4:
                            screenState = 8;
                            showList(menuLists[1]);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (screenState == 8) {
                    theme = 1;
                    gameMode = 5;
                    playerCount = current.getSelectedIndex() + 2;
                    startRun();
                    showGame();
                }
            }
        }
    }

    /**
     * Losing the display during active, unpaused play calls pause and showMenu.
     */
    public void hideNotify() {
        if (screenState == 1 && gameActive && !isPaused()) {
            pause();
            showMenu();
        }
    }

    /**
     * Draws a black outline and a 2 px white frame inside it, then hands the remaining interior
     * and color to renderer.fillQuad.
     */
    public void drawPanel(int y, int width, int height, int color, Graphics graphics) {
        int x = 176 - width >> 1;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y + 1, 1, height - 1);
        graphics.fillRect(x + width - 1, y + 1, 1, height - 1);
        graphics.fillRect(x, y + height, width, 1);
        graphics.setColor(16777215);
        x++;
        y++;
        width -= 2;
        height -= 2;
        graphics.fillRect(x, y, width, 2);
        graphics.fillRect(x, y + height - 1, width, 2);
        graphics.fillRect(x, y + 2, 2, height - 3);
        graphics.fillRect(x + width - 2, y + 2, 2, height - 3);
        x += 2;
        y += 2;
        width -= 4;
        height -= 3;
        renderer.fillQuad(x, y, width, height, color, graphics);
    }

    /**
     * Draws the coach image at (6, 32) and a speech bubble whose tail starts at the image's centre
     * x. The tail's size is a quarter of the image width.
     */
    public void drawCoachPanel(int y, int width, int height, int color, Graphics graphics) {
        int x = 176 - width >> 1;
        graphics.drawImage(coachImage, 6, 32, 0);
        int halfWidth;
        int tail = (halfWidth = coachImage.getWidth() >> 1) >> 1;
        renderer.fillQuad(x + 1, y + 1, width - 2, height - 1, color, graphics);
        int tailX = 6 + halfWidth;
        renderer.fillTriangle(tailX, y, tail, color, graphics);
        graphics.setColor(0);
        graphics.fillRect(x, y + 1, tailX - x, 1);
        graphics.fillRect(tailX + tail + 2, y + 1, x + width - (tailX + tail + 2), 1);
        graphics.drawLine(tailX - 1, y - 1 - tail, tailX + tail + 1, y + 1);
        graphics.fillRect(tailX - 1, y - tail, 1, tail + 1);
        graphics.fillRect(x, y + 1, 1, height - 1);
        graphics.fillRect(x + width - 1, y + 1, 1, height - 1);
        graphics.fillRect(x, y + height, width, 1);
    }

    /**
     * Starts an empty message: clears all 200 lines, resets paging and timing, and fixes the page
     * size from the current font.
     */
    public void beginMessage(Graphics graphics, int width, int messageHeight) {
        messageTime = 0;
        messagePage = 0;
        messageJustOpened = true;
        messageReady = false;
        messageFont = graphics.getFont();
        lineHeight = messageFont.getHeight();
        messageWidth = width;
        this.messageHeight = messageHeight;
        linesPerPage = this.messageHeight / lineHeight;
        lineCount = 0;
        for (int i = 0; i < 200; i++) {
            messageLines[i] = null;
        }
        messageBuilt = true;
        System.gc();
    }

    /**
     * Splits text at newlines: empty segments become blank lines and the others are word-wrapped.
     * A text that is just a newline adds one blank line. pageCount is lineCount / linesPerPage,
     * rounded down.
     */
    public void addMessage(String text, int color, boolean centered) {
        int end = 0;
        int start = 0;
        String separator = "\n";
        if (!text.equals("\n")) {
            while (end < text.length()) {
                if ((end = text.indexOf(separator, start)) == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (start == end) {
                    messageLines[lineCount] = "";
                    lineColors[lineCount] = color;
                    lineCentered[lineCount] = centered;
                    lineCount++;
                } else {
                    addWrappedLine(line, color, centered);
                }
                start = end + separator.length();
            }
        } else {
            messageLines[lineCount] = "";
            lineCentered[lineCount] = centered;
            lineCount++;
        }
        messageReady = true;
        if (linesPerPage == 0) {
            pageCount = 1;
        } else {
            pageCount = lineCount / linesPerPage;
        }
        System.gc();
    }

    /**
     * Greedy word wrap: breakAt moves to each space while the text from the line start still fits
     * messageWidth. When the text stops fitting, or the end is reached, the line up to breakAt is
     * emitted. A single word wider than the box, with no earlier break, is emitted whole.
     */
    public void addWrappedLine(String text, int color, boolean centered) {
        Font font = this.messageFont;
        int breakAt = -1;
        int start = 0;
        int searchFrom = 0;
        while (start < text.length()) {
            int space;
            if ((space = text.indexOf(32, searchFrom)) == -1) {
                space = text.length();
            }
            String word = text.substring(start, space);
            int width;
            if ((width = font.stringWidth(word)) <= messageWidth && space != text.length()) {
                breakAt = space;
                searchFrom = space + 1;
                continue;
            }
            if (start < breakAt) {
                if (space == text.length() && width <= messageWidth) {
                    breakAt = text.length();
                }
                messageLines[this.lineCount] = text.substring(start, breakAt);
                lineColors[this.lineCount] = color;
                lineCentered[this.lineCount] = centered;
                this.lineCount++;
                searchFrom = start = breakAt + 1;
                continue;
            }
            messageLines[this.lineCount] = word;
            lineColors[this.lineCount] = color;
            lineCentered[this.lineCount] = centered;
            this.lineCount++;
            start = space;
        }
        for (int i = this.lineCount; i < messageLines.length; i++) {
            messageLines[i] = null;
        }
        System.gc();
    }

    /**
     * Draws the page's lines starting at top, and a bouncing up arrow when earlier pages exist. It
     * ends with a down arrow, or on the last page the continue sprite.
     */
    public void drawMessage(Graphics graphics, int top) {
        graphics.getFont();
        int y = top;
        int first;
        int last;
        if ((last = (first = messagePage * linesPerPage) + linesPerPage) > lineCount) {
            last = lineCount;
        }
        for (int i = first; i < last; i++) {
            drawMessageLine(graphics, messageLines[i], y, lineColors[i], lineCentered[i]);
            y += lineHeight;
        }
        int arrowFrame = renderer.getArrowFrame();
        int halfHeight = frameHeight(arrowFrame) >> 1;
        int bounce = sineTable[animTime >> 4 & 0xff] * halfHeight >> 9;
        if (messagePage > 0) {
            renderer.drawFlippedArrow(graphics, top - 0 - 8 + bounce - (frameHeight(arrowFrame) >> 1));
        }
        if ((messagePage + 1) * linesPerPage < lineCount) {
            renderer.drawRegion(graphics, arrowFrame, 176 - frameWidth(arrowFrame) >> 1,
                    top + messageHeight + 2 - bounce - (frameHeight(arrowFrame) >> 1) + 8);
            return;
        }
        int continueFrame = renderer.getContinueFrame();
        renderer.drawRegion(graphics, continueFrame, 176 - frameWidth(continueFrame) >> 1,
                top + messageHeight + 0 - (frameHeight(continueFrame) >> 1) + 8);
    }

    private void drawMessageLine(Graphics graphics, String text, int y, int color, boolean centered) {
        int x;
        if (centered) {
            x = 176 - graphics.getFont().stringWidth(text) >> 1;
        } else {
            x = 13;
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Banks the combo into the score, records it for display and for the best combo length, then
     * resets it. With no combo points, only the meter is cleared.
     */
    private void finishCombo() {
        comboMeter = 0;
        if (comboPoints > 0) {
            comboResult = comboScore();
            lastComboLength = comboLength;
            comboDisplayTimer = 1000;
            if (comboResult >> 8 >= 2500) {
                SoundManager.stopTrack();
            }
            score += comboResult;
            if (comboLength > bestCombo) {
                bestCombo = comboLength;
            }
            comboPoints = 0;
            resetCombo();
        }
    }

    public String getStatusText() {
        return "";
    }

    public void update() {}

    public boolean isLocked() {
        return false;
    }

    /**
     * Flakes fall frameDelta × 352 >> 6 in 1/256 px, about 1 px per 50 ms frame. They sway ±8 px
     * on phases 45 apart and wrap back to the top after row 208.
     */
    public void drawSnow(Graphics graphics) {
        int sway = 8;
        graphics.setColor(16119285);
        int fall = frameDelta * 352 >> 6;
        int phase = gameTime >> 2;
        for (int i = 0; i < 14; i++) {
            snowY[i] += fall;
            int x = snowX[i] + (sineTable[phase & 0xff] * sway >> 8);
            int y;
            if ((y = snowY[i] >> 8) > 208) {
                snowY[i] = snowY[i] - 53248;
            }
            graphics.fillRect(x, y, 4, 4);
            phase += 45;
        }
    }

    /**
     * True when goals 0 to count - 1 are all met.
     */
    public boolean goalsComplete(int count) {
        int met = 0;
        for (int i = 0; i < count; i++) {
            if (goalsMet[i]) {
                met++;
            }
        }
        if (met == count) {
            return true;
        }
        return false;
    }

    public void addScoreGoal(int points, boolean met) {
        int color = 16777215;
        String mark = "-";
        if (met) {
            color = 13158600;
            mark = "+";
        }
        addMessage(new StringBuffer().append(mark).append(GameMIDlet.getMenuString(14)).append(" ").append(points).append(" ")
                .append(GameMIDlet.getMenuString(88)).toString(), color, false);
    }

    public void addGoalList(int firstText, int count) {
        for (int i = 0; i < count; i++) {
            int color = 16777215;
            String mark = "-";
            if (goalsMet[i]) {
                color = 13158600;
                mark = "+";
            }
            addMessage(new StringBuffer().append(mark).append(GameMIDlet.getMenuString(firstText + i)).toString(), color, false);
        }
    }

    public void addMissingGoals(int firstText, int count, int points, boolean scoreMet) {
        for (int i = 0; i < count; i++) {
            if (!goalsMet[i]) {
                addMessage(new StringBuffer().append("-").append(GameMIDlet.getMenuString(firstText + i)).toString(), 16777215, false);
            }
        }
        if (!scoreMet) {
            addMessage(new StringBuffer().append("-").append(GameMIDlet.getMenuString(14)).append(" ").append(points).append(" ")
                    .append(GameMIDlet.getMenuString(88)).toString(), 16777215, false);
        }
    }

    public void startBurst(int burstX, int burstY) {
        this.burstX = burstX;
        this.burstY = burstY;
        burstTimer = 1;
    }

    /**
     * Sets the current level's goals from run flags. Score goals compare in 1/256 units, so 512000
     * is 2000 points, matching the goal text. Level 5's no-crash goal is the only one that can be
     * withdrawn.
     */
    private void checkGoals() {
        if (gameMode == 2) {
            if (level == 1) {
                int trickTypes = 0;
                for (int i = 0; i < 5; i++) {
                    if (trickCounts[i] > 0) {
                        trickTypes++;
                    }
                }
                if (trickCount >= 10) {
                    goalsMet[0] = true;
                }
                if (trickTypes >= 3) {
                    goalsMet[1] = true;
                }
                if (grindDone) {
                    goalsMet[2] = true;
                }
                if (boostPadHit) {
                    goalsMet[3] = true;
                }
                if (score > 512000) {
                    goalsMet[4] = true;
                }
            } else if (level == 2) {
                if (grabGoalState == 3) {
                    goalsMet[0] = true;
                }
                if (boxReached) {
                    goalsMet[1] = true;
                }
                if (starCount != 0) {
                    goalsMet[2] = true;
                }
                if (score > 1024000) {
                    goalsMet[3] = true;
                }
            } else if (level == 3) {
                if (bestCombo >= 3) {
                    goalsMet[0] = true;
                }
                if (starCount >= 2) {
                    goalsMet[1] = true;
                }
                if (railSwitched) {
                    goalsMet[2] = true;
                }
                if (score > 1280000) {
                    goalsMet[3] = true;
                }
            } else if (level == 4) {
                if (bestCombo >= 8) {
                    goalsMet[0] = true;
                }
                if (starCount >= 3) {
                    goalsMet[1] = true;
                }
                if (railToBoxDone) {
                    goalsMet[2] = true;
                }
                if (score > 1536000) {
                    goalsMet[3] = true;
                }
            } else if (level == 5) {
                if (bestCombo >= 10) {
                    goalsMet[0] = true;
                }
                if (!crashed) {
                    goalsMet[1] = true;
                } else {
                    goalsMet[1] = false;
                    if (goalsAnnounced[1]) {
                        goalLostTimer = 0;
                        goalsAnnounced[1] = false;
                    }
                }
                if (score > 2048000) {
                    goalsMet[2] = true;
                }
            } else if (level == 6) {
                if (longFlipState == 2) {
                    goalsMet[0] = true;
                }
                if (bestCombo >= 12) {
                    goalsMet[1] = true;
                }
                if (score > 2304000) {
                    goalsMet[2] = true;
                }
            } else if (level == 7) {
                if (flipSpinState == 3) {
                    goalsMet[0] = true;
                }
                if (boxToRailDone) {
                    goalsMet[1] = true;
                }
                if (score > 2560000) {
                    goalsMet[2] = true;
                }
            } else if (level == 8) {
                if (spinGrabState == 3) {
                    goalsMet[0] = true;
                }
                if (railSwitched) {
                    goalsMet[1] = true;
                }
                if (score > 3072000) {
                    goalsMet[2] = true;
                }
            } else if (level == 9) {
                if (grabStreakDone) {
                    goalsMet[0] = true;
                }
                if (railFlipDone) {
                    goalsMet[1] = true;
                }
                if (score > 3328000) {
                    goalsMet[2] = true;
                }
            } else if (level == 10) {
                if (boxSpinDone) {
                    goalsMet[0] = true;
                }
                if (bestCombo >= 15) {
                    goalsMet[1] = true;
                }
                if (score > 3840000) {
                    goalsMet[2] = true;
                }
            }
        }
    }

    /**
     * The combo is worth points times links once there are at least two links; 3000 points over 3
     * links gives 9000.
     */
    private int comboScore() {
        if (comboLength < 2) {
            return comboPoints;
        }
        return comboPoints * comboLength;
    }

    /**
     * Makes this run's checkpoint times the record.
     */
    private void saveSplits(int bestTime) {
        for (int i = 0; i < 8; i++) {
            bestSplits[i] = currentSplits[i];
        }
        this.bestTime = bestTime;
    }

    private void clearKeys() {
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        trickRunning = false;
    }

    /**
     * Snaps trackPosition to the middle of its row, then looks two rows ahead for a lane whose 3 ×
     * 5 neighbourhood has no box. It scans lanes 3 to 10 when pipeAngle is positive, otherwise 11
     * down to 4. It returns 15 - lane (lane 3 gives 12), or 0 when every lane is blocked.
     */
    private synchronized int findRespawnLane(int offset) {
        trackPosition = (trackPosition >> 16) / 48 * 48 + 24 << 16;
        int row = (trackPosition >> 16) / 48;
        row += 2;
        int rowTile = row * 15;
        int from;
        int to;
        int step;
        if (pipeAngle > 0) {
            from = 3;
            to = 11;
            step = 1;
        } else {
            from = 11;
            to = 3;
            step = -1;
        }
        // first lane without boxes in the surrounding rows
        for (int lane = from; lane != to; lane += step) {
            int blocked = 0;
            for (int dz = -1; dz <= 1; dz++) {
                for (int column = lane - 2; column <= lane + 2; column++) {
                    if (trackTiles[dz * 15 + column + rowTile] == 3) {
                        blocked++;
                    }
                }
            }
            if (blocked == 0) {
                return 15 - lane;
            }
        }
        return 0;
    }

    /**
     * Result text for a multiplayer round: base points, trick-variety bonus and the round total.
     */
    private void showMultiplayerResult(Graphics graphics) {
        beginMessage(graphics, 150, 84);
        int points = score >> 8;
        addMessage(GameMIDlet.getMenuString(15), 16777215, false);
        addMessage(new StringBuffer().append("").append(points).append(GameMIDlet.getMenuString(28)).append("\n").toString(), 16777215,
                false);
        addMessage(GameMIDlet.getMenuString(16), 16777215, false);
        addMessage(new StringBuffer().append("+").append((points * trickBonusFactor >> 8) - points).append(GameMIDlet.getMenuString(28))
                .append("\n").toString(), 16777215, false);
        addMessage(GameMIDlet.getMenuString(18), 16777215, false);
        addMessage(new StringBuffer().append("").append(roundScores[roundIndex]).append(GameMIDlet.getMenuString(28)).toString(),
                16777215, false);
    }

    /**
     * Reports the course time and its difference to the record. A record also becomes the new best
     * time, with its checkpoints.
     */
    private void showSpeedResult(Graphics graphics) {
        beginMessage(graphics, 150, 84);
        addMessage(GameMIDlet.getMenuString(48), 16777215, false);
        addMessage(formatTime(finishTime - 4000), 16777215, false);
        addMessage(GameMIDlet.getMenuString(49), 16777215, false);
        if (newRecord) {
            addMessage(new StringBuffer().append("- ").append(formatTime(bestTime - (finishTime - 4000))).toString(), 6618930,
                    false);
            saveSplits(finishTime - 4000);
            return;
        }
        addMessage(new StringBuffer().append("+ ").append(formatTime(finishTime - 4000 - bestTime)).toString(), 16711680, false);
    }

    /**
     * Reports the pickup count and its difference to the best. A record, or the first result when
     * the best is 0, becomes the new best.
     */
    private void showFlagResult(Graphics graphics) {
        beginMessage(graphics, 150, 84);
        addMessage(GameMIDlet.getMenuString(50), 16777215, false);
        addMessage(new StringBuffer().append("").append(flagsCollected).toString(), 16777215, false);
        addMessage(GameMIDlet.getMenuString(49), 16777215, false);
        if (newRecord) {
            addMessage(new StringBuffer().append("+ ").append(flagsCollected - bestFlags).append(" ")
                    .append(GameMIDlet.getMenuString(36)).toString(), 6618930, false);
            bestFlags = flagsCollected;
        } else {
            addMessage(new StringBuffer().append("- ").append(bestFlags - flagsCollected).append(" ")
                    .append(GameMIDlet.getMenuString(36)).toString(), 16711680, false);
        }
        if (bestFlags == 0) {
            bestFlags = flagsCollected;
        }
    }
}
