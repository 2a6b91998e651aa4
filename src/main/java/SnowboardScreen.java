/*
 * Runs a half-pipe snowboarding game on a 128 × 112 view. Menu lists pick one of five modes, and
 * update performs one menu or loading step per call; during play update only hands the elapsed
 * time to render. render both advances the ride (speed, position across the pipe, jumps, tricks,
 * pickups, crashes, finish) and paints the scene back to front, while the key handlers set
 * held-key flags and start or end tricks. Every one of these entry points is synchronized and all
 * of them share the same fields. Callers outside the class reach that private state through the
 * static accessors at the end, and the records and an unfinished mode-5 round are kept in a record
 * store.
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
 * All play state lives in fields shared by update, render and the key handlers. Because each of
 * these is synchronized on the screen, a key event never lands in the middle of a frame's
 * simulation or drawing.
 */
public class SnowboardScreen extends GameRenderer
{
    /**
     * Set once a level finishes loading, and cleared again by resetRun together with the images.
     * The image loads in loadLevelAssets and advanceLoad are skipped while it is still set.
     */
    private boolean assetsLoaded;
    private Image coachImage;
    private HudRenderer hud;
    /**
     * Milliseconds of simulated play; render advances it only while no text overlay holds the
     * keys.
     */
    private int playTime;
    /**
     * -1 when idle. A box transfer sets it to 0, and from then on it is driven through
     * addBoxBonusTimer and setBoxBonusTimer.
     */
    private int boxBonusTimer;
    /**
     * Rail-to-rail transfers since the last floor or box landing. The first pays 102400 points
     * (400 shown) and later ones pay 307200 (1200 shown).
     */
    private int railCount;
    /**
     * Starts at -1 and is set to 0 when tapCount reaches 4 within one airtime.
     */
    private int tapBonusTimer;
    /**
     * Counts trick key releases after a hold of at least 250 ms in the current airtime, up to 4.
     * Every floor landing, rail grind or box landing clears it.
     */
    private int tapCount;
    /**
     * -1 until the first overlay. beginText sets it to 0 and addTextTimer advances it; keys wait
     * for 3000 ms while overlayActive is set.
     */
    private int textTimer;
    /**
     * Variety bonus in 1/256 units, from 256 (no bonus) to 320. It is chosen at the finish from
     * the two least used trick kinds.
     */
    public int scoreMultiplier;
    private int railBonusTimer;
    /**
     * Set when a flip (type 4) is released after flipStage reached 3 and no crash is running. It
     * meets level 10's first goal.
     */
    private boolean bonusReady;
    /**
     * Set by the fifth grab release of 250 ms or more within one airtime. It meets level 9's first
     * goal.
     */
    private boolean maxPumped;
    /**
     * Checkpoint times of the best run in ms. computeRecordDelta compares runTime against them,
     * and they are saved and loaded with the records.
     */
    private int[] recordTimes;
    /**
     * This run's checkpoint times. commitBestTime copies them into recordTimes when the finish
     * beats bestTime.
     */
    private int[] runCheckpoints;
    /**
     * -1 when idle. resetTrickState clears it, and otherwise it changes only through the
     * accessors.
     */
    private int bonusPopupTimer;
    private int bigComboPopupTimer;
    /**
     * Set when a spin (type 5) is released while spinStage is 3 and no crash is running. It meets
     * level 9's second goal.
     */
    private boolean spinBonusReady;
    /**
     * Progress of the flip-then-grab challenge: 1 once a flip passes 645 degrees, 2 when the next
     * combo trick is the grab of type 3, and 3 when that grab is released. Reaching 3 meets level
     * 8's first goal.
     */
    private int flipGrabStage;
    /**
     * Set when a rail grind begins while flipStage is 2, meaning the rider launched after landing
     * on a box. It meets level 7's second goal.
     */
    private boolean boxToRailDone;
    /**
     * Progress of the spin-then-flip challenge: 1 once a spin passes 360 degrees, 2 once a flip
     * follows, and 3 when that flip is released. Reaching 3 meets level 7's first goal.
     */
    private int flipSpinStage;
    /**
     * Both of these start true in resetRun; apart from that, only the accessors read or change
     * them.
     */
    private boolean firstRun;
    private boolean hintPending;
    private int airborneCount;
    private int pumpCount;
    /**
     * The SpriteDrawer passed to initScreen. It holds the frame data and draws every sprite, so
     * clearImages also releases its frame data and backgrounds.
     */
    private SpriteDrawer spriteSet;
    /**
     * Set when Back is chosen on the main mode list; isFinished reports it.
     */
    private boolean finished = false;
    /**
     * Set by resetRun and reported by isRunning; setRunning can clear it.
     */
    private boolean running;
    private boolean paused;
    /**
     * Slot 0 is the mode list and slot 1 is the list that opens from the fifth mode entry.
     * updateMenuFlow builds them step by step and releaseMenus drops them.
     */
    private List[] menuLists;
    /**
     * Static, so every list built in updateMenuFlow carries this one Back command and
     * commandAction can match it by identity.
     */
    public static Command listBackCommand;
    /**
     * True until the first grind frame after a floor or box landing picks the side toward which
     * grindOffset drifts.
     */
    private boolean grindDirPending;
    /**
     * In mode 2 this runs from 0 to 2000 ms after a goal is newly met; otherwise it is -1.
     */
    private int trickTimer;
    /**
     * In mode 2 this runs from 0 to 2000 ms after level 5's no-crash goal is lost; otherwise it is
     * -1.
     */
    private int bonusTimer;
    /**
     * Becomes 1 once a held trick has been airborne past the 250 ms windup, and is 0 otherwise. A
     * key release adds it to trickKindCounts, so short taps count nothing.
     */
    private int trickStep;
    /**
     * Screen position, age in ms (-1 when idle, starting at 1) and sprite frame of the burst drawn
     * after a pickup.
     */
    private int sparkX;
    private int sparkY;
    private int sparkTimer;
    private int sparkFrame;
    /**
     * Next slot of runCheckpoints and recordTimes, advanced by computeRecordDelta.
     */
    private int checkpointIndex;
    /**
     * -1 when idle and 0 right after a checkpoint; after that it is advanced through the
     * accessors.
     */
    private int checkpointTimer;
    private int checkpointDelta;
    /**
     * Stays -1 while riding, which also keeps the snow trail drawn. The finish block sets it to 0,
     * 1 or 2.
     */
    private int finishResult;
    private final int tableSize;
    private final int perspectiveScale;
    private boolean musicStarted;
    /**
     * Goal flags of the current trick level. The score goal sits in the slot right after the
     * level's other goals, which is where allFlagsSet and addMissingLines look for it.
     */
    private boolean[] unlockedAchievements;
    /**
     * Marks goals whose popup and sound have already played, so each plays only once; render
     * compares these flags with unlockedAchievements.
     */
    private boolean[] achievementShown;
    /**
     * Cleared at the top of every render and set only by beginText. It is therefore true only when
     * the last frame began a text overlay.
     */
    private boolean overlayActive;
    /**
     * Set at the finish when the run beats the stored best of its mode.
     */
    private boolean newRecord;
    private int trickBonusTimer;
    private int trickBonusCount;
    /**
     * Milliseconds a grab (types 1-3) has been held past the windup. A release at 1000 ms or more
     * plays the grab sound.
     */
    private int grabTime;
    /**
     * Progress of the spin lesson and challenge: 1 when a grind begins, 2 on launch, 3 once a spin
     * passes 260 degrees in mode 2 (or at tutorial step 9), and 4 on release in the tutorial. A
     * floor landing resets every value below 4, and a box landing sets it to 0.
     */
    private int spinStage;
    /**
     * Progress of the flip lesson and challenge: 1 on a box landing, 2 on launch, 3 once a flip
     * passes 300 degrees in mode 2 (or at tutorial step 7), and 4 on release in the tutorial. A
     * floor landing resets every value below 4, and a rail grind sets it to 0.
     */
    private int flipStage;
    /**
     * Milliseconds spent grinding in the current airtime; floor landings reset it.
     */
    private int grindTime;
    /**
     * 0 at first, 1 once a grab is held at tutorial step 1, and 2 when that grab is released.
     * scoreAccum restarts at that release.
     */
    private int tutorialGrabState;
    /**
     * Advanced by nextTutorialStep. render holds the rider back at fixed rows until certain steps
     * are reached.
     */
    private int tutorialStep;
    /**
     * Reset by each tutorial state change and by nextTutorialStep; in between it grows through
     * addScoreAccum.
     */
    private int scoreAccum;
    private boolean respawned;
    public final int fixedOne;
    public final int fixedTwo;
    /**
     * Milliseconds of play since resetRun, frozen while textReady is set. It is the clock for
     * boosts, the finish and checkpoints.
     */
    private int runTime;
    /**
     * Free-running clock from update. It animates the text arrows even while play is frozen.
     */
    private int tickTime;
    /**
     * -1 when the crash happened at 120 or more heading steps on the negative side, otherwise 1.
     * It picks the crash sprite.
     */
    private int crashSide;
    /**
     * 0 at first, 1 once a spin or flip passes 180 degrees at tutorial step 3, and 2 when it is
     * released.
     */
    private int tutorialRotationState;
    /**
     * Set to 0 on touching down (and by a crash), counts up to 1500 ms, then returns to -1.
     */
    private int landingTimer;
    /**
     * Most flags collected in mode 4; 90 until a save replaces it.
     */
    private int bestFlagCount;
    /**
     * Best mode-3 time in ms, measured from the end of the 4000 ms start countdown.
     */
    private int bestTime;
    private boolean resultShown;
    /**
     * Set by any crash. It makes level 5's no-crash goal fail.
     */
    private boolean crashedThisRun;
    private boolean railTransfer;
    private boolean boxTransfer;
    /**
     * Slot of recordScores that receives the current result. Choosing a mode from the list sets it
     * to 0, and nextRecordCount advances it.
     */
    private int recordCount;
    private boolean boxLanded;
    private int starsCollected;
    private int spinGrabStage;
    /**
     * 1 once a spin passes 800 degrees, and 2 when that spin is released. Reaching 2 meets level
     * 6's first goal.
     */
    private int longFlipStage;
    private boolean menuRedraw;
    private int flagsCollected;
    /**
     * Step counter shared by the menu setup (gameState 8) and level loading (gameState 2). update
     * performs one step per call, and the loading bar shows up to four steps.
     */
    private int introStage;
    /**
     * Page of the text overlay being shown, each page holding linesPerPage lines.
     */
    private int textPage;
    /**
     * 0 until a finish. At the finish it becomes 256 plus the level's bonus in 1/256 units.
     */
    private int goalMultiplier;
    /**
     * Trick level from 1 to 11. It is saved with the records and advanced through nextLevelId.
     */
    private int levelId;
    /**
     * runTime at the moment the finish row is reached. The end text appears 4000 ms later.
     */
    private int finishTime;
    /**
     * Final score per round slot. In mode 2 only slot 0 is used, and it also receives the goal
     * bonus.
     */
    private int[] recordScores;
    /**
     * laneX of the last rail ground on, or the sentinel 1073741824 after a floor or box landing. A
     * different lane means a rail transfer, and the sentinel makes a trick begun afterwards cost
     * speed.
     */
    private int lastLandingX;
    /**
     * Registered tricks per kind: slots 0-2 for grabs 1-3, slot 3 for spins (type 5) and slot 4
     * for flips (type 4). The finish sorts this array in place, after which the slots no longer
     * match kinds.
     */
    private int[] trickKindCounts;
    /**
     * Fourteen flakes: x in pixels and y in 1/256 pixel.
     */
    private int[] snowX;
    private int[] snowY;
    /**
     * Level 1 goals: taking a boost marker, and grinding a rail.
     */
    private boolean boostMarkerTaken;
    private boolean grindDone;
    /**
     * Highest comboCount banked by commitRun this run. Levels 3, 4, 5, 6 and 10 need 3, 8, 10, 12
     * and 15.
     */
    private int bestCombo;
    /**
     * Tricks held past the windup this run, each counted once per key press through
     * newTrickPending. Ten tricks meet level 1's first goal.
     */
    private int trickTotal;
    /**
     * True between tricks, so that the first scoring frame of a held trick counts it exactly once.
     */
    private boolean newTrickPending;
    /**
     * Cleared when the end text is built 4000 ms after the finish, so that text is built only
     * once.
     */
    private boolean endingPending;
    private boolean endingShown;
    /**
     * Set once the finish row is reached. It makes the result calculation run once and the rider
     * slow down.
     */
    private boolean stageComplete;
    /**
     * True while a text overlay owns the keys. update then passes a frameDelta of 0 and render
     * skips the simulation.
     */
    private boolean textReady;
    private Image[] menuIcons;
    private Image backgroundImage;
    /**
     * Ten scenery sprites placed once in initScreen. Their depth repeats every 256 units of
     * distance.
     */
    private int[] treeX;
    private int[] treeY;
    private int[] treeZ;
    /**
     * Set by a launch from the pipe floor and cleared by wall, rail or box contact. Tricks in such
     * a jump don't build the combo.
     */
    private boolean jumpedFromGround;
    /**
     * Pipe floor height under the rider this frame: 0 at the wall tops and about -3072 in the
     * middle. It places the airborne shadow.
     */
    private int groundLimit;
    /**
     * Sideways position of the rider, slopeCos of the heading times 40, so roughly -10240 to
     * 10240. Every collision compares it with the lane x values.
     */
    private int tilt;
    /**
     * Vertical position, where larger is higher. About -3072 is the middle of the floor, and rails
     * and boxes sit at -3072 plus 128 per height step.
     */
    private int height;
    /**
     * Rider's screen position, projected at depth -90.
     */
    private int cameraX;
    private int cameraY;
    /**
     * height before this frame's movement. A rail or box catches the rider only when the fall
     * crossed its top between prevHeight and height.
     */
    private int prevHeight;
    /**
     * Working copy of tilt during render. Rail contact snaps it to the lane and grinding shifts
     * it, and then it is written back into tilt.
     */
    private int lastTilt;
    /**
     * tilt as it stood at the start of the last simulated frame without a running crash.
     */
    private int lastTiltSnapshot;
    /**
     * Distance down the track in 16.16 units; distance >> 16 divided by 48 gives the track row.
     * resetRun starts it at -1.
     */
    private int distance;
    /**
     * Forward speed in distance units per ms. The simulation raises it to at least 1000 each
     * frame; the normal cap is 5000, and 7000 while boosted.
     */
    private int speed;
    /**
     * Position across the pipe in 1/131072 steps (heading >> 17 is the step), clamped to ±256
     * steps. 0 is the middle of the floor and ±256 are the wall tops.
     */
    private int heading;
    /**
     * Change of heading per frame. Steering adds speed × ms to it, friction removes 512 per ms
     * (twice that in the air), and it is capped at ±24 steps.
     */
    private int angularVelocity;
    /**
     * True while a launch is still lifting the rider; the lift lasts rampDuration ms.
     */
    private boolean inRamp;
    private boolean rampStarted;
    private int rampTimer;
    /**
     * 800 ms for a jump from the launch key, and speed / 8 + 500 for a bounce off a wall top.
     */
    private int rampDuration;
    /**
     * -1 while riding, otherwise the ms since the crash. The rider respawns once it passes 3000.
     */
    private int crashTimer;
    /**
     * 0 for landing or meeting a rail with a trick key held, 1 for hitting the side of a box; it
     * picks the crash sprites.
     */
    private int crashType;
    /**
     * Set when the rider is thrown out over a wall top. It clears only once the rider is back on
     * the floor within 200 steps of the middle.
     */
    private boolean bounced;
    /**
     * Filled by loadTrack: 256 rows of 15 lanes, indexed row × 15 + lane. The piece type is 0 for
     * none, 1 for a rail, 2 for a boost marker, 3 for a box and 7 for a taken marker. The item
     * code is 32 plus the height for a star and 64 plus the height for a flag, and the last array
     * holds the height step.
     */
    private byte[] trackTiles;
    private byte[] trackItems;
    private byte[] trackHeights;
    private final int horizonOffset;
    /**
     * Banked score at 256 per shown point (points >> 8 is the shown value).
     */
    private int points;
    /**
     * Score of the current trick chain. commitRun banks it, and a crash loses it.
     */
    private int trickScore;
    private int streakTime;
    private int lastRunScore;
    /**
     * True while a trick key is held; pressTime advances only while it is set.
     */
    private boolean jumpQueued;
    /**
     * Held states of left, right and down. Key presses set them, and releases and resetInput clear
     * them.
     */
    private boolean pressedLeft;
    private boolean pressedRight;
    private boolean pressedDown;
    /**
     * Milliseconds to simulate in the next render; 0 while a text overlay is up.
     */
    private int frameDelta;
    /**
     * Raw ms of the last update, kept even while play is frozen.
     */
    private int lastFrameDelta;
    /**
     * Combo meter: it gains 10000 per new grab, 16384 per new spin or flip or wall bounce into an
     * empty combo, and is set to 65536 on a rail transfer. commitRun and resetTrickState zero it.
     */
    private int comboPoints;
    private boolean onGround;
    /**
     * 256 entries per full turn, with values from -256 to 256.
     */
    private int[] cosTable;
    private int[] sinTable;
    /**
     * 512 entries over half a turn, indexed by the heading step plus 256.
     */
    private int[] slopeCos;
    private int[] slopeSin;
    private int[] slopeForce;
    /**
     * Working cap inside render. It is left at 5000 after every simulated frame, which is what
     * getSpeedCap reports.
     */
    private int speedCap;
    /**
     * runTime at which the boost ends. It is kept at least equal to runTime, so each pickup
     * extends the boost from now or from the current end.
     */
    private int boostEndTime;
    /**
     * Both of these are cleared in the middle of render and set again by that frame's rail or box
     * scan.
     */
    private boolean onBox;
    private boolean grinding;
    /**
     * -1 when no trick key is held, otherwise the ms since the trick began. The first 250 ms is a
     * windup in which nothing scores.
     */
    private int pressTime;
    private int lastPressTime;
    /**
     * +1 or -1, taken from the heading after a wall bounce and from the turning direction
     * otherwise. It picks the windup sprite.
     */
    private int trickDirection;
    private int spinDirection;
    /**
     * The held trick: 0 for none, 1-3 for grabs from keys 1-3, 4 for a flip from key 7 and 5 for a
     * spin from key 9.
     */
    private int pendingTrickType;
    private int prevTrickType;
    /**
     * Trick type seen on the last scoring frame. A held trick builds the combo only if it differs
     * from this.
     */
    private int lastTrickType;
    /**
     * Number of distinct successive tricks in the chain. Once it reaches 2, getRunScore multiplies
     * trickScore by it.
     */
    private int comboCount;
    private int lastComboCount;
    /**
     * Set to 1000 when a trick of 250 ms or more ends and to 0 when a trick begins; subInputDelay
     * lowers it.
     */
    private int inputDelay;
    private Image spriteImage;
    private short[] spriteData;
    /**
     * World 1 to 4. It picks the colour set in advanceLoad and the background image file.
     */
    private int worldType;
    private int snowColor;
    private int groundColor;
    private int edgeColor;
    private int trailColor;
    /**
     * Sky channels stored pre-shifted: red in bits 16-23, green in bits 8-15 and blue in bits
     * 16-23, each keeping fraction bits below, so the quarter steps in render add up without
     * rounding.
     */
    private int skyTopRed;
    private int skyTopGreen;
    private int skyTopBlue;
    private int skyBottomRed;
    private int skyBottomGreen;
    private int skyBottomBlue;
    private final int one;
    private final int minusOne;
    /**
     * The eye sits at half the rider's sideways position and at height minus height / 32.
     */
    private int halfTilt;
    private int heightBand;
    /**
     * Screen shift taken from the rider's position: tilt / 512 sideways and height × 224 / 400 /
     * 256 vertically. It is added after each piece is projected.
     */
    private int camShiftX;
    private int camShiftY;
    /**
     * Six-point history per board edge: slots 0-5 for one edge and 6-11 for the other, each slot
     * with a fixed depth.
     */
    private int[] trailVisible;
    private int[] trailX;
    private int[] trailY;
    private int[] trailZ;
    private int[] trailScreenX;
    private int[] trailScreenY;
    /**
     * 8 while the menu is being set up or the second list is shown, 3 while the main list is
     * shown, 2 while loading a level, and 1 during play.
     */
    private int gameState;
    /**
     * Set from the main list: entry 0 gives 1 (tutorialpipe.txt), entry 1 gives 2, entry 2 gives 3
     * (speedpipe.txt) and entry 3 gives 4 (flagpipe.txt). The second list gives 5. Modes 2 and 5
     * both ride trickpipe.txt.
     */
    private int gameMode;
    /**
     * The number printed at the start of the chosen entry of the second list, from 2 to 5.
     */
    private int selectedLevel;
    private int startTimer;
    /**
     * Balance on a rail, within ±65536. It drifts away from 0 by 30 per ms, left and right push it
     * by 60 per ms, and once pinned at ±65536 the rail no longer holds the rider.
     */
    private int grindOffset;
    public int lastGameAction;
    public int lastKeyCode;
    private Font font;
    private int fontHeight;
    /**
     * Up to 200 wrapped lines, each with its colour and centring, filled by addText and wrapText.
     */
    private int[] lineColor;
    private String[] lines;
    /**
     * Pixel width used for wrapping, 25 less than the width passed to beginText.
     */
    private int wrapWidth;
    private int viewHeight;
    private int lineCount;
    private int scrollOffset;
    /**
     * viewHeight / fontHeight, rounded down.
     */
    private int linesPerPage;
    private boolean textAdded;
    private int pageCount;
    private boolean[] lineCentered;

    /**
     * Sets only fixed constants. Arrays, images and tables wait for initScreen, which receives the
     * SpriteDrawer.
     */
    public SnowboardScreen()
    {
        // Tables have 256 entries. perspectiveScale and horizonOffset match the 224 and -90 used
        // directly in render's projection.
        tableSize = 256;
        perspectiveScale = 224;
        fixedOne = 65536;
        fixedTwo = 131072;
        horizonOffset = -90;
        // 1280 only until the first simulated frame, which rewrites it.
        speedCap = 1280;
        one = 1;
        minusOne = -1;
        lineCount = 0;
        scrollOffset = 0;
        textAdded = false;
        pageCount = 0;
    }

    /**
     * Must run before anything else: it allocates every array, loads the icons, builds the
     * trigonometry and slope tables, places the scenery and sets default records. It then overlays
     * those defaults from the record store. loadRecords comes after the arrays and spriteSet exist
     * because a stored mode-5 round calls resetRun, which uses both.
     */
    public void initScreen(Object param) throws IOException
    {
        super.initScreen(param);
        spriteSet = (SpriteDrawer) param;
        hud = new HudRenderer(this);
        assetsLoaded = false;

        menuLists = new List[2];
        // Menu string 13 labels the shared Back command.
        listBackCommand = new Command(GameMIDlet.getMenuString(13), Command.BACK, 2);

        // recordTimes and runCheckpoints hold 8 times each. The 5-entry arrays are indexed by goal,
        // or by trick kind for trickKindCounts. Text is capped at 200 lines.
        recordTimes = new int[8];
        runCheckpoints = new int[8];
        unlockedAchievements = new boolean[5];
        achievementShown = new boolean[5];
        recordScores = new int[5];
        trickKindCounts = new int[5];
        cosTable = new int[256];
        sinTable = new int[256];
        trailVisible = new int[6];
        trailX = new int[12];
        trailY = new int[12];
        trailZ = new int[12];
        trailScreenX = new int[12];
        trailScreenY = new int[12];
        slopeCos = new int[512];
        slopeSin = new int[512];
        slopeForce = new int[512];
        treeZ = new int[10];
        treeX = new int[10];
        treeY = new int[10];
        snowX = new int[14];
        snowY = new int[14];
        lineCentered = new boolean[200];
        menuIcons = new Image[5];
        menuIcons[0] = Image.createImage("/icontraining.png");
        menuIcons[1] = Image.createImage("/icontrick.png");
        menuIcons[2] = Image.createImage("/iconspeed.png");
        menuIcons[3] = Image.createImage("/iconflag.png");
        menuIcons[4] = Image.createImage("/iconmulti.png");
        lineColor = new int[200];
        lines = new String[200];

        // Incremental rotation builds the 256 entry sine/cosine tables
        int sinValue = 0;
        int cosValue = 65536;
        // 1608 is 65536 × 2π / 256 (about 1608.5), so 256 steps make one full turn. The sine
        // update uses the freshly updated cosine, which keeps the pair on a closed circle instead
        // of a widening spiral.
        int step = 1608;
        for (int i = 0; i < 256; i++)
        {
            // Values keep 16 fraction bits while stepping and are stored >> 8, so the tables run
            // from -256 to 256.
            cosTable[i] = cosValue >> 8;
            sinTable[i] = sinValue >> 8;
            cosValue -= sinValue * step >> 16;
            sinValue += cosValue * step >> 16;
        }

        // Finer 512 entry tables for the slope under the board
        int slopeSinValue = 0;
        int slopeCosValue = 65536;
        // 402 is a quarter of 1608, so the 512 entries cover half a turn. slopeSin rises from 0 to
        // about 256 at index 256 and falls back, while slopeCos runs from 256 down to about -256.
        int slopeStep = 402;
        for (int i = 0; i < 512; i++)
        {
            slopeCos[i] = slopeCosValue >> 8;
            slopeSin[i] = slopeSinValue >> 8;
            // (256 - sine) × 25 is 6400 at the ends (the wall tops) and near 0 at index 256 (the
            // floor middle), so the pull back toward the middle grows as the rider climbs the
            // wall.
            slopeForce[i] = (256 - (slopeSinValue >> 8)) * 25;
            slopeCosValue -= slopeSinValue * slopeStep >> 16;
            slopeSinValue += slopeCosValue * slopeStep >> 16;
        }

        // Mirroring the first half onto the second makes slopeSin and slopeForce exactly symmetric
        // about index 256, so both walls behave alike despite rounding in the rotation.
        for (int i = 0; i < 256; i++)
        {
            slopeSin[511 - i] = slopeSin[i];
            slopeForce[511 - i] = slopeForce[i];
        }

        for (int i = 0; i < 5; i++)
        {
            // Trees 0-4 use angles 128 minus (18i mod 30), from 104 to 128, where the cosine is
            // near -256, so they stand near x = +5300 to +6400. Trees 5-9 use 23i mod 30, near 0,
            // so they stand on the other side. Both sets are 51 units apart in depth, from 256
            // down to 52.
            int angle = 128 - wrapMod(i * 18, 30);
            treeX[i] = -cosTable[angle] * 25;
            treeY[i] = -sinTable[angle] * 12 - 1792;
            treeZ[i] = 256 - 51 * i;

            int otherAngle = wrapMod(i * 23, 30);
            treeX[i + 5] = -cosTable[otherAngle] * 25;
            treeY[i + 5] = -sinTable[otherAngle] * 12 - 1792;
            treeZ[i + 5] = 256 - 51 * i;
        }

        for (int i = 0; i < 14; i++)
        {
            // The index reads as (i × 35 + i) & 0xff, that is 36i masked to the table. x = cos ×
            // 64 / 256 + 64 keeps the flakes within 0 to 128. The y values start 8 pixels apart
            // (2048 in 1/256 pixel), so the 14 flakes span 112 rows.
            int wave = cosTable[i * 35 + i & 0xff];
            snowX[i] = (wave * 128 >> 1 >> 8) + 64;
            snowY[i] = 2048 * i;
        }

        // Defaults for when no save exists: level 1, 90 flags, and eight checkpoint times of which
        // the last equals bestTime.
        levelId = 1;
        bestFlagCount = 90;
        recordTimes[0] = 23586;
        recordTimes[1] = 43151;
        recordTimes[2] = 62861;
        recordTimes[3] = 82571;
        recordTimes[4] = 102525;
        recordTimes[5] = 121877;
        recordTimes[6] = 140908;
        recordTimes[7] = 159236;
        bestTime = 159236;
        try
        {
            loadRecords("EAS_best");
        }
        catch (Exception e) {}
        SoundManager.loadSounds(midlet);
    }

    /**
     * Returns 0 outside mode 2. In mode 2 it returns slot 0, which the finish fills with the score
     * including the goal bonus.
     */
    public int getLevelScore()
    {
        if (gameMode == 2)
        {
            return recordScores[0];
        }
        return 0;
    }

    /**
     * Called from stop and whenever a text overlay is closed from the keys, so the records and a
     * running mode-5 round are stored at those moments.
     */
    public void saveRecords(String name)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            byte[] data = buildSaveData();
            // The store is deleted and recreated rather than updated, so the data is always the
            // first record of a fresh store, which loadRecords reads with getRecord(1). Any
            // exception is swallowed after the store is closed, since an open store could not be
            // deleted by the next save.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception closed) {}
            }
        }
    }

    /**
     * Layout, all ints: bestFlagCount, bestTime, eight recordTimes, gameMode and levelId. In mode
     * 5 one more flag follows, and when it is 1 it is followed by selectedLevel, recordCount and
     * that many recordScores. loadRecords reads in the same order, so the two must change
     * together.
     */
    private byte[] buildSaveData() throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(bestFlagCount);
            dataOutputStream.writeInt(bestTime);
            for (int i = 0; i < 8; i++)
            {
                dataOutputStream.writeInt(recordTimes[i]);
            }
            dataOutputStream.writeInt(gameMode);
            dataOutputStream.writeInt(levelId);
            if (gameMode == 5)
            {
                // A multiplayer round in progress is stored so it can be resumed
                if (gameState == 1 && !paused)
                {
                    dataOutputStream.writeInt(1);
                    dataOutputStream.writeInt(selectedLevel);
                    dataOutputStream.writeInt(recordCount);
                    for (int i = 0; i < recordCount; i++)
                    {
                        dataOutputStream.writeInt(recordScores[i]);
                    }
                }
                else
                {
                    // Flag 0 tells loadRecords to stop reading after this int.
                    dataOutputStream.writeInt(0);
                }
            }
            // The bytes are taken before the finally block closes the stream; closing a
            // ByteArrayOutputStream does not affect them.
            return byteArrayOutputStream.toByteArray();
        }
        finally
        {
            if (byteArrayOutputStream != null)
            {
                byteArrayOutputStream.close();
            }
        }
    }

    public void loadRecords(String name)
    {
        try
        {
            // Opening without create throws when no save exists; the exception is swallowed and
            // the defaults set in initScreen stay.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0)
            {
                byte[] record = rs.getRecord(1);

                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                bestFlagCount = dataInputStream.readInt();
                bestTime = dataInputStream.readInt();
                for (int i = 0; i < 8; i++)
                {
                    recordTimes[i] = dataInputStream.readInt();
                }
                // savedMode decides only whether the round block follows. gameMode itself is set
                // only when a round is restored.
                int savedMode = dataInputStream.readInt();
                levelId = dataInputStream.readInt();
                // The && short-circuits, so the flag int is read only for a mode-5 save, matching
                // what the writer produced.
                if (savedMode == 5 && dataInputStream.readInt() == 1)
                {
                    selectedLevel = dataInputStream.readInt();
                    recordCount = dataInputStream.readInt();
                    for (int i = 0; i < recordCount; i++)
                    {
                        recordScores[i] = dataInputStream.readInt();
                    }
                    // A restored round restarts in world 1 and mode 5 through resetRun, which sets
                    // gameState to 2 so update loads the level.
                    worldType = 1;
                    gameMode = 5;
                    resetRun();
                }
                dataInputStream.close();
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Releasing key 8/Down, 4/Left or 6/Right clears its held flag. Releasing any trick key (1, 2,
     * 3, 7 or 9) updates the counters and challenge stages and then ends the pending trick through
     * endTrick. pendingTrickType, not the released key, decides which trick is scored.
     */
    public synchronized void onKeyReleased(int key, int action)
    {
        if (key == KEY_NUM8 || action == DOWN)
        {
            pressedDown = false;
        }

        if (key == KEY_NUM4 || action == LEFT)
        {
            pressedLeft = false;
        }

        if (key == KEY_NUM6 || action == RIGHT)
        {
            pressedRight = false;
        }

        if (key == KEY_NUM1 || key == KEY_NUM2 || key == KEY_NUM3 || key == KEY_NUM7 || key == KEY_NUM9)
        {
            // The tutorial stages advance only when a trick was really held (pressTime is not -1).
            if (gameMode == 1 && pressTime != -1)
            {
                if (tutorialGrabState == 1)
                {
                    scoreAccum = 0;
                    tutorialGrabState = 2;
                }

                if (tutorialRotationState == 1)
                {
                    scoreAccum = 0;
                    tutorialRotationState = 2;
                }

                if (flipStage == 3)
                {
                    flipStage = 4;
                }

                if (spinStage == 3)
                {
                    spinStage = 4;
                }
            }

            // pumpCount counts grab releases held 250 ms or more, and the fifth within one airtime
            // sets maxPumped. Landings, rails and boxes reset the count.
            if ((pendingTrickType == 1 || pendingTrickType == 2 || pendingTrickType == 3) && pumpCount < 5
                    && pressTime >= 250)
            {
                pumpCount++;
                if (pumpCount >= 5)
                {
                    maxPumped = true;
                }
            }

            // tapCount counts releases of any trick type held 250 ms or more; reaching 4 starts
            // tapBonusTimer at 0.
            if ((pendingTrickType == 1 || pendingTrickType == 2 || pendingTrickType == 3 || pendingTrickType == 5
                    || pendingTrickType == 4) && pressTime >= 250 && tapCount < 4)
            {
                tapCount++;
                if (tapCount >= 4)
                {
                    tapBonusTimer = 0;
                }
            }

            // trickStep is 1 only if render saw the trick held past the windup. Spins (type 5)
            // count in slot 3 and flips (type 4) in slot 4.
            if (pendingTrickType == 1)
            {
                trickKindCounts[0] += trickStep;
                if (spinGrabStage == 2)
                {
                    spinGrabStage = 3;
                }
            }
            else if (pendingTrickType == 2)
            {
                trickKindCounts[1] += trickStep;
            }
            else if (pendingTrickType == 3)
            {
                trickKindCounts[2] += trickStep;
                if (flipGrabStage == 2)
                {
                    flipGrabStage = 3;
                }
            }
            else if (pendingTrickType == 5)
            {
                trickKindCounts[3] += trickStep;
                if (longFlipStage == 1)
                {
                    longFlipStage = 2;
                }
                if (spinStage == 3 && crashTimer == -1)
                {
                    spinBonusReady = true;
                }
            }
            else if (pendingTrickType == 4)
            {
                trickKindCounts[4] += trickStep;
                if (flipSpinStage == 2)
                {
                    flipSpinStage = 3;
                }
                // A flip released after the flip challenge reached stage 3 and not during a crash.
                if (flipStage == 3 && crashTimer == -1)
                {
                    bonusReady = true;
                }
            }

            // Runs for every trick key release, even when no trick was pending.
            endTrick();
        }
    }

    public synchronized void onKeyRepeated(int key, int action) {}

    /**
     * Keys count only while playing and unpaused, and during an overlay only after it has been up
     * 3000 ms. With textReady set the keys page through the text; otherwise they steer, launch or
     * start tricks.
     */
    public synchronized void onKeyPressed(int key, int action)
    {
        int pressTimeAtStart = this.pressTime;

        this.lastKeyCode = key;
        this.lastGameAction = action;

        if (gameState == 1 && !paused && (!overlayActive || textTimer >= 3000))
        {
            // Key 0 toggles the overlay. Closing it saves the records, and opening it is refused
            // in mode 5. textPage is set to -1 because the paging step further down runs for this
            // key as well and moves it to page 0.
            if (key == KEY_NUM0)
            {
                textPage = -1;
                if (textReady)
                {
                    textReady = false;
                    saveRecords("EAS_best");
                }
                else if (gameMode != 5)
                {
                    textReady = true;
                }
            }
            else
            {
                if (textReady)
                {
                    // '*' on the last trick level restarts from the first level
                    if (key == KEY_STAR && gameMode == 2 && textReady && levelId == 11)
                    {
                        levelId = 1;
                        resetRun();
                        textReady = true;
                        textPage = 0;
                        return;
                    }

                    // Any key except Up and key 2 pages forward, and passing the last page closes
                    // the overlay and saves. Paging back from the first page stays on it.
                    if (action != UP && key != KEY_NUM2)
                    {
                        textPage++;
                        if (textPage * linesPerPage >= lineCount)
                        {
                            textReady = false;
                            saveRecords("EAS_best");
                        }
                    }
                    else
                    {
                        textPage--;
                        if (textPage < 0)
                        {
                            textPage = 0;
                            return;
                        }
                    }
                    return;
                }

                // The tests on key keep trick keys 2 and 3 out of the game-action branches, so a
                // device that reports a game action for those keys still reaches the trick
                // branches below.
                if (action == FIRE)
                    tryLaunch();
                else if (action == UP && key != KEY_NUM2)
                    tryLaunch();
                else if (action == LEFT && key != KEY_NUM2)
                    pressedLeft = true;
                else if (action == RIGHT)
                    pressedRight = true;
                else if (action == DOWN && key != KEY_NUM3)
                    pressedDown = true;
                else if (key == KEY_NUM1)
                    startQuickTrick(1);
                else if (key == KEY_NUM2)
                    startQuickTrick(2);
                else if (key == KEY_NUM3)
                    startQuickTrick(3);
                else if (key == KEY_NUM7)
                {
                    // This check and beginTrick's own both need no other trick to be pending.
                    if (pendingTrickType == 4 || pendingTrickType == 0)
                        beginTrick(4);
                }
                else if (key == KEY_NUM9)
                {
                    if (pendingTrickType == 5 || pendingTrickType == 0)
                        beginTrick(5);
                }
                else if (key == KEY_NUM4)
                    pressedLeft = true;
                else if (key == KEY_NUM6)
                    pressedRight = true;
                else if (key == KEY_NUM8)
                    pressedDown = true;
                else if (key == KEY_NUM5)
                    tryLaunch();
            }

            // Only the key-0 path gets here with textReady set, because the text branch above
            // returns. It moves textPage from -1 to 0.
            if (textReady)
            {
                if (action != UP && key != KEY_NUM2)
                {
                    textPage++;
                    if (textPage * linesPerPage >= lineCount)
                    {
                        textReady = false;
                        saveRecords("EAS_best");
                    }
                }
                else
                {
                    textPage--;
                    if (textPage < 0)
                    {
                        textPage = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts a spin (5) or flip (4) in the air: not on the floor, a rail or a box, with nothing
     * pending and a speed of at least 2000. The direction comes from the heading after a wall
     * bounce and from the turning direction otherwise. A trick begun after a floor or box landing
     * (the sentinel in lastLandingX) costs 600 speed.
     */
    private void beginTrick(int trickType)
    {
        // speed - 1000 >= 1000 means a speed of at least 2000.
        if (!onGround && !grinding && !onBox && this.pendingTrickType == 0 && speed - 1000 >= 1000)
        {
            int direction;
            if (bounced)
            {
                direction = 1;
                if (heading < 0)
                {
                    direction = -1;
                }
            }
            else
            {
                direction = 1;
                if (angularVelocity < 0)
                {
                    direction = -1;
                }
            }
            trickDirection = direction;
            pressTime = 0;
            jumpQueued = true;
            if (lastLandingX == 1073741824)
            {
                speed -= 600;
            }
            inputDelay = 0;
            if (this.pendingTrickType == 0 || this.pendingTrickType == trickType)
            {
                this.pendingTrickType = trickType;
            }
        }
    }

    private void tryLaunch()
    {
        // A jump needs the countdown to be over (startTimer 3000) and the heading within 170 steps
        // of the centre, out of the 256 available before the wall; 22282240 is 170 << 17.
        if ((!inRamp && onGround || grinding || onBox) && crashTimer == -1 && startTimer >= 3000
                && heading > -22282240 && heading < 22282240)
        {
            // Only a launch from the pipe floor sets jumpedFromGround, which keeps that jump's
            // tricks out of the combo.
            if (onGround)
            {
                jumpedFromGround = true;
            }
            onGround = false;
            rampStarted = true;
            inRamp = true;
            // A launch moves the spin and flip challenges from stage 1, set by a rail or a box, to
            // stage 2.
            if (flipStage == 1)
            {
                flipStage = 2;
            }
            if (spinStage == 1)
            {
                spinStage = 2;
            }
            rampTimer = 0;
            rampDuration = 800;
            // Sideways turning is cut to a quarter at take-off.
            angularVelocity >>= 2;
        }
    }

    /**
     * Applies the same checks as beginTrick for the grab keys 1-3. It also restarts grabTime, and
     * a grab begun after a floor or box landing costs 400 speed.
     */
    private void startQuickTrick(int trickType)
    {
        if (!onGround && !grinding && !onBox && this.pendingTrickType == 0 && speed - 1000 >= 1000)
        {
            int direction;
            if (bounced)
            {
                direction = 1;
                if (heading < 0)
                {
                    direction = -1;
                }
            }
            else
            {
                direction = 1;
                if (angularVelocity < 0)
                {
                    direction = -1;
                }
            }
            trickDirection = direction;
            pressTime = 0;
            jumpQueued = true;
            if (lastLandingX == 1073741824)
            {
                speed -= 400;
            }
            inputDelay = 0;
            this.pendingTrickType = trickType;
            grabTime = 0;
        }
    }

    /**
     * Enters gameState 8 at step 0; over the next update calls the mode list is built and shown.
     */
    public void start()
    {
        gameState = 8;
        introStage = 0;
        running = false;
        finished = false;
        paused = false;
        super.start();
    }

    /**
     * paused makes onKeyPressed ignore keys and stops buildSaveData from storing a round as in
     * progress.
     */
    public void pause()
    {
        paused = true;
        SoundManager.stopTrack();
        SoundManager.playMenu();
        super.pause();
    }

    /**
     * Clears the held keys, so a key released while paused does not stay held.
     */
    public void resume()
    {
        SoundManager.stopTrack();
        resetInput();
        paused = false;
        super.resume();
    }

    /**
     * Saves the records and the hall of fame, ignoring any failure, and then drops the images and
     * lists.
     */
    public void stop()
    {
        SoundManager.stopTrack();
        try
        {
            saveRecords("EAS_best");
            if (midlet.hallOfFame != null)
            {
                midlet.hallOfFame.save();
            }
        }
        catch (Exception e) {}
        clearImages();
        releaseMenus();
        super.stop();
    }

    /**
     * Drops the large arrays and images, then writes settings back as record 1 of the AppData
     * store; any failure is ignored.
     */
    public void destroy()
    {
        SoundManager.stopTrack();
        recordTimes = null;
        runCheckpoints = null;
        unlockedAchievements = null;
        achievementShown = null;
        recordScores = null;
        trickKindCounts = null;
        snowX = null;
        snowY = null;
        menuIcons = null;
        treeX = null;
        treeY = null;
        treeZ = null;
        cosTable = null;
        sinTable = null;
        slopeCos = null;
        slopeSin = null;
        slopeForce = null;
        clearImages();
        releaseMenus();
        menuLists = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("AppData", false);
            rs.setRecord(1, settings, 0, settings.length);
            rs.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Loading steps 2 to 4 of gameState 2. Step 2 only advances, step 3 loads the track for
     * gameMode and the colours for worldType, and step 4 loads the background and coach images.
     * Each call performs a single step, so the loading bar can move between them.
     */
    public synchronized void advanceLoad()
    {
        if (introStage == 2)
        {
            introStage++;
            return;
        }
        if (introStage == 3)
        {
            if (gameMode == 4)
            {
                loadTrack("flagpipe.txt");
            }
            else if (gameMode == 3)
            {
                loadTrack("speedpipe.txt");
            }
            else if (gameMode == 1)
            {
                loadTrack("tutorialpipe.txt");
            }
            else
            {
                loadTrack("trickpipe.txt");
            }

            // Colour sets per world; a world outside 1-4 keeps the previous colours.
            if (worldType == 1)
            {
                snowColor = 15791615;
                edgeColor = 9150144;
                trailColor = 10079968;
                skyTopRed = 8912896;
                skyTopGreen = 52224;
                skyTopBlue = 15597568;
                skyBottomRed = 1638400;
                skyBottomGreen = 35328;
                skyBottomBlue = 11796480;
                groundColor = 4478293;
            }
            else if (worldType == 2)
            {
                snowColor = 15790320;
                edgeColor = 9679312;
                trailColor = 10865111;
                skyTopRed = 10289152;
                skyTopGreen = 59136;
                skyTopBlue = 15925248;
                skyBottomRed = 1900544;
                skyBottomGreen = 26880;
                skyBottomBlue = 14811136;
                groundColor = 3255791;
            }
            else if (worldType == 3)
            {
                snowColor = 14937341;
                edgeColor = 10070208;
                trailColor = 12372442;
                skyTopRed = 15990784;
                skyTopGreen = 57344;
                skyTopBlue = 13893632;
                skyBottomRed = 6946816;
                skyBottomGreen = 38656;
                skyBottomBlue = 10354688;
                groundColor = 8680373;
            }
            else if (worldType == 4)
            {
                snowColor = 13360370;
                edgeColor = 10331833;
                trailColor = 10401491;
                skyTopRed = 14483456;
                skyTopGreen = 51968;
                skyTopBlue = 16646144;
                skyBottomRed = 1966080;
                skyBottomGreen = 20736;
                skyBottomBlue = 10616832;
                groundColor = 1069708;
            }
            if (!assetsLoaded)
            {
                spriteSet.loadBackgrounds(worldType);
            }
            introStage++;
            return;
        }
        try
        {
            if (!assetsLoaded)
            {
                // The file name contains worldType; world 3, for example, reads /background03.png.
                backgroundImage = Image.createImage("/background0" + worldType + ".png");
                coachImage = Image.createImage("/coach.png");
            }
        }
        catch (Exception ex) {}
        introStage++;
    }

    /**
     * Reads 3840 bytes, 256 rows of 15 lanes, row by row. readUnsigned turns a failed read into 0,
     * which leaves that cell empty.
     */
    public synchronized void loadTrack(String path)
    {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + path));
        trackTiles = new byte[3840];
        trackItems = new byte[3840];
        trackHeights = new byte[3840];
        try
        {
            // Each byte holds the tile type in the top 3 bits and its height in the low 5 bits
            for (int i = 0; i < 3840; i++)
            {
                int value = readUnsigned(dataInputStream);
                int type = value >> 5;
                trackTiles[i] = (byte) type;
                trackItems[i] = 0;
                // Types 4 to 7 are not pieces. Type 4 becomes a star (32) and type 6 a flag (64);
                // types 5 and 7 leave the cell empty. The tile itself is cleared in all four
                // cases.
                if (type >= 4)
                {
                    trackTiles[i] = 0;
                    if (type == 4)
                    {
                        trackItems[i] = 32;
                    }
                    else if (type == 6)
                    {
                        trackItems[i] = 64;
                    }
                }
                // For example, byte 0x88 is type 4 at height 8, a star, and byte 0x2A is type 1 (a
                // rail) at height 10.
                trackHeights[i] = (byte) (value & 0x1f);
            }

            // Items placed on a rail or box continue the surrounding piece
            for (int i = 15; i < 3825; i++)
            {
                // The first and last rows are skipped, which keeps i - 15 and i + 15 inside the
                // 3840 cells.
                if (trackItems[i] != 0)
                {
                    if (trackTiles[i - 15] == 1 && trackTiles[i + 15] == 1)
                    {
                        trackTiles[i] = 1;
                        trackHeights[i] = trackHeights[i - 15];
                    }
                    else if (trackTiles[i - 15] == 3 && trackTiles[i + 15] == 3)
                    {
                        trackTiles[i] = 3;
                        trackHeights[i] = trackHeights[i - 15];
                    }
                    // The item code becomes 32 or 64 plus the height, which render turns back into
                    // the item's elevation; a star at height 8, for example, becomes 40.
                    trackItems[i] += trackHeights[i];
                }
            }
            dataInputStream.close();
        }
        catch (Exception e) {}
    }

    /**
     * Returns the next byte as 0-255 (read returns -1 at end of stream), and 0 when reading
     * throws.
     */
    public int readUnsigned(DataInputStream dataInputStream)
    {
        try
        {
            return dataInputStream.read();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Starts a run of the current gameMode. It resets every run counter, drops the images and
     * track so the level reloads (gameState 2, step 0), and puts the rider at rest in the middle
     * of the floor. textReady starts true, so the simulation waits until the first text is closed.
     */
    public synchronized void resetRun()
    {
        running = true;
        SoundManager.stopTrack();
        gameState = 2;
        textTimer = -1;
        goalMultiplier = 0;
        assetsLoaded = false;
        clearImages();
        introStage = 0;
        playTime = 0;
        onGround = true;
        boxBonusTimer = -1;
        railCount = 0;
        tapBonusTimer = -1;
        bonusPopupTimer = -1;
        bigComboPopupTimer = -1;
        bonusReady = false;
        maxPumped = false;
        pumpCount = 0;
        tapCount = 0;
        spinBonusReady = false;
        flipGrabStage = 0;
        respawned = false;
        boxToRailDone = false;
        flipSpinStage = 0;
        firstRun = true;
        hintPending = true;
        airborneCount = 0;
        sparkTimer = -1;
        finishResult = -1;
        checkpointTimer = -1;
        checkpointIndex = 0;
        newRecord = false;
        trickTimer = -1;
        bonusTimer = -1;
        spinStage = 0;
        flipStage = 0;
        musicStarted = false;
        tutorialRotationState = 0;
        scoreAccum = 0;
        tutorialGrabState = 0;
        tutorialStep = 0;
        railBonusTimer = -1;
        landingTimer = -1;
        runTime = 0;
        resultShown = false;
        spinGrabStage = 0;
        flipGrabStage = 0;
        crashedThisRun = false;
        boxTransfer = false;
        railTransfer = false;
        flagsCollected = 0;
        boxLanded = false;
        starsCollected = 0;
        longFlipStage = 0;
        menuRedraw = false;
        boostMarkerTaken = false;
        grindDone = false;
        bestCombo = 0;
        newTrickPending = true;
        endingPending = true;
        endingShown = false;
        stageComplete = false;
        textReady = true;
        jumpedFromGround = false;
        distance = -1;
        heading = 0;
        angularVelocity = 0;
        tilt = 0;
        lastTilt = 0;
        lastTiltSnapshot = 0;
        // About the floor height at heading 0: -slopeSin[256] × 12, roughly -256 × 12.
        height = -3072;
        prevHeight = height;
        speed = 0;
        inRamp = false;
        rampTimer = 0;
        rampStarted = false;
        bounced = false;
        resetInput();
        boostEndTime = 0;
        points = 0;
        trickScore = 0;
        streakTime = 0;
        grinding = false;
        onBox = false;
        crashTimer = -1;
        pendingTrickType = 0;
        trickTotal = 0;
        // -1 means no trick key is held; render and the landing test both check for it.
        pressTime = -1;
        inputDelay = 0;
        startTimer = -1000;
        resetTrickState();
        if (gameMode == 1)
        {
            startTimer = 4000;
        }
        for (int i = 0; i < 5; i++)
        {
            unlockedAchievements[i] = false;
            achievementShown[i] = false;
            trickKindCounts[i] = 0;
        }
        // Some goals start met: slot 0 on level 11, and slot 1 on level 5 (the no-crash goal,
        // which checkAchievements revokes on a crash). Marking them as shown keeps their popups
        // from playing at the start.
        if (levelId == 11)
        {
            unlockedAchievements[0] = true;
            achievementShown[0] = true;
        }
        else if (levelId == 5)
        {
            unlockedAchievements[1] = true;
            achievementShown[1] = true;
        }
        // Both edge trails start 256 units either side of x = 0, at depths -79 to -39 in steps of
        // 8, all visible.
        for (int i = 0; i < 6; i++)
        {
            trailX[i] = 256;
            trailY[i] = -4096;
            trailZ[i] = -79 + (i << 3);
            trailX[i + 6] = -256;
            trailY[i + 6] = trailY[i];
            trailZ[i + 6] = trailZ[i];
            trailVisible[i] = 1;
        }
    }

    /**
     * Loading steps 0 and 1. Step 0 frees the menus and loads the sprite sheet, after releasing
     * the old sheet and collecting garbage. Step 1 reads the sheet's frame table and hands both to
     * spriteSet.
     */
    public synchronized void loadLevelAssets()
    {
        if (introStage == 0)
        {
            releaseMenus();
            try
            {
                if (!assetsLoaded)
                {
                    spriteImage = null;
                    System.gc();
                    spriteImage = Image.createImage("/snowboarding_z600.png");
                }
            }
            catch (Exception ex) {}
            introStage++;
            return;
        }
        spriteData = loadSpriteData("/snowboarding_z600.bin");
        spriteSet.setFrameData(spriteData, spriteImage);
        introStage++;
    }

    /**
     * Releases every image, the sprite data, the track arrays and the text lines, including those
     * held in spriteSet. render can't draw play again until a reload through gameState 2.
     */
    public synchronized void clearImages()
    {
        coachImage = null;
        spriteImage = null;
        spriteSet.setFrameData(null, null);
        spriteSet.releaseBackgrounds();
        backgroundImage = null;
        spriteData = null;
        trackTiles = null;
        trackItems = null;
        trackHeights = null;
        for (int i = 0; i < 200; i++)
        {
            lines[i] = null;
        }
        System.gc();
    }

    /**
     * Called each tick with the elapsed ms and a clock. During play it only records the frame time
     * for render; in states 8 and 2 it performs one menu or loading step per call.
     */
    public synchronized void update(int deltaMs, int time)
    {
        if (gameState == 1)
        {
            this.frameDelta = 0;
            // Play time stands still while a text overlay is up; a frameDelta of 0 freezes the
            // physics in render.
            if (!textReady)
            {
                this.frameDelta = deltaMs;
                runTime += deltaMs;
            }
            lastFrameDelta = deltaMs;
            this.tickTime = time;
            return;
        }
        if (gameState == 8)
        {
            // Step 4 means the mode list is already on screen, so the state becomes 3. The step
            // moves on to 5, so updateMenuFlow does nothing if state 8 returns later for the
            // second list.
            if (introStage == 4)
            {
                SoundManager.playMenu();
                gameState = 3;
                introStage++;
                return;
            }
            updateMenuFlow();
            return;
        }
        if (gameState == 2)
        {
            // The >= 5 test comes before the step calls, so a step that finishes loading during
            // this call is noticed only on the next call.
            if (introStage >= 5)
            {
                System.gc();
                gameState = 1;
                assetsLoaded = true;
            }
            if (introStage >= 2 && introStage < 5)
            {
                advanceLoad();
            }
            if (introStage <= 1)
            {
                loadLevelAssets();
            }
        }
    }

    /**
     * Fills a triangle from the apex (x1, y1) downward one row at a time, with both edges in 16.16
     * fixed point: the left edge heads for (x2, y2) and the right edge for (x3, y3). After the
     * shorter edge ends, the longer one carries on only if the shorter edge's corner lies on a
     * view side (x3 at 128 or x2 at 0), filling out to that side.
     */
    public void fillTriangleUp(int x1, int x2, int x3, int y1, int y2, int y3, Graphics g)
    {
        int dy2 = y2 - y1;
        int dy3 = y3 - y1;
        int slope3 = 0;
        int slope2 = 0;
        if (dy2 != 0)
        {
            // The slope is the x change per row times 65536. For example, x going from 10 to 30
            // over 8 rows gives 163840, which is 2.5 pixels per row.
            slope2 = (x2 - x1) * 65536 / dy2;
        }
        if (dy3 != 0)
        {
            slope3 = (x3 - x1) * 65536 / dy3;
        }
        int startX2 = x2;
        int startX1 = x1;
        int leftX = x1 << 16;
        int rightX = startX1 << 16;
        if (y3 <= y2)
        {
            int y;
            for (y = y1; y < y3; y++)
            {
                g.fillRect(leftX >> 16, y, rightX - leftX >> 16, 1);
                leftX += slope2;
                rightX += slope3;
            }
            if (x3 == 128)
            {
                for (; y <= y2; y++)
                {
                    int left = leftX >> 16;
                    g.fillRect(left, y, 128 - left, 1);
                    leftX += slope2;
                }
            }
        }
        if (y2 < y3)
        {
            int y;
            for (y = y1; y < y2; y++)
            {
                g.fillRect(leftX >> 16, y, rightX - leftX >> 16, 1);
                leftX += slope2;
                rightX += slope3;
            }
            if (startX2 == 0)
            {
                for (; y <= y3; y++)
                {
                    g.fillRect(0, y, rightX >> 16, 1);
                    rightX += slope3;
                }
            }
        }
    }

    /**
     * Draws a pipe wall in edgeColor. Both edges start at topY and run in 16.16 fixed point to
     * their end rows. Rows between them are filled until the first end row, and then the remaining
     * edge is filled out to the right view side (side 1) or in from the left side (side 0).
     */
    public void fillTriangleDown(int leftStartX, int rightStartX, int leftEndX, int rightEndX, int topY, int leftEndY,
            int rightEndY, int side, Graphics g)
    {
        int leftHeight = leftEndY - topY;
        int rightHeight = rightEndY - topY;
        int rightSlope = 0;
        int leftSlope = 0;
        if (leftHeight != 0)
        {
            leftSlope = (leftEndX - leftStartX) * 65536 / leftHeight;
        }
        if (rightHeight != 0)
        {
            rightSlope = (rightEndX - rightStartX) * 65536 / rightHeight;
        }
        if (side == 0)
        {
            // swap the two end rows
            int temp = leftEndY ^ rightEndY;
            rightEndY ^= temp;
            leftEndY = temp ^ rightEndY;
        }
        // The slopes were computed before the swap, so only the loop limits change.
        int leftX = leftStartX << 16;
        int rightX = rightStartX << 16;
        g.setColor(edgeColor);
        int y;
        for (y = topY; y < rightEndY; y++)
        {
            g.fillRect(leftX >> 16, y, rightX - leftX >> 16, 1);
            leftX += leftSlope;
            rightX += rightSlope;
        }
        if (side == 1)
        {
            for (; y < leftEndY; y++)
            {
                int left = leftX >> 16;
                g.fillRect(left, y, 128 - left, 1);
                leftX += leftSlope;
            }
        }
        else
        {
            for (; y < leftEndY; y++)
            {
                g.fillRect(0, y, rightX >> 16, 1);
                rightX += rightSlope;
            }
        }
    }

    /**
     * Fills the top of a rail or box between a left and a right edge starting at topY, in 16.16
     * fixed point. When one edge ends earlier at a view side (left x 0 or right x 128), the rows
     * continue from that side to the other edge.
     */
    public void fillQuad(int leftX1, int topY, int rightX1, int rightTopY, int leftX2, int leftEndY, int rightX2,
            int rightEndY, Graphics g)
    {
        int leftHeight = leftEndY - topY;
        int rightHeight = rightEndY - topY;
        int rightSlope = 0;
        int leftSlope = 0;
        if (leftHeight != 0)
        {
            leftSlope = (leftX2 - leftX1) * 65536 / leftHeight;
        }
        if (rightHeight != 0)
        {
            rightSlope = (rightX2 - rightX1) * 65536 / rightHeight;
        }
        int leftX = leftX1 << 16;
        int rightX = rightX1 << 16;
        if (leftEndY <= rightEndY)
        {
            // Both end rows are capped at 112, the bottom of the view, so no row below it is
            // filled.
            if (leftEndY > 112)
            {
                rightEndY = 112;
                leftEndY = 112;
            }
            else if (rightEndY > 112)
            {
                rightEndY = 112;
            }
            for (int y = topY; y < leftEndY; y++)
            {
                g.fillRect(leftX >> 16, y, rightX - leftX >> 16, 1);
                leftX += leftSlope;
                rightX += rightSlope;
            }
            if (leftX2 == 0 && topY < leftEndY)
            {
                for (int y = leftEndY; y < rightEndY; y++)
                {
                    g.fillRect(0, y, rightX >> 16, 1);
                    rightX += rightSlope;
                }
            }
        }
        else
        {
            if (rightEndY > 112)
            {
                rightEndY = 112;
                leftEndY = 112;
            }
            else if (leftEndY > 112)
            {
                leftEndY = 112;
            }
            for (int y = topY; y < rightEndY; y++)
            {
                g.fillRect(leftX >> 16, y, rightX - leftX >> 16, 1);
                leftX += leftSlope;
                rightX += rightSlope;
            }
            if (rightX2 == 128 && topY < rightEndY)
            {
                for (int y = rightEndY; y < leftEndY; y++)
                {
                    int left = leftX >> 16;
                    g.fillRect(left, y, 128 - left, 1);
                    leftX += leftSlope;
                }
            }
        }
    }

    /**
     * Fills in snowColor the area between the line from (x1, y1) to (x2, y2) and the vertical x =
     * edgeX, one row at a time from y1 down to y2. When both ends lie right of edgeX a width grows
     * from edgeX; otherwise each row runs from the line to edgeX.
     */
    public void fillSlopeLeft(int x1, int y1, int x2, int y2, int edgeX, Graphics g)
    {
        int slope = 0;
        int dy;
        if ((dy = y2 - y1) != 0)
        {
            slope = (x2 - x1) * 65536 / dy;
        }
        g.setColor(snowColor);
        if (x2 >= edgeX && x1 >= edgeX)
        {
            int width = x1 - edgeX << 16;
            for (; y1 < y2; y1++)
            {
                g.fillRect(edgeX, y1, width >> 16, 1);
                width += slope;
            }
        }
        else
        {
            int currentX = x1 << 16;
            for (; y1 < y2; y1++)
            {
                int left = currentX >> 16;
                g.fillRect(left, y1, edgeX - left, 1);
                currentX += slope;
            }
        }
    }

    /**
     * Clips the two sides of a quad, corners 0-2 and 1-3, in place to the view 0..128 × 0..112.
     * slope is the x change per row in 16.16 (dx × scale, with scale = 65536 / dy); an end outside
     * the view slides along its line to the border, and a zero slope becomes 1 so nothing divides
     * by zero. For example, a side from (-10, 20) to (30, 60) with scale 1638 has slope 65520, and
     * its first end moves to (0, 30).
     */
    public void clipQuad(int[] xs, int[] ys, int scale)
    {
        for (int side = 0; side < 2; side++)
        {
            int x1 = xs[side];
            int x2 = xs[2 + side];
            int y1 = ys[side];
            int y2 = ys[2 + side];
            int slope;
            if ((slope = (x2 - x1) * scale) == 0)
            {
                slope = 1;
            }
            if (x1 < 0)
            {
                y1 = (-x2 << 16) / slope + y2;
                x1 = 0;
            }
            if (x2 < 0)
            {
                y2 = (-x1 << 16) / slope + y1;
                x2 = 0;
            }
            if (x1 > 128)
            {
                y1 = (-slope * y2 - (128 - x2 << 16)) / -slope;
                x1 = 128;
            }
            if (x2 > 128)
            {
                y2 = (128 - x1 << 16) / slope + y1;
                x2 = 128;
            }
            if (y1 < 0)
            {
                x1 = (slope * -y2 >> 16) + x2;
                y1 = 0;
            }
            if (y2 < 0)
            {
                x2 = (slope * -y1 >> 16) + x1;
                y2 = 0;
            }
            if (y1 > 112)
            {
                x1 = (slope * (112 - y2) >> 16) + x2;
                y1 = 112;
            }
            if (y2 > 112)
            {
                x2 = (slope * (112 - y1) >> 16) + x1;
                y2 = 112;
            }
            xs[side] = x1;
            xs[2 + side] = x2;
            ys[side] = y1;
            ys[2 + side] = y2;
        }
    }

    /**
     * Clips like clipQuad, but takes the scale from the row span between corners 0 and 2 and uses
     * it for both sides.
     */
    public void clipQuadScaled(int[] xs, int[] ys)
    {
        int scale = 65536;
        int dy;
        if ((dy = ys[2] - ys[0]) != 0)
        {
            scale = 65536 / dy;
        }
        for (int side = 0; side < 2; side++)
        {
            int x1 = xs[side];
            int x2 = xs[2 + side];
            int y1 = ys[side];
            int y2 = ys[2 + side];
            int slope = (x2 - x1) * scale;
            if (x1 < 0)
            {
                y1 = (-x2 << 16) / slope + y2;
                x1 = 0;
            }
            if (x2 < 0)
            {
                y2 = (-x1 << 16) / slope + y1;
                x2 = 0;
            }
            if (x1 > 128)
            {
                y1 = (128 - x2 << 16) / slope + y2;
                x1 = 128;
            }
            if (x2 > 128)
            {
                y2 = (128 - x1 << 16) / slope + y1;
                x2 = 128;
            }
            if (y1 < 0)
            {
                x1 = (slope * -y2 >> 16) + x2;
                y1 = 0;
            }
            if (y2 < 0)
            {
                x2 = (slope * -y1 >> 16) + x1;
                y2 = 0;
            }
            if (y1 > 112)
            {
                x1 = (slope * (112 - y2) >> 16) + x2;
                y1 = 112;
            }
            if (y2 > 112)
            {
                x2 = (slope * (112 - y1) >> 16) + x1;
                y2 = 112;
            }
            xs[side] = x1;
            xs[2 + side] = x2;
            ys[side] = y1;
            ys[2 + side] = y2;
        }
    }

    /**
     * Clamps the first three points into the 128 × 112 view. Rail posts use it before being drawn
     * as plain rectangles.
     */
    public void clampQuad(int[] xs, int[] ys, int count)
    {
        for (int i = 0; i < 3; i++)
        {
            if (xs[i] < 0)
            {
                xs[i] = 0;
            }
            else if (xs[i] > 128)
            {
                xs[i] = 128;
            }
            if (ys[i] < 0)
            {
                ys[i] = 0;
            }
            else if (ys[i] > 112)
            {
                ys[i] = 112;
            }
        }
    }

    /**
     * Advances the simulation by frameDelta from update, then paints sky, walls, scenery, track
     * pieces, items, rider and HUD from back to front. The simulation part is skipped while a text
     * overlay is up.
     */
    public synchronized void render(Graphics g)
    {
        // Scratch corner arrays reused by several drawing steps below; what their entries hold
        // changes from step to step.
        int[] xs = new int[8];
        int[] ys = new int[8];
        int[] edgeXs = new int[4];
        int[] edgeYs = new int[4];
        int centerX = 64;
        int centerY = 56;
        // Centres the 128 × 112 view on the screen; everything below is drawn in view coordinates.
        g.translate(getWidth() - 128 >> 1, getHeight() - 112 >> 1);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        overlayActive = false;
        if (gameState == 2 || gameState == 8)
        {
            // loading progress bar
            g.setColor(0);
            g.fillRect(0, 0, 128, 112);
            int barWidth = 70;
            int barHeight = 8;
            int barY = 112 - barHeight >> 1;
            int barX = 128 - barWidth >> 1;
            g.setColor(7238525);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(16777215);
            g.fillRect(barX, barY, barWidth, 1);
            g.fillRect(barX, barY + barHeight - 1, barWidth, 1);
            g.fillRect(barX, barY, 1, barHeight);
            g.fillRect(barX + barWidth, barY, 1, barHeight);
            g.setColor(16711680);
            // Each loading step adds a quarter of the 68 inner pixels (stepWidth is 17 in 16.16).
            // The bars overlap, so with introStage at 3 the widest one is 34 pixels.
            int stepWidth = barWidth - 2 << 16 >> 2;
            int steps;
            if ((steps = this.introStage) > 4)
            {
                steps = 4;
            }
            for (int i = 0; i < steps; i++)
            {
                g.fillRect(barX + 1, barY + 1, stepWidth * i >> 16, barHeight - 2);
            }
        }
        if (gameState == 1)
        {
            g.setClip(0, 0, 128, 112);
            // Boost time never lies in the past, so a pickup adds its time to now when no boost is
            // running.
            if (boostEndTime < runTime)
            {
                boostEndTime = runTime;
            }
            // Total wall pull applied to heading this frame. It is also added to angularVelocity
            // below, so the pull carries on as motion.
            int slopeSum = 0;
            if (!textReady)
            {
                // prevHeight keeps the height from before this frame's movement for the rail and
                // box crossing tests.
                prevHeight = height;
                if (crashTimer == -1)
                {
                    lastTiltSnapshot = tilt;
                }
                // startTimer starts at -1000 (4000 in the tutorial) and counts play time, so riding
                // begins 4000 ms after the start in every mode except the tutorial. The finish
                // screens subtract the same 4000 ms from finishTime.
                startTimer += frameDelta;
                if (!musicStarted && gameMode != 1)
                {
                    SoundManager.playReadySetGo();
                    musicStarted = true;
                }
                playTime += frameDelta;
                if (startTimer >= 3000)
                {
                    // respawn after a crash on a lane free of boxes
                    if (crashTimer > 3000)
                    {
                        streakTime = 0;
                        trickScore = 0;
                        crashTimer = -1;
                        speed = 1000;
                        angularVelocity = 0;
                        respawned = true;
                        // findFreeLane returns a value from 4 to 12 (or 0 when no lane is free),
                        // and heading becomes that value × 34 - 256 steps; 12 gives 152 steps and
                        // 4 gives -120.
                        heading = findFreeLane(0) * 34 - 256 << 17;
                        for (int i = 0; i < 6; i++)
                        {
                            trailVisible[i] = 0;
                        }
                    }
                    if (crashTimer == -1 && speed < 1000 && !stageComplete)
                    {
                        speed = 1000;
                    }
                    else if ((crashTimer != -1 || stageComplete) && speed <= 1000)
                    {
                        speed = 0;
                    }
                    // The cap is 7000 while a boost runs or speed is already above 5000, and 5000
                    // otherwise. A running boost below the cap doubles the gain to 2 per ms.
                    int accel = 1;
                    speedCap = 7000;
                    if (boostEndTime > runTime && speed < speedCap)
                    {
                        accel = 2;
                    }
                    else if (speed > 5000)
                    {
                        accel = 1;
                    }
                    else
                    {
                        speedCap = 5000;
                    }
                    // Integrates per ms: speed gains accel each ms and distance gains the speed.
                    // Once the cap is hit, the remaining ms are added in one step.
                    for (int i = 0; i < frameDelta; i++)
                    {
                        speed += accel;
                        if (speed > speedCap)
                        {
                            speed = speedCap;
                            distance += speed * (frameDelta - i) * accel;
                            break;
                        }
                        distance += speed;
                    }
                    // speedCap is left at 5000 for getSpeedCap, and without a boost any speed
                    // above it falls by 2 per ms.
                    speedCap = 5000;
                    if (boostEndTime <= runTime && speed > speedCap)
                    {
                        speed -= frameDelta << 1;
                    }
                    if (jumpQueued)
                    {
                        // pressTime runs only while a trick key is held.
                        pressTime += frameDelta;
                    }
                    // Each ms of steering adds or removes the current speed from angularVelocity,
                    // so turning is quicker at speed. On the floor beyond 140 steps (18350080),
                    // steering also costs 1 speed per ms.
                    if (!bounced && crashTimer == -1 && !grinding)
                    {
                        if (pressedLeft)
                        {
                            angularVelocity -= (frameDelta << 0) * speed;
                            if (onGround && speed <= speedCap && abs(heading) > 18350080)
                            {
                                speed -= frameDelta << 0;
                            }
                        }
                        if (pressedRight)
                        {
                            angularVelocity += (frameDelta << 0) * speed;
                            if (onGround && speed <= speedCap && abs(heading) > 18350080)
                            {
                                speed -= frameDelta << 0;
                            }
                        }
                    }
                    if (crashTimer != -1 || stageComplete)
                    {
                        speed -= frameDelta;
                    }
                    // Friction toward zero is 512 per ms, twice that in the air, and never
                    // overshoots.
                    if (angularVelocity > 0)
                    {
                        angularVelocity -= frameDelta << 9;
                        if (!onGround)
                        {
                            angularVelocity -= frameDelta << 9;
                        }
                        if (angularVelocity < 0)
                        {
                            angularVelocity = 0;
                        }
                    }
                    else if (angularVelocity < 0)
                    {
                        angularVelocity += frameDelta << 9;
                        if (!onGround)
                        {
                            angularVelocity += frameDelta << 9;
                        }
                        if (angularVelocity > 0)
                        {
                            angularVelocity = 0;
                        }
                    }
                    heading += angularVelocity;
                    if (onGround)
                    {
                        // the half pipe wall pulls the board back toward the middle
                        for (int i = 0; i < frameDelta; i++)
                        {
                            int index;
                            int force;
                            if ((index = (heading >> 17) + 256 & 0x1ff) < 256)
                            {
                                force = slopeForce[index];
                            }
                            else
                            {
                                force = -slopeForce[index];
                            }
                            heading += force;
                            slopeSum += force;
                        }
                    }
                    angularVelocity += slopeSum;
                    // The cap is 24 steps per frame (24 << 17).
                    int maxVelocity = 3145728;
                    if (angularVelocity > maxVelocity)
                    {
                        angularVelocity = maxVelocity;
                    }
                    if (angularVelocity < -maxVelocity)
                    {
                        angularVelocity = -maxVelocity;
                    }
                    // bounced clears only back on the floor within 200 steps (26214400) of the
                    // middle.
                    if (onGround && abs(heading) < 26214400)
                    {
                        bounced = false;
                    }
                    // The wall tops are at ±256 steps. Reaching one clamps heading and calls
                    // startRamp, which throws the rider out only from the floor.
                    if (heading < -33554432)
                    {
                        heading = -33554432;
                        startRamp();
                    }
                    else if (heading > 33554431)
                    {
                        heading = 33554431;
                        startRamp();
                    }
                    int slopeIndex = (heading >> 17) + 256;
                    if (!grinding)
                    {
                        // tilt follows the pipe's cosine: heading 0 gives slopeCos[256], near 0,
                        // while the wall top at -256 steps gives 256 × 40 = 10240.
                        tilt = slopeCos[slopeIndex & 0x1ff] * 40;
                    }
                    if (!grinding && !onBox)
                    {
                        // Gravity takes 5 height units per ms, and is off while on a rail or box
                        // as left by the last frame's scan.
                        height -= frameDelta * 5;
                    }
                    int groundIndex = slopeIndex;
                    // Each ms of a launch adds the remaining launch time, so the push fades
                    // linearly. Over an 800 ms launch the sum is about 800 × 801 / 2 = 320400,
                    // roughly 5000 height after the >> 6, against about 4000 lost to gravity.
                    if (inRamp)
                    {
                        int lift = 0;
                        if (rampTimer <= rampDuration)
                        {
                            for (int i = 0; i < frameDelta; i++)
                            {
                                lift += rampDuration - rampTimer;
                                rampTimer++;
                                if (rampTimer > rampDuration)
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            inRamp = false;
                        }
                        height += lift >> 6;
                    }
                    // Floor height under the rider is -slopeSin × 12, from about -3072 in the
                    // middle to 0 at the wall tops.
                    int groundY = -slopeSin[groundIndex] * 12;
                    groundLimit = groundY;
                    boolean wasOnGround = onGround;
                    if (height < groundY)
                    {
                        height = groundY;
                        if (!onGround)
                        {
                            angularVelocity >>= 1;
                            if (!bounced && rampStarted)
                            {
                                rampStarted = false;
                            }
                            // Landing with a trick key still held is a crash.
                            if (pressTime != -1)
                            {
                                crashPlayer();
                                crashType = 0;
                            }
                        }
                        if (spinStage != 4)
                        {
                            spinStage = 0;
                        }
                        this.grindTime = 0;
                        onGround = true;
                        // Touching the floor ends the airtime: the rail chain and the pump and tap
                        // counts reset, and lastLandingX becomes the sentinel.
                        railCount = 0;
                        lastLandingX = 1073741824;
                        pumpCount = 0;
                        tapCount = 0;
                        if (flipStage != 4)
                        {
                            flipStage = 0;
                        }
                        if (!wasOnGround)
                        {
                            landingTimer = 0;
                        }
                    }
                    else
                    {
                        onGround = false;
                    }
                    if (landingTimer > -1)
                    {
                        landingTimer += frameDelta;
                        if (landingTimer > 1500)
                        {
                            landingTimer = -1;
                        }
                    }
                    // During a crash the rider slows by 2 per ms and turning damps by 2048 per ms.
                    if (crashTimer != -1)
                    {
                        crashTimer += frameDelta;
                        speed -= frameDelta << 1;
                        if (angularVelocity > 0)
                        {
                            angularVelocity -= frameDelta << 11;
                            if (angularVelocity < 0)
                            {
                                angularVelocity = 0;
                            }
                        }
                        else if (angularVelocity < 0)
                        {
                            angularVelocity += frameDelta << 11;
                            if (angularVelocity > 0)
                            {
                                angularVelocity = 0;
                            }
                        }
                    }
                    if (speed < 1000)
                    {
                        speed = 1000;
                    }
                    // Trick scoring runs only past the 250 ms windup, in the air, off rails and
                    // boxes, and before the finish.
                    if (pressTime != -1 && crashTimer == -1 && pressTime >= 250 && !grinding && !onBox
                            && !stageComplete)
                    {
                        // Grabs score 20 per ms held.
                        if (pendingTrickType == 1 || pendingTrickType == 2 || pendingTrickType == 3)
                        {
                            grabTime += frameDelta;
                            if (tutorialGrabState == 0 && tutorialStep == 1)
                            {
                                tutorialGrabState = 1;
                            }
                            trickScore += 20 * frameDelta;
                        }
                        if (pendingTrickType == 1)
                        {
                            if (newTrickPending)
                            {
                                trickStep = 1;
                            }
                        }
                        else if (pendingTrickType == 2)
                        {
                            if (newTrickPending)
                            {
                                trickStep = 1;
                            }
                        }
                        else if (pendingTrickType == 3)
                        {
                            if (newTrickPending)
                            {
                                trickStep = 1;
                            }
                        }
                        else if (pendingTrickType == 5)
                        {
                            int angle;
                            // The rotation angle in degrees grows by 360 per second after the
                            // windup; pressTime 1250 gives 360. A spin scores 40 per ms from 180
                            // degrees on.
                            if ((angle = (pressTime - 250) * 360 / 1000) >= 180)
                            {
                                trickScore += 40 * frameDelta;
                                if (gameMode == 2 && spinStage == 2 && angle >= 260)
                                {
                                    spinStage = 3;
                                }
                                if (tutorialRotationState == 0 && tutorialStep == 3)
                                {
                                    tutorialRotationState = 1;
                                }
                                if (angle >= 360)
                                {
                                    if (flipSpinStage != 3)
                                    {
                                        flipSpinStage = 1;
                                    }
                                    if (spinGrabStage != 3)
                                    {
                                        spinGrabStage = 1;
                                    }
                                    // Past 800 degrees, more than two turns, the long-spin
                                    // challenge of level 6 opens.
                                    if (angle >= 800 && longFlipStage != 2)
                                    {
                                        longFlipStage = 1;
                                    }
                                }
                            }
                            if (newTrickPending)
                            {
                                trickStep = 1;
                            }
                        }
                        else if (pendingTrickType == 4)
                        {
                            int angle;
                            if ((angle = (pressTime - 250) * 360 / 1000) >= 180)
                            {
                                if (flipSpinStage == 1)
                                {
                                    flipSpinStage = 2;
                                }
                                if (gameMode == 2 && flipStage == 2 && angle >= 300)
                                {
                                    flipStage = 3;
                                }
                                if (tutorialRotationState == 0 && tutorialStep == 3)
                                {
                                    tutorialRotationState = 1;
                                }
                                trickScore += 40 * frameDelta;
                                // A flip past 645 degrees opens the flip-then-grab challenge,
                                // unless it is already complete.
                                if (angle >= 360 && angle >= 645 && flipGrabStage != 3)
                                {
                                    flipGrabStage = 1;
                                }
                            }
                            if (newTrickPending)
                            {
                                trickStep = 1;
                            }
                        }
                        // At tutorial steps 7 and 9 any held trick advances the flip and spin
                        // lessons.
                        if (flipStage == 2 && tutorialStep == 7)
                        {
                            flipStage = 3;
                        }
                        if (spinStage == 2 && tutorialStep == 9)
                        {
                            spinStage = 3;
                        }
                        // A held trick joins the combo on its first scoring frame when it differs
                        // from the previous kind or the combo is empty. Jumps from the floor never
                        // count, and neither do tutorial steps before 10. Spins and flips add
                        // 16384 to comboPoints, grabs 10000.
                        if ((pendingTrickType != lastTrickType || comboCount == 0 || comboPoints == 0)
                                && !jumpedFromGround && (gameMode == 1 && tutorialStep >= 10 || gameMode != 1))
                        {
                            if (pendingTrickType != 5 && pendingTrickType != 4)
                            {
                                comboPoints += 10000;
                            }
                            else
                            {
                                comboPoints += 16384;
                            }
                            // The combo challenges move on only when the next trick is of the
                            // right kind; any other kind resets them.
                            if (spinGrabStage == 1)
                            {
                                if (pendingTrickType == 1)
                                {
                                    spinGrabStage = 2;
                                }
                                else
                                {
                                    spinGrabStage = 0;
                                }
                            }
                            if (flipSpinStage == 1)
                            {
                                if (pendingTrickType == 4)
                                {
                                    flipSpinStage = 2;
                                }
                                else
                                {
                                    flipSpinStage = 0;
                                }
                            }
                            if (flipGrabStage == 1)
                            {
                                if (pendingTrickType == 3)
                                {
                                    flipGrabStage = 2;
                                }
                                else
                                {
                                    flipGrabStage = 0;
                                }
                            }
                            comboCount++;
                        }
                        // trickTotal counts each key press once, on its first frame past the
                        // windup.
                        if (newTrickPending)
                        {
                            newTrickPending = false;
                            trickTotal++;
                        }
                        lastTrickType = pendingTrickType;
                    }
                }
                // The trail history shifts by one slot per simulated frame; slot 0 is refilled
                // during drawing below.
                for (int i = 5; i > 0; i--)
                {
                    trailVisible[i] = trailVisible[i - 1];
                    trailY[i] = trailY[i - 1];
                    trailX[i] = trailX[i - 1];
                    trailY[i + 6] = trailY[i - 1 + 6];
                    trailX[i + 6] = trailX[i - 1 + 6];
                }
            }
            // For the camera: at rest (tilt 0, height -3072) camShiftY is -7, and cameraY = (-3072
            // × 224 / -90 >> 8) + 49 = 29 + 49 = 78.
            this.halfTilt = tilt >> 1;
            heightBand = height >> 5;
            int eyeY = height - heightBand;
            int eyeX = this.halfTilt;
            camShiftX = tilt * 256 >> 17;
            camShiftY = height * 224 / 400 >> 8;
            int originX = centerX + camShiftX;
            int originY = centerY + camShiftY;
            this.cameraX = ((tilt - eyeX) * 256 / -90 >> 8) + originX;
            cameraY = (height * 224 / -90 >> 8) + originY;
            // Right wall corners: the wall spans x = eyeX + 6400 to + 7680, with its far edge
            // scaled down by 256 and its near edge unscaled, so it runs from the far end out of
            // the view.
            ys[0] = originY + ((eyeY + 1280 >> 8) * 224 >> 8);
            ys[1] = originY + (eyeY * 224 >> 8);
            xs[0] = originX + ((eyeX + 6400 >> 8) * 256 >> 8);
            xs[1] = originX + ((eyeX + 6400 + 1280 >> 8) * 256 >> 8);
            xs[2] = originX + ((eyeX + 6400) * 256 >> 8);
            xs[3] = originX + ((eyeX + 6400 + 1280) * 256 >> 8);

            // sky gradient above the mountain backdrop
            int horizonY = (backgroundImage.getHeight() >> 1) + ((ys[0] << 6) * 112 >> 15);
            int red = this.skyTopRed;
            int green = this.skyTopGreen;
            int blue = this.skyTopBlue;
            int bandHeight = 4;
            // Each 4-pixel band moves every channel a quarter of the way from the skyTop value to
            // the skyBottom value ((diff << 2) >> 4 is diff / 4). Bands start just above the
            // horizon and go up, keep stepping after four bands, and are clamped only at 0.
            int redStep = skyBottomRed - red << 2 >> 4;
            int greenStep = skyBottomGreen - green << 2 >> 4;
            int blueStep = skyBottomBlue - blue << 2 >> 4;
            for (int y = horizonY - bandHeight; y > -bandHeight; y -= bandHeight)
            {
                if (red < 0)
                {
                    red = 0;
                }
                if (green < 0)
                {
                    green = 0;
                }
                if (blue < 0)
                {
                    blue = 0;
                }
                g.setColor(red & 0xff0000 | green & 0xff00 | blue >> 16);
                g.fillRect(0, y, 128, bandHeight);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
            // The backdrop image is tiled across the 128-pixel width.
            for (int x = 0; x < 128; x += backgroundImage.getWidth())
            {
                g.drawImage(backgroundImage, x, horizonY, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(groundColor);
            g.fillRect(0, horizonY + backgroundImage.getHeight(), 128,
                    ys[0] - (horizonY + backgroundImage.getHeight()));
            // Far cross-section of the pipe: outer edges at ±6400 and inner edges at ±3328,
            // between rows edgeYs[0] and edgeYs[1]. Their row gap is about 2560 × 224 / 65536 ≈
            // 8.75, so 8 or 9 and never 0 for edgeScale.
            edgeXs[0] = originX + ((eyeX - 6400) * 256 >> 16);
            edgeXs[1] = originX + ((eyeX + 6400) * 256 >> 16);
            edgeXs[2] = originX + ((eyeX - 3328) * 256 >> 16);
            edgeXs[3] = originX + ((eyeX + 3328) * 256 >> 16);
            edgeYs[0] = originY + ((eyeY + 1280) * 224 >> 16);
            edgeYs[1] = originY + ((eyeY + 1280 + 2560) * 224 >> 16);
            int edgeScale = 65536 / (edgeYs[1] - edgeYs[0]);
            int leftSlope = (edgeXs[2] - edgeXs[0]) * edgeScale;
            int rightSlope = (edgeXs[3] - edgeXs[1]) * edgeScale;
            g.fillRect(edgeXs[0], horizonY + backgroundImage.getHeight(), edgeXs[1] - edgeXs[0],
                    edgeYs[1] - (horizonY + backgroundImage.getHeight()));
            g.setColor(snowColor);
            // Snow fills the area below the far cross-section, and then each slanted side, which
            // narrows by one step per row.
            g.fillRect(edgeXs[0], edgeYs[1], edgeXs[1] - edgeXs[0], 112 - edgeYs[1]);
            int leftEdgeX = edgeXs[0] << 16;
            int rightEdgeX = edgeXs[1] << 16;
            for (int y = edgeYs[0]; y < edgeYs[1]; y++)
            {
                g.fillRect(edgeXs[0], y, (leftEdgeX >> 16) - edgeXs[0], 1);
                g.fillRect(rightEdgeX >> 16, y, edgeXs[1] - (rightEdgeX >> 16), 1);
                leftEdgeX += leftSlope;
                rightEdgeX += rightSlope;
            }

            // side walls of the pipe
            int rightWallHeight;
            // A wall is drawn only if its projected height is not 0, since its scale divides by
            // that height. The sign of the scale picks the triangle fill or the slope fill.
            if ((rightWallHeight = ys[1] - ys[0]) != 0)
            {
                ys[2] = ys[3] = ys[1];
                ys[1] = ys[0];
                int rightWallScale = 65536 / rightWallHeight;
                clipQuad(xs, ys, rightWallScale);
                if (xs[0] > 0)
                {
                    // The area right of the clipped wall corner and below it is filled with snow
                    // first, and the wall face is drawn over it.
                    g.fillRect(xs[0], ys[0], 128 - xs[0], 112 - ys[0]);
                }
                if (rightWallScale > 0)
                {
                    fillTriangleDown(xs[0], xs[1], xs[2], xs[3], ys[0], ys[2], ys[3], 1, g);
                }
                else if (rightWallScale < 0)
                {
                    fillSlopeLeft(xs[2], ys[2], xs[0], ys[0], 128, g);
                }
                // The left wall mirrors the right one, spanning x = eyeX - 6400 to - 7680.
                xs[0] = originX + ((eyeX - 6400) * 256 >> 16);
                xs[1] = originX + ((eyeX - 6400 - 1280) * 256 >> 16);
                xs[2] = originX + ((eyeX - 6400) * 256 >> 8);
                xs[3] = originX + ((eyeX - 6400 - 1280) * 256 >> 8);
                ys[0] = originY + ((eyeY + 1280) * 224 >> 16);
                ys[1] = (eyeY * 224 >> 8) + originY;
                int leftWallHeight;
                if ((leftWallHeight = ys[1] - ys[0]) != 0)
                {
                    int leftWallScale = 65536 / leftWallHeight;
                    ys[2] = ys[3] = ys[1];
                    ys[1] = ys[0];
                    int wallTop = ys[1];
                    clipQuad(xs, ys, leftWallScale);
                    g.setColor(snowColor);
                    // wallTop is taken before clipping, so this snow block starts at the unclipped
                    // top row.
                    g.fillRect(0, wallTop, xs[0], 112 - wallTop);
                    if (leftWallScale > 0)
                    {
                        fillTriangleDown(xs[1], xs[0], xs[3], xs[2], ys[0], ys[3], ys[2], 0, g);
                    }
                    else if (leftWallScale < 0)
                    {
                        fillSlopeLeft(xs[2], ys[2], xs[0], ys[0], 0, g);
                    }
                }
            }

            // Depth is -((z - distance) mod 256), from 0 to -255; a depth of 0 is skipped so
            // nothing divides by it, and -depth >> 7 picks size 0 or 1. For treeZ 205 at distance
            // 300, (205 - 300) & 0xff = 161 gives depth -161 and size 1.
            int treeDistance = distance >> 16;
            int tree;
            for (tree = 0; tree < 5; tree++)
            {
                int depth;
                if ((depth = -(treeZ[tree] - treeDistance & 0xff)) != 0)
                {
                    int treeScreenX = ((treeX[tree] - eyeX) * 256 / depth >> 8) + originX;
                    int treeScreenY = ((treeY[tree] - eyeY) * 224 / depth >> 8) + originY;
                    spriteSet.drawAltBackground(g, treeScreenX, treeScreenY, -depth >> 7);
                }
            }
            for (; tree < 10; tree++)
            {
                int depth;
                if ((depth = -(treeZ[tree] - treeDistance & 0xff)) != 0)
                {
                    int treeScreenX = ((treeX[tree] - eyeX) * 256 / depth >> 8) + originX;
                    int treeScreenY = ((treeY[tree] - eyeY) * 224 / depth >> 8) + originY;
                    spriteSet.drawBackground(g, treeScreenX, treeScreenY, -depth >> 7);
                }
            }

            // board trail in the snow
            trailY[0] = height - 1024;
            trailX[0] = tilt + 256;
            trailVisible[0] = 0;
            // A new point is visible only while on the floor, not crashed, below the wall tops and
            // before the finish.
            if (onGround && crashTimer == -1 && height < 0 && finishResult == -1)
            {
                trailVisible[0] = 1;
            }
            trailY[6] = trailY[0];
            trailX[6] = tilt - 256;
            // Trail points keep fixed depths, so older points slide toward the camera as they
            // shift into higher slots.
            for (int i = 0; i < 12; i++)
            {
                trailScreenX[i] = ((trailX[i] - eyeX) * 256 / trailZ[i] >> 8) + originX;
                trailScreenY[i] = (trailY[i] * 224 / trailZ[i] >> 8) + originY;
            }
            // After a wall bounce no trail is drawn. The second edge reuses the visibility flags
            // of the first.
            if (!bounced)
            {
                g.setColor(edgeColor);
                for (int i = 0; i < 5; i++)
                {
                    if (trailVisible[i] == 1 && trailVisible[i + 1] == 1)
                    {
                        g.drawLine(trailScreenX[i], trailScreenY[i], trailScreenX[i + 1], trailScreenY[i + 1]);
                    }
                }
                g.setColor(trailColor);
                for (int i = 0; i < 5; i++)
                {
                    if (trailVisible[i] == 1 && trailVisible[i + 1] == 1)
                    {
                        g.drawLine(trailScreenX[i + 6], trailScreenY[i + 6], trailScreenX[i + 1 + 6],
                                trailScreenY[i + 1 + 6]);
                    }
                }
            }
            // These two are cleared here and set again only if this frame's rail or box scan finds
            // contact; the physics above used last frame's values.
            grinding = false;
            onBox = false;
            lastTilt = tilt;
            int rowDistance;
            // rowDistance is the distance in whole units, 48 per row; row 10, for example, spans
            // 480 to 527.
            int row = (rowDistance = distance >> 16) / 48;
            if (gameMode == 1)
            {
                // the tutorial holds the rider back until each lesson is done
                if (row >= 51 && tutorialStep < 4)
                {
                    // Distances are row × 48 << 16: 6291456 is row 2, 173015040 row 55, 279969792
                    // row 89, 377487360 row 120, and 767557632 row 244, near the end.
                    distance = 6291456;
                }
                else if (row >= 88 && tutorialStep < 6)
                {
                    distance = 173015040;
                }
                else if (row >= 119 && tutorialStep < 8)
                {
                    distance = 279969792;
                }
                else if (row >= 151 && tutorialStep < 11)
                {
                    distance = 377487360;
                }
                else if (row >= 151 && tutorialStep == 11 && distance < 767557632)
                {
                    distance = 767557632;
                }
            }
            // Clamping to rows 1-250 keeps the scanned rows, from row - 1 up to row + 5, inside
            // the track's 256 rows.
            if (row < 1)
            {
                row = 1;
            }
            if (row > 250)
            {
                row = 250;
            }
            row--;
            // With d = rowDistance mod 48, the farthest scanned row (row + 5 of the clamped value)
            // sits at depth d - 240, and each nearer row is 48 units closer; d = 40 puts it at
            // -200.
            int rowOffset = -row * 48 + rowDistance - 288;
            row += 6;
            int rowTile = row * 15;
            if (gameMode == 2)
            {
                // In mode 2 a newly met goal starts trickTimer and plays the task sound once; both
                // timers run for 2000 ms.
                for (int i = 0; i < 5; i++)
                {
                    if (unlockedAchievements[i] && !achievementShown[i])
                    {
                        trickTimer = 0;
                        SoundManager.playTaskComplete();
                        achievementShown[i] = true;
                    }
                }
                if (trickTimer >= 0)
                {
                    trickTimer += frameDelta;
                    if (trickTimer > 2000)
                    {
                        trickTimer = -1;
                    }
                }
                if (bonusTimer >= 0)
                {
                    bonusTimer += frameDelta;
                    if (bonusTimer > 2000)
                    {
                        bonusTimer = -1;
                    }
                }
            }
            // Goals are checked every frame, so a score goal is met the moment points passes its
            // limit.
            checkAchievements();
            // Past lastRow the finish band is drawn. The stage ends once the farthest scanned row
            // reaches lastRow + 7, which is clamped row 249 for lastRow 247 and row 197 for
            // lastRow 195.
            int lastRow = 247;
            if (gameMode == 4)
            {
                lastRow = 195;
            }
            if (rowTile > lastRow * 15)
            {
                // The band is drawn at the depth of row lastRow + 3.
                drawBackgroundBand(-(lastRow + 3) * 48 * 65536 + distance >> 16, eyeX, eyeY, g);
                if (rowTile >= (lastRow + 7) * 15 && !stageComplete)
                {
                    stageComplete = true;
                    finishTime = runTime;
                    finishResult = 0;
                    commitRun();
                    checkAchievements();
                    // Bubble sort into ascending order. Because j < i, the xor swap never pairs a
                    // slot with itself.
                    for (int i = 4; i >= 0; i--)
                    {
                        for (int j = 0; j < i; j++)
                        {
                            if (trickKindCounts[j] > trickKindCounts[i])
                            {
                                trickKindCounts[j] ^= trickKindCounts[i];
                                trickKindCounts[i] ^= trickKindCounts[j];
                                trickKindCounts[j] ^= trickKindCounts[i];
                            }
                        }
                    }
                    // Slots 0 and 1 now hold the two least used kinds. For example, counts 3, 0,
                    // 7, 2 and 5 sort to 0, 2, 3, 5, 7; their average is 1, giving a multiplier of
                    // 268 (about +5%).
                    int averageTricks = trickKindCounts[0] + trickKindCounts[1] >> 1;
                    scoreMultiplier = 256;
                    if (averageTricks >= 1 && averageTricks < 5)
                    {
                        scoreMultiplier = 268;
                    }
                    else if (averageTricks >= 5 && averageTricks < 8)
                    {
                        scoreMultiplier = 281;
                    }
                    else if (averageTricks >= 8 && averageTricks < 14)
                    {
                        scoreMultiplier = 294;
                    }
                    else if (averageTricks >= 14 && averageTricks < 19)
                    {
                        scoreMultiplier = 307;
                    }
                    else if (averageTricks >= 19)
                    {
                        scoreMultiplier = 320;
                    }
                    // goalMultiplier stays 256 unless every goal of the level is met, so a value
                    // above 256 means the level was passed. Level 11 always passes.
                    goalMultiplier = 256;
                    // Each level needs every goal: allFlagsSet(n) takes n as the number of goals
                    // including the score goal.
                    if (levelId == 1)
                    {
                        if (allFlagsSet(5))
                        {
                            goalMultiplier = 281;
                        }
                    }
                    else if (levelId == 2)
                    {
                        if (allFlagsSet(4))
                        {
                            goalMultiplier = 294;
                        }
                    }
                    else if (levelId == 3)
                    {
                        if (allFlagsSet(4))
                        {
                            goalMultiplier = 307;
                        }
                    }
                    else if (levelId == 4)
                    {
                        if (allFlagsSet(4))
                        {
                            goalMultiplier = 320;
                        }
                    }
                    else if (levelId == 5)
                    {
                        if (allFlagsSet(3))
                        {
                            goalMultiplier = 332;
                        }
                    }
                    else if (levelId == 6)
                    {
                        if (allFlagsSet(3))
                        {
                            goalMultiplier = 345;
                        }
                    }
                    else if (levelId == 7)
                    {
                        if (allFlagsSet(3))
                        {
                            goalMultiplier = 358;
                        }
                    }
                    else if (levelId == 8)
                    {
                        if (allFlagsSet(3))
                        {
                            goalMultiplier = 371;
                        }
                    }
                    else if (levelId == 9)
                    {
                        if (allFlagsSet(3))
                        {
                            goalMultiplier = 384;
                        }
                    }
                    else if (levelId == 10)
                    {
                        if (allFlagsSet(3))
                        {
                            goalMultiplier = 396;
                        }
                    }
                    else if (levelId == 11)
                    {
                        goalMultiplier = 409;
                    }
                    // Score with the variety bonus. For example, points 256000 (1000 shown) with
                    // multiplier 281 gives 1000 × 281 >> 8 = 1097.
                    recordScores[recordCount] = (points >> 8) * scoreMultiplier >> 8;
                    if (gameMode == 2)
                    {
                        // Only the bonus part of goalMultiplier is added, on top of whatever
                        // recordScores[0] already holds. With recordCount at 0, that is the score
                        // written just above.
                        recordScores[0] += ((points >> 8) * goalMultiplier >> 8) - (points >> 8);
                        // The score is inserted when hallOfFame.isBetterThanLast accepts it, and
                        // isAtLeastFirst then sets newRecord.
                        if (midlet.hallOfFame != null && midlet.hallOfFame.isBetterThanLast(0, recordScores[0]))
                        {
                            midlet.hallOfFame.insertScore(0, "", recordScores[0]);
                            if (midlet.hallOfFame.isAtLeastFirst(0, recordScores[0]))
                            {
                                newRecord = true;
                            }
                        }
                    }
                    else if (gameMode == 3)
                    {
                        // Mode 3 compares the time after the countdown with bestTime.
                        if (finishTime - 4000 < bestTime)
                        {
                            newRecord = true;
                        }
                    }
                    else if (gameMode == 4 && (bestFlagCount < flagsCollected || bestFlagCount == 0))
                    {
                        newRecord = true;
                    }
                    // finishResult is 2 for a new record, 1 in modes 5 and 1 or for a passed trick
                    // level, and 0 otherwise.
                    if (newRecord)
                    {
                        finishResult = 2;
                    }
                    if (gameMode == 5 || gameMode == 1)
                    {
                        finishResult = 1;
                    }
                    SoundManager.stopTrack();
                    if (gameMode == 2)
                    {
                        if (goalMultiplier > 256)
                        {
                            SoundManager.playHighScore();
                            finishResult = 1;
                            if (newRecord)
                            {
                                finishResult = 2;
                            }
                        }
                        else
                        {
                            finishResult = 0;
                            SoundManager.playMissionOver();
                        }
                    }
                    else if (newRecord)
                    {
                        SoundManager.playHighScore();
                    }
                    else
                    {
                        SoundManager.playMissionOver();
                    }
                }
                // After the finish the rider slows by 2 per ms on the floor. 4000 ms later the end
                // text is built once; the tutorial closes the overlay instead of showing text.
                if (stageComplete && onGround)
                {
                    speed -= frameDelta << 1;
                    if (runTime - finishTime > 4000 && endingPending)
                    {
                        endingPending = false;
                        endingShown = true;
                        textReady = true;
                        if (gameMode == 1)
                        {
                            textReady = false;
                        }
                        else if (gameMode == 2)
                        {
                            // A passed level shows one centred line. A failed one lists the goals
                            // still missing and the score goal, which is the points limit >> 8;
                            // 512000 >> 8 = 2000 for level 1.
                            if (goalMultiplier > 256)
                            {
                                beginText(g, 100, 27);
                                addText(GameMIDlet.getMenuString(20), 16777215, true);
                            }
                            else
                            {
                                beginText(g, 100, 57);
                                addText(GameMIDlet.getMenuString(19), 16777215, false);
                                if (levelId == 1)
                                {
                                    addMissingLines(21, 4, 2000);
                                }
                                else if (levelId == 2)
                                {
                                    addMissingLines(25, 3, 4000);
                                }
                                else if (levelId == 3)
                                {
                                    addMissingLines(29, 3, 5000);
                                }
                                else if (levelId == 4)
                                {
                                    addMissingLines(33, 3, 6000);
                                }
                                else if (levelId == 5)
                                {
                                    addMissingLines(37, 2, 8000);
                                }
                                else if (levelId == 6)
                                {
                                    addMissingLines(74, 2, 9000);
                                }
                                else if (levelId == 7)
                                {
                                    addMissingLines(76, 2, 10000);
                                }
                                else if (levelId == 8)
                                {
                                    addMissingLines(78, 2, 12000);
                                }
                                else if (levelId == 9)
                                {
                                    addMissingLines(80, 2, 13000);
                                }
                                else if (levelId == 10)
                                {
                                    addMissingLines(82, 2, 15000);
                                }
                            }
                        }
                        else if (gameMode == 5)
                        {
                            drawWinScreen(g);
                        }
                        else if (gameMode == 3)
                        {
                            drawTimeScreen(g);
                        }
                        else if (gameMode == 4)
                        {
                            drawRecordScreen(g);
                        }
                    }
                }
            }
            if (speed < 0)
            {
                speed = 0;
            }

            // speed boost markers
            int markerTile = rowTile - 15;
            // Markers are scanned from row + 4 down to row - 1 over all 15 lanes, x from -7168 to
            // 7168 in steps of 1024. markerTile goes +15 across a row and -30 to reach the start
            // of the nearer row.
            int markerZ = rowOffset + 48;
            for (int r = 0; r < 6; r++)
            {
                for (int laneX = -7168; laneX < 8192; laneX += 1024)
                {
                    if (trackTiles[markerTile] == 2 || trackTiles[markerTile] == 7)
                    {
                        // A marker is taken on the floor within 23 of depth -84 and within 1024
                        // plus a quarter of |tilt| sideways. The tile becomes 7, so it pays once
                        // and is then drawn in the second colour.
                        if (crashTimer == -1 && onGround && trackTiles[markerTile] == 2
                                && abs(markerZ - -90 - 6) < 23 && abs(tilt - laneX) <= 1024 + abs(tilt >> 2))
                        {
                            boostEndTime += 900;
                            trackTiles[markerTile] = 7;
                            boostMarkerTaken = true;
                            SoundManager.playPowerUp();
                        }
                        if (trackTiles[markerTile] == 2)
                        {
                            drawBoostMarker(laneX, markerZ, eyeX, eyeY, 6618930, g);
                        }
                        else
                        {
                            drawBoostMarker(laneX, markerZ, eyeX, eyeY, 16018688, g);
                        }
                    }
                    markerTile++;
                }
                markerTile -= 30;
                markerZ += 48;
            }

            // rails and boxes
            int landZ = -45;
            if (!onGround)
            {
                landZ = -60;
            }
            // Seven rows from row + 5 down to row - 1, farthest first, so nearer pieces draw over
            // farther ones.
            int tile = rowTile;
            int tileZ = rowOffset;
            for (int r = 0; r < 7; r++)
            {
                for (int laneX = -7168; laneX < 8192; laneX += 1024)
                {
                    if (trackTiles[tile] == 1)
                    {
                        g.setColor(4112);
                        // A rail continued by its nearer neighbour at the same height gets one
                        // post at its far end; otherwise a second post closes its near end.
                        if (trackTiles[tile - 15] == 1 && trackHeights[tile - 15] == trackHeights[tile])
                        {
                            drawRail(laneX, tileZ, 128, 48, trackHeights[tile], 1, eyeX, eyeY, g);
                        }
                        else
                        {
                            drawRail(laneX, tileZ, 128, 48, trackHeights[tile], 2, eyeX, eyeY, g);
                        }
                        // Only rows 2 and 3 of the scan can span depth -60, where the rider meets
                        // pieces. The lane must also lie within 1152 of tilt, and the grind
                        // balance must not be pinned.
                        if ((r == 3 || r == 2) && crashTimer == -1 && !grinding && tileZ + 48 >= -60 && tileZ <= -60
                                && abs(tilt - laneX) <= 1152 && abs(grindOffset) < 65536)
                        {
                            // Rail top is -3072 + step × 128; step 8, for example, gives -2048.
                            int railY = -3072 + (trackHeights[tile] << 7);
                            // The fall must cross the rail top this frame. Holding a trick key
                            // into the rail is a crash.
                            if (height <= railY && prevHeight >= railY)
                            {
                                if (pressTime == -1)
                                {
                                    spinDirection = 1;
                                    if (angularVelocity < 0)
                                    {
                                        spinDirection = -1;
                                    }
                                    points += frameDelta * 10;
                                    // The rider snaps sideways onto the rail's lane.
                                    lastTilt = laneX;
                                    if (lastLandingX != laneX)
                                    {
                                        // jumping from one rail to another scores a transfer
                                        if (lastLandingX != 1073741824)
                                        {
                                            railCount++;
                                            comboPoints = 65536;
                                            railTransfer = true;
                                            railBonusTimer = 0;
                                            if (railCount == 1)
                                            {
                                                points += 102400;
                                            }
                                            else
                                            {
                                                points += 307200;
                                            }
                                        }
                                        lastLandingX = laneX;
                                    }
                                    this.grindTime += frameDelta;
                                    grindDone = true;
                                    grinding = true;
                                    pumpCount = 0;
                                    tapCount = 0;
                                    if (flipStage == 2)
                                    {
                                        boxToRailDone = true;
                                    }
                                    flipStage = 0;
                                    if (spinStage != 4)
                                    {
                                        spinStage = 1;
                                    }
                                    jumpedFromGround = false;
                                    height = railY;
                                    inRamp = false;
                                    onGround = false;
                                    angularVelocity = 0;
                                }
                                else
                                {
                                    crashPlayer();
                                    crashType = 0;
                                }
                            }
                        }
                    }
                    else if (trackTiles[tile] == 3)
                    {
                        drawBoxPiece(laneX, tileZ, 1024, 48, trackHeights[tile], eyeX, eyeY, tile, g);
                        // Boxes are met sooner on the ground (-45) than in the air (-60). Except
                        // on a respawn frame (respawned is a one-frame flag that the HUD clears),
                        // the lateral test also accepts lastTiltSnapshot, the tilt from the last
                        // frame without a crash.
                        if ((r == 3 || r == 2) && tileZ + 48 >= landZ && tileZ <= -60
                                && (abs(tilt - laneX) <= 900 + abs(tilt >> 2)
                                        || !respawned && abs(lastTiltSnapshot - laneX) <= 900 + abs(tilt >> 2)))
                        {
                            // Landing on the box needs the fall to cross its top this frame with
                            // no trick key held. Being below the top in any other way means
                            // hitting the side, which stops the rider.
                            int boxY = -3072 + (trackHeights[tile] << 7);
                            if (height <= boxY)
                            {
                                if (prevHeight >= boxY && pressTime == -1)
                                {
                                    height = boxY;
                                    inRamp = false;
                                    onGround = false;
                                    onBox = true;
                                    railCount = 0;
                                    spinStage = 0;
                                    pumpCount = 0;
                                    tapCount = 0;
                                    if (flipStage != 4)
                                    {
                                        flipStage = 1;
                                    }
                                    jumpedFromGround = false;
                                    boxLanded = true;
                                    // Coming from a rail rather than the sentinel scores a box
                                    // transfer of 102400 (400 shown).
                                    if (lastLandingX != 1073741824)
                                    {
                                        boxTransfer = true;
                                        boxBonusTimer = 0;
                                        points += 102400;
                                    }
                                    lastLandingX = 1073741824;
                                }
                                else
                                {
                                    // hit the side of the box
                                    if (crashTimer == -1)
                                    {
                                        crashType = 1;
                                        crashPlayer();
                                        inRamp = false;
                                    }
                                    speed = 0;
                                    angularVelocity = 0;
                                }
                            }
                        }
                    }
                    tile++;
                }
                tile -= 30;
                tileZ += 48;
            }
            // Holding down on a rail drops the rider one unit below it, so next frame's crossing
            // test fails and the rider leaves the rail.
            if (grinding && pressedDown)
            {
                height--;
            }

            // stars floating above the track
            int starTile = rowTile - 15;
            int starZ = rowOffset + 48;
            // starFrame starts at 6 for the farthest row and drops by one per nearer row. The scan
            // stops once the rows reach depth 0.
            int starFrame = 6;
            for (int r = 0; r < 6; r++)
            {
                for (int laneX = -7168; laneX < 8192; laneX += 1024)
                {
                    if (trackItems[starTile] > 32 && trackItems[starTile] < 64 && starZ < 0)
                    {
                        // Items sit on the track plane, which drops 5 height units per unit of
                        // depth (-3072 - (512 + z) × 5), raised by (code - 32) × 128, the same way
                        // rails and boxes are placed.
                        int starY = -3072 - (512 + starZ) * 5 + (trackItems[starTile] - 32 << 7);
                        int starScreenX = ((laneX - eyeX) * 256 / starZ >> 8) + originX;
                        int starScreenY = ((starY - eyeY) * 224 / starZ >> 8) + originY;
                        // Pickup needs the lane window, a depth within 8 of -60 and a height
                        // within 2300. The cell is cleared so it pays once, and a star adds 2700
                        // ms of boost.
                        if (abs(tilt - laneX) < 1200 + abs(tilt >> 2) && abs(starZ - -60) < 8
                                && abs(height - starY) < 2300 && crashTimer == -1)
                        {
                            trackItems[starTile] = 0;
                            boostEndTime += 2700;
                            starsCollected++;
                            SoundManager.playSpeedUp();
                            setSpark(starScreenX, starScreenY);
                            sparkFrame = 2;
                        }
                        spriteSet.drawClippedFrame(g, starFrame, starScreenX - (getSpriteWidth(starFrame) >> 1),
                                starScreenY - (getSpriteHeight(starFrame) >> 1));
                    }
                    starTile++;
                }
                starTile -= 30;
                starZ += 48;
                if (starZ > -1)
                {
                    break;
                }
                starFrame--;
            }
            if (gameMode == 4)
            {
                // Flags exist only in mode 4. They work like stars, but their frame counts down
                // from 25 and they add to flagsCollected instead of the boost.
                int flagTile = rowTile - 15;
                int flagZ = rowOffset + 48;
                int flagFrame = 25;
                for (int r = 0; r < 6; r++)
                {
                    for (int laneX = -7168; laneX < 8192; laneX += 1024)
                    {
                        if (trackItems[flagTile] > 64 && flagZ < 0)
                        {
                            int flagY = -3072 - (512 + flagZ) * 5 + (trackItems[flagTile] - 64 << 7);
                            int flagScreenX = ((laneX - eyeX) * 256 / flagZ >> 8) + originX;
                            int flagScreenY = ((flagY - eyeY) * 224 / flagZ >> 8) + originY;
                            if (abs(tilt - laneX) < 1200 + abs(tilt >> 2) && abs(flagZ - -60) < 8
                                    && abs(height - flagY) < 2300 && crashTimer == -1)
                            {
                                trackItems[flagTile] = 0;
                                flagsCollected++;
                                SoundManager.playLippu();
                                setSpark(flagScreenX, flagScreenY);
                                sparkFrame = 21;
                            }
                            spriteSet.drawClippedFrame(g, flagFrame, flagScreenX - (getSpriteWidth(flagFrame) >> 1),
                                    flagScreenY - (getSpriteHeight(flagFrame) >> 1));
                        }
                        flagTile++;
                    }
                    flagTile -= 30;
                    flagZ += 48;
                    if (flagZ > -1)
                    {
                        break;
                    }
                    flagFrame--;
                }
            }
            if (sparkTimer >= 1)
            {
                // the picked up sprite bursts into four quarters
                sparkTimer += frameDelta;
                int halfHeight;
                // The four quarters move apart by halfHeight × age / 128 pixels and vanish after
                // 256 ms; halfHeight 4 at 128 ms, for example, is 4 pixels.
                int spread = (halfHeight = getSpriteHeight(sparkFrame) >> 1) * sparkTimer >> 7;
                int halfWidth = getSpriteWidth(sparkFrame) >> 1;
                for (int cellRow = 0; cellRow < 2; cellRow++)
                {
                    for (int cellColumn = 0; cellColumn < 2; cellColumn++)
                    {
                        spriteSet.drawClippedFrameOffset(g, sparkFrame, sparkX + spread * ((cellColumn << 1) - 1),
                                sparkY + spread * ((cellRow << 1) - 1), halfWidth * cellColumn, halfHeight * cellRow,
                                halfWidth, halfHeight);
                    }
                }
                if (sparkTimer > 256)
                {
                    sparkTimer = -1;
                }
            }
            // A band at depth rowDistance - 72. drawBackgroundBand skips depths of -35 or more, so
            // this band appears only while rowDistance is below 37.
            drawBackgroundBand(-4718592 + distance >> 16, eyeX, eyeY, g);
            // The shadow is drawn at the floor height under the rider, projected at the rider's
            // depth of -90, with a tilted sprite past 170 steps either side.
            if (groundLimit < 0 && !onGround && !grinding && !onBox && !stageComplete)
            {
                // shadow on the snow while in the air
                int shadowY = (groundLimit * 224 / -90 >> 8) + originY;
                if (heading >= 22282240)
                {
                    spriteSet.drawFrame58(g, this.cameraX, shadowY);
                }
                else if (heading <= -22282240)
                {
                    spriteSet.drawFrame59(g, this.cameraX, shadowY);
                }
                else
                {
                    spriteSet.drawFrame57(g, this.cameraX, shadowY);
                }
            }
            if (!onGround && !onBox)
            {
                if (grinding)
                {
                    // On the first grind frame the parity of runTime picks the drift side: odd
                    // starts at -1 and drifts negative, even starts at 0 and drifts positive.
                    // Drift alone pins the balance at ±65536 after about 65536 / 30 ≈ 2185 ms.
                    if (grindDirPending)
                    {
                        if ((runTime & 1) == 1)
                        {
                            grindOffset = -1;
                        }
                        grindDirPending = false;
                    }
                    if (grindOffset >= 0)
                    {
                        grindOffset += frameDelta * 30;
                    }
                    else
                    {
                        grindOffset -= frameDelta * 30;
                    }
                    if (pressedLeft)
                    {
                        grindOffset += frameDelta * 60;
                    }
                    if (pressedRight)
                    {
                        grindOffset -= frameDelta * 60;
                    }
                    if (grindOffset > 65536)
                    {
                        grindOffset = 65536;
                    }
                    if (grindOffset < -65536)
                    {
                        grindOffset = -65536;
                    }
                    // grindOffset >> 7 shifts the rider up to 512 units across the rail.
                    lastTilt += grindOffset >> 7;
                }
            }
            else
            {
                // A floor or box landing resets the balance and re-arms the choice of drift side.
                grindOffset = 0;
                grindDirPending = true;
            }
            tilt = lastTilt;

            // rider pose
            int playerX = this.cameraX;
            int playerY = cameraY;
            if (grinding)
            {
                spriteSet.drawFrame56(g, playerX, playerY);
            }
            else if (crashTimer != -1)
            {
                if (crashType == 0)
                {
                    if (heading <= -15728640)
                    {
                        spriteSet.drawFrame19(g, playerX, playerY);
                    }
                    else if (crashSide == -1)
                    {
                        spriteSet.drawFrame20(g, playerX, playerY);
                    }
                    else if (heading >= 15728640)
                    {
                        spriteSet.drawFrame17(g, playerX, playerY);
                    }
                    else
                    {
                        spriteSet.drawFrame18(g, playerX, playerY);
                    }
                }
                else if (crashTimer < 400)
                {
                    spriteSet.drawFrame15(g, playerX, playerY);
                }
                else
                {
                    spriteSet.drawFrame16(g, playerX, playerY);
                }
            }
            else if (pressTime != -1 && pressTime < 250)
            {
                if (trickDirection == 1)
                {
                    spriteSet.drawFrame68(g, playerX, playerY);
                }
                else
                {
                    spriteSet.drawFrame69(g, playerX, playerY);
                }
            }
            else if (inRamp && !bounced && rampTimer < 500)
            {
                spriteSet.drawFrame34(g, playerX, playerY);
            }
            else if (!onGround && pendingTrickType != 0)
            {
                if (pendingTrickType == 1)
                {
                    spriteSet.drawFrame35(g, playerX, playerY);
                }
                else if (pendingTrickType == 2)
                {
                    spriteSet.drawFrame67(g, playerX, playerY);
                }
                else if (pendingTrickType == 3)
                {
                    spriteSet.drawFrame33(g, playerX, playerY);
                }
                else if (pendingTrickType == 5)
                {
                    int spinFrame;
                    if ((spinFrame = (pressTime - 250) % 1000 / 142) == 0)
                    {
                        spriteSet.drawFrame7(g, playerX, playerY);
                    }
                    else if (spinFrame == 1)
                    {
                        spriteSet.drawFrame8(g, playerX, playerY);
                    }
                    else if (spinFrame == 2)
                    {
                        spriteSet.drawFrame9(g, playerX, playerY);
                    }
                    else if (spinFrame == 3)
                    {
                        spriteSet.drawFrame10(g, playerX, playerY);
                    }
                    else if (spinFrame == 4)
                    {
                        spriteSet.drawFrame11(g, playerX, playerY);
                    }
                    else if (spinFrame == 5)
                    {
                        spriteSet.drawFrame12(g, playerX, playerY);
                    }
                    else
                    {
                        spriteSet.drawFrame13(g, playerX, playerY);
                    }
                }
                else if (pendingTrickType == 4)
                {
                    int flipFrame;
                    if ((flipFrame = (pressTime - 250) % 1000 / 142) == 0)
                    {
                        spriteSet.drawFrame26(g, playerX, playerY);
                    }
                    else if (flipFrame == 1)
                    {
                        spriteSet.drawFrame27(g, playerX, playerY);
                    }
                    else if (flipFrame == 2)
                    {
                        spriteSet.drawFrame28(g, playerX, playerY);
                    }
                    else if (flipFrame == 3)
                    {
                        spriteSet.drawFrame29(g, playerX, playerY);
                    }
                    else if (flipFrame == 4)
                    {
                        spriteSet.drawFrame30(g, playerX, playerY);
                    }
                    else if (flipFrame == 5)
                    {
                        spriteSet.drawFrame31(g, playerX, playerY);
                    }
                    else
                    {
                        spriteSet.drawFrame32(g, playerX, playerY);
                    }
                }
            }
            else if (!onGround && prevHeight >= height && bounced && height < 2048)
            {
                if (heading > 0)
                {
                    spriteSet.drawFrame68(g, playerX, playerY);
                }
                else
                {
                    spriteSet.drawFrame69(g, playerX, playerY);
                }
            }
            else if (stageComplete && abs(heading) < 22282240)
            {
                spriteSet.drawFrame47(g, playerX, playerY);
            }
            else if (heading >= 15728640 && heading < 22282240)
            {
                spriteSet.drawFrame49(g, playerX, playerY);
            }
            else if (heading >= 22282240 && heading < 28835840)
            {
                spriteSet.drawFrame50(g, playerX, playerY);
            }
            else if (heading >= 28835840 && heading < 33554432)
            {
                spriteSet.drawFrame51(g, playerX, playerY);
            }
            else if (heading <= -15728640 && heading > -22282240)
            {
                spriteSet.drawFrame53(g, playerX, playerY);
            }
            else if (heading <= -22282240 && heading > -28835840)
            {
                spriteSet.drawFrame54(g, playerX, playerY);
            }
            else if (heading <= -28835840 && heading >= -33554432)
            {
                spriteSet.drawFrame55(g, playerX, playerY);
            }
            else if (angularVelocity < 524288 && angularVelocity > -524288)
            {
                if (!onBox)
                {
                    spriteSet.drawFrame47(g, playerX, playerY);
                }
                else
                {
                    spriteSet.drawFrame47(g, playerX, playerY + 4);
                }
            }
            else if (angularVelocity >= 524288)
            {
                spriteSet.drawFrame48(g, playerX, playerY);
            }
            else
            {
                spriteSet.drawFrame52(g, playerX, playerY);
            }
            if (gameMode == 3)
            {
                drawSnow(g);
            }
            if (onGround && landingTimer != -1 && abs(heading) < 15728640)
            {
                spriteSet.drawWaveLabel(g, playerX, playerY, runTime, crashTimer, sinTable);
            }
            hud.drawHud(g);
            return;
        }
    }

    /**
     * Minutes are unpadded, seconds have two digits and milliseconds three; 61250 gives "1:01.250".
     */
    public String formatTime(int timeMs)
    {
        int totalSeconds;
        int minutes = (totalSeconds = timeMs / 1000) / 60;
        int seconds = totalSeconds - minutes * 60;
        String millis = String.valueOf(timeMs - totalSeconds * 1000 + 1000).substring(1);
        if (seconds >= 10)
        {
            return minutes + ":" + seconds + "." + millis;
        }
        return minutes + ":0" + seconds + "." + millis;
    }

    /**
     * Stores runTime as this run's checkpoint and returns how far it is behind (positive) or ahead
     * of the record checkpoint. checkpointIndex advances each call and must stay below 8.
     */
    private int computeRecordDelta()
    {
        checkpointTimer = 0;
        runCheckpoints[checkpointIndex] = runTime;
        return runTime - recordTimes[checkpointIndex++];
    }

    public void nextTutorialStep()
    {
        tutorialStep++;
        textReady = true;
        scoreAccum = 0;
    }

    public void drawDigits(int divisor, int digitCount, int value, int x, int y, Graphics g)
    {
        int digitSpacing = getSpriteWidth(36) + 2;
        if (value > divisor * 10 - 1)
        {
            value = divisor * 10 - 1;
        }
        int digitX = x - digitCount * digitSpacing;
        for (int i = digitCount; i > 0; i--)
        {
            int digit = value / divisor;
            value -= digit * divisor;
            spriteSet.drawClippedFrame(g, 36 + digit, digitX, y);
            divisor /= 10;
            digitX += digitSpacing;
        }
    }

    public void projectPoints(int[] xs, int[] ys, int[] zs, int count)
    {
        int screenCenterX = 64;
        int screenCenterY = 56;
        for (int i = 0; i < count; i++)
        {
            // keep points in front of the camera before projecting
            if (zs[i] > -2)
            {
                zs[i] = -2;
            }
            xs[i] = (xs[i] / zs[i] * 256 >> 8) + screenCenterX;
            ys[i] = (ys[i] / zs[i] * 224 >> 8) + screenCenterY;
        }
    }

    public int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    public int wrapMod(int n, int mod)
    {
        for (; n < 0; n += mod) {}
        return n % mod;
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isFinished()
    {
        return finished;
    }

    private synchronized short[] loadSpriteData(String path)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            short frameCount = dataInputStream.readShort();
            short[] frameData = new short[frameCount << 2];
            for (int i = 0; i < frameCount << 2; i++)
            {
                frameData[i] = dataInputStream.readByte();
                if (frameData[i] < 0)
                {
                    frameData[i] &= 127 + (dataInputStream.readByte() << 7);
                }
                i++;
                frameData[i] = dataInputStream.readByte();
                if (frameData[i] < 0)
                {
                    frameData[i] &= 127 + (dataInputStream.readByte() << 7);
                }
                i++;
                frameData[i] = dataInputStream.readByte();
                if (frameData[i] < 0)
                {
                    frameData[i] &= 127 + (dataInputStream.readByte() << 7);
                }
                i++;
                frameData[i] = dataInputStream.readByte();
                if (frameData[i] < 0)
                {
                    frameData[i] &= 127 + (dataInputStream.readByte() << 7);
                }
            }
            dataInputStream.close();
            return frameData;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private int getSpriteWidth(int frame)
    {
        return spriteData[(frame << 2) + 2];
    }

    private int getSpriteHeight(int frame)
    {
        return spriteData[(frame << 2) + 3];
    }

    private void drawRail(int x, int z, int halfWidth, int length, int heightStep, int segments, int eyeX, int eyeY,
            Graphics g)
    {
        int[] zs = new int[4];
        int[] xs = new int[4];
        int[] ys = new int[4];
        if (z < -15)
        {
            int railHeight = heightStep << 7;
            int relativeX = x - eyeX;
            zs[0] = z;
            zs[1] = z;
            zs[2] = z + length;
            if (zs[2] > -2)
            {
                zs[2] = -2;
            }
            zs[3] = zs[2];
            ys[0] = -3072 - ((512 - -zs[0]) * 5 + eyeY - railHeight);
            ys[1] = ys[0];
            xs[0] = relativeX + halfWidth;
            xs[1] = relativeX - halfWidth;
            ys[2] = -3072 - ((512 - -zs[2]) * 5 + eyeY - railHeight);
            ys[3] = ys[2];
            xs[2] = xs[0];
            xs[3] = xs[1];
            projectPoints(xs, ys, zs, 4);
            xs[0] += camShiftX;
            xs[1] += camShiftX;
            xs[2] += camShiftX;
            xs[3] += camShiftX;
            ys[0] += camShiftY;
            ys[1] += camShiftY;
            ys[2] += camShiftY;
            ys[3] += camShiftY;
            clipQuadScaled(xs, ys);
            fillQuad(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], g);

            // posts under the rail
            for (int postZ = z; postZ < z + segments * length; postZ += length)
            {
                if (postZ < -35 && postZ > -256)
                {
                    zs[0] = postZ;
                    zs[1] = postZ;
                    int postY = -3072 - ((512 + postZ) * 5 + eyeY);
                    ys[0] = postY + railHeight;
                    ys[1] = postY;
                    xs[0] = relativeX + halfWidth;
                    xs[1] = relativeX - halfWidth;
                    projectPoints(xs, ys, zs, 2);
                    xs[0] += camShiftX;
                    xs[1] += camShiftX;
                    ys[0] += camShiftY;
                    ys[1] += camShiftY;
                    clampQuad(xs, ys, 2);
                    g.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[1] - ys[0]);
                }
            }
        }
    }

    private void drawBoostMarker(int x, int z, int eyeX, int eyeY, int color, Graphics g)
    {
        int[] zs = new int[3];
        int[] xs = new int[3];
        int[] ys = new int[3];
        g.setColor(color);
        int relativeX = x - eyeX;
        for (int i = 0; i < 3; i++)
        {
            if (z < -35)
            {
                zs[0] = z;
                zs[1] = z + 12;
                zs[2] = zs[1];
                int tipDrop = -((512 + zs[0]) * 5);
                xs[0] = relativeX;
                ys[0] = -3072 + tipDrop - eyeY;
                int baseDrop = -((512 + zs[1]) * 5);
                xs[1] = relativeX - 512;
                xs[2] = relativeX + 512;
                ys[1] = -3072 + baseDrop - eyeY;
                ys[2] = ys[1];
                projectPoints(xs, ys, zs, 3);
                fillTriangleUp(xs[0] + camShiftX, xs[2] + camShiftX, xs[1] + camShiftX, ys[0] + camShiftY,
                        ys[2] + camShiftY, ys[1] + camShiftY, g);
            }
            z += 16;
        }
    }

    private void drawBoxPiece(int x, int z, int halfWidth, int length, int heightStep, int eyeX, int eyeY, int tile,
            Graphics g)
    {
        int[] zs = new int[8];
        int[] xs = new int[8];
        int[] ys = new int[8];
        if (z < -15)
        {
            int boxHeight = heightStep << 7;
            int relativeX = x - eyeX;
            zs[0] = z;
            zs[1] = z;
            zs[2] = z + length;
            zs[3] = zs[2];
            int nearDrop = (512 + zs[0]) * 5 + eyeY - boxHeight;
            ys[0] = -3072 - nearDrop;
            ys[1] = ys[0];
            xs[0] = relativeX + halfWidth;
            xs[1] = relativeX - halfWidth;
            int farDrop = (512 + zs[2]) * 5 + eyeY - boxHeight;
            ys[2] = -3072 - farDrop;
            ys[3] = ys[2];
            xs[2] = xs[0];
            xs[3] = xs[1];
            zs[4] = z;
            zs[5] = z;
            zs[6] = zs[2];
            zs[7] = zs[2];
            ys[4] = -3072 - (nearDrop + boxHeight);
            ys[5] = ys[4];
            xs[4] = relativeX + halfWidth;
            xs[5] = relativeX - halfWidth;
            ys[6] = -3072 - (farDrop + boxHeight);
            ys[7] = ys[6];
            xs[6] = xs[4];
            xs[7] = xs[5];
            projectPoints(xs, ys, zs, 8);
            xs[0] += camShiftX;
            xs[1] += camShiftX;
            xs[2] += camShiftX;
            xs[3] += camShiftX;
            xs[4] += camShiftX;
            xs[5] += camShiftX;
            xs[6] += camShiftX;
            xs[7] += camShiftX;
            ys[0] += camShiftY;
            ys[1] += camShiftY;
            ys[2] += camShiftY;
            ys[3] += camShiftY;
            ys[4] += camShiftY;
            ys[5] += camShiftY;
            ys[6] += camShiftY;
            ys[7] += camShiftY;
            // front face is only visible where the box doesn't continue
            if (trackTiles[tile - 15] != 3 || trackHeights[tile - 15] != trackHeights[tile])
            {
                g.setColor(14257921);
                g.fillRect(xs[2], ys[2], xs[3] - xs[2], ys[6] - ys[2]);
            }
            g.setColor(11235845);
            if (xs[2] > xs[0])
            {
                fillPolygon(xs[0], ys[0], xs[2], ys[2], xs[4], ys[4], xs[6], ys[6], g);
            }
            else if (xs[3] < xs[1])
            {
                fillPolygon(xs[1], ys[1], xs[3], ys[3], xs[5], ys[5], xs[7], ys[7], g);
            }
            g.setColor(16099087);
            fillQuad(xs[0], ys[0], xs[1], ys[0], xs[2], ys[2], xs[3], ys[3], g);
        }
    }

    public void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Graphics g)
    {
        int[] ys = new int[4];
        int[] xs = new int[4];
        int[] slopes = new int[4];
        ys[0] = y1;
        ys[1] = y2;
        ys[2] = y3;
        ys[3] = y4;
        xs[0] = x1;
        xs[1] = x2;
        xs[2] = x3;
        xs[3] = x4;
        // sort the corners from top to bottom
        for (int i = 3; i >= 0; i--)
        {
            for (int j = 0; j < i; j++)
            {
                if (ys[j] > ys[i])
                {
                    ys[j] ^= ys[i];
                    ys[i] ^= ys[j];
                    ys[j] ^= ys[i];
                    xs[j] ^= xs[i];
                    xs[i] ^= xs[j];
                    xs[j] ^= xs[i];
                }
            }
        }
        if (ys[0] <= 112)
        {
            slopes[3] = 0;
            slopes[2] = 0;
            slopes[1] = 0;
            slopes[0] = 0;
            int dy01;
            if ((dy01 = ys[1] - ys[0]) != 0)
            {
                slopes[0] = (xs[1] - xs[0]) * 131072 / dy01;
            }
            int dy02;
            if ((dy02 = ys[2] - ys[0]) != 0)
            {
                slopes[1] = (xs[2] - xs[0]) * 131072 / dy02;
            }
            int dy13;
            if ((dy13 = ys[3] - ys[1]) != 0)
            {
                slopes[2] = (xs[3] - xs[1]) * 131072 / dy13;
            }
            int dy23;
            if ((dy23 = ys[3] - ys[2]) != 0)
            {
                slopes[3] = (xs[3] - xs[2]) * 131072 / dy23;
            }
            if (ys[1] > 112)
            {
                ys[3] = 112;
                ys[2] = 112;
                ys[1] = 112;
            }
            else if (ys[2] > 112)
            {
                ys[3] = 112;
                ys[2] = 112;
            }
            else if (ys[3] > 112)
            {
                ys[3] = 112;
            }
            int rightX;
            int leftX = rightX = xs[0] << 16;
            int y = ys[0];
            // rows are filled two pixels at a time
            if (slopes[1] < slopes[0])
            {
                for (; y < ys[1]; y += 2)
                {
                    g.fillRect(leftX >> 16, y, (rightX - leftX >> 16) + 1, 2);
                    leftX += slopes[1];
                    rightX += slopes[0];
                }
                for (; y < ys[2]; y += 2)
                {
                    g.fillRect(leftX >> 16, y, (rightX - leftX >> 16) + 1, 2);
                    leftX += slopes[1];
                    rightX += slopes[2];
                }
                for (; y < ys[3]; y += 2)
                {
                    g.fillRect(leftX >> 16, y, (rightX - leftX >> 16) + 1, 2);
                    leftX += slopes[3];
                    rightX += slopes[2];
                }
            }
            else
            {
                for (; y < ys[1]; y += 2)
                {
                    g.fillRect(leftX >> 16, y, (rightX - leftX >> 16) + 1, 2);
                    leftX += slopes[0];
                    rightX += slopes[1];
                }
                for (; y < ys[2]; y += 2)
                {
                    g.fillRect(leftX >> 16, y, (rightX - leftX >> 16) + 1, 2);
                    leftX += slopes[2];
                    rightX += slopes[1];
                }
                for (; y < ys[3]; y += 2)
                {
                    g.fillRect(leftX >> 16, y, (rightX - leftX >> 16) + 1, 2);
                    leftX += slopes[2];
                    rightX += slopes[3];
                }
            }
        }
    }

    public void crashPlayer()
    {
        crashedThisRun = true;
        trickStep = 0;
        grinding = false;
        if (crashTimer == -1)
        {
            SoundManager.playFallover();
            crashTimer = 0;
            landingTimer = 0;
        }
        lastRunScore = getRunScore();
        pressTime = -1;
        jumpQueued = false;
        resetTrickState();
        if (streakTime != 1000 && trickScore > 0)
        {
            streakTime = 1000;
        }
        trickScore = 0;
        if (heading <= -15728640)
        {
            crashSide = -1;
            return;
        }
        crashSide = 1;
    }

    public void startRamp()
    {
        angularVelocity = 0;
        if (onGround && !bounced)
        {
            onGround = false;
            inRamp = true;
            rampTimer = 0;
            bounced = true;
            rampDuration = (speed >> 3) + 500;
            if (!stageComplete)
            {
                points += 12800;
            }
            if (comboPoints <= 0)
            {
                comboPoints += 16384;
            }
            jumpedFromGround = false;
        }
    }

    public void resetTrickState()
    {
        bonusPopupTimer = -1;
        bigComboPopupTimer = -1;
        flipSpinStage = 0;
        spinGrabStage = 0;
        flipGrabStage = 0;
        comboPoints = 0;
        comboCount = 0;
        trickBonusCount = 0;
        trickBonusTimer = -1;
    }

    public void drawBackgroundBand(int z, int eyeX, int eyeY, Graphics g)
    {
        int[] ys = new int[2];
        int[] xs = new int[4];
        int[] zs = new int[2];
        if (z < -35)
        {
            int originX = 64 + camShiftX;
            int originY = 56;
            zs[0] = z;
            zs[1] = z;
            int drop = (z + 512) * 5 + eyeY;
            ys[0] = -3072 - drop;
            ys[1] = ys[0] + 4096;
            xs[0] = -3000 - eyeX;
            xs[1] = -3500 - eyeX;
            projectPoints(xs, ys, zs, 2);
            g.setColor(5918784);
            g.fillRect(xs[0] + camShiftX, ys[1] + camShiftY, xs[1] - xs[0], ys[0] - ys[1]);
            xs[2] = ((3500 - eyeX) / zs[0] * 256 >> 8) + originX;
            xs[3] = ((3000 - eyeX) / zs[0] * 256 >> 8) + originX;
            g.fillRect(xs[2], ys[1] + camShiftY, xs[3] - xs[2], ys[0] - ys[1]);
            ys[0] = -3072 - drop + 4096 - 500;
            ys[0] = (ys[0] / zs[0] * 224 >> 8) + originY;
            g.fillRect(xs[3], ys[1] + camShiftY, xs[0] + camShiftX - xs[3], ys[0] - ys[1]);
        }
    }

    public void endTrick()
    {
        if (pressTime >= 250)
        {
            inputDelay = 1000;
            if (pendingTrickType != 5 && pendingTrickType != 4)
            {
                if (grabTime >= 1000)
                {
                    SoundManager.playGrab();
                }
            }
            else if ((pressTime - 250) * 360 / 1000 >= 360)
            {
                SoundManager.playSound720();
            }
        }
        prevTrickType = pendingTrickType;
        pendingTrickType = 0;
        jumpQueued = false;
        lastPressTime = pressTime;
        pressTime = -1;
        newTrickPending = true;
        trickStep = 0;
    }

    public synchronized void releaseMenus()
    {
        for (int i = 0; i < 2; i++)
        {
            if (menuLists[i] != null)
            {
                menuLists[i] = null;
            }
        }
    }

    public synchronized void showList(List list)
    {
        list.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(list);
    }

    private synchronized void showGame()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    private synchronized void updateMenuFlow()
    {
        if (introStage == 0)
        {
            introStage++;
            return;
        }
        if (introStage == 1)
        {
            releaseMenus();
            clearImages();
            for (int i = 0; i < 2; i++)
            {
                menuLists[i] = new List(GameMIDlet.getMenuString(7 + 5 * i), List.IMPLICIT);
                menuLists[i].addCommand(listBackCommand);
            }
            introStage++;
            return;
        }
        if (introStage == 2)
        {
            try
            {
                for (int i = 8; i <= 12; i++)
                {
                    menuLists[0].append(GameMIDlet.getMenuString(i), menuIcons[i - 8]);
                }
                for (int i = 2; i <= 5; i++)
                {
                    menuLists[1].append(i + " " + GameMIDlet.getMenuString(40), null);
                }
            }
            catch (Exception ex) {}
            introStage++;
            return;
        }
        if (introStage == 3)
        {
            showList(menuLists[0]);
            introStage++;
        }
    }

    public boolean isMenuActive()
    {
        return false;
    }

    public synchronized void commandAction(Command command, Displayable displayable)
    {
        super.commandAction(command, displayable);
        Display display = Display.getDisplay(midlet);
        if (displayable == menuLists[0] || displayable == menuLists[1])
        {
            List current = (List) display.getCurrent();
            // Back from the main list finishes the screen; from the second list it returns to the
            // main one. Choosing an item in an IMPLICIT list arrives as List.SELECT_COMMAND and
            // takes the else branch.
            if (command == listBackCommand)
            {
                if (gameState == 3)
                {
                    finished = true;
                    showGame();
                    releaseMenus();
                    return;
                }
                if (gameState == 8)
                {
                    gameState = 3;
                    showList(menuLists[0]);
                    return;
                }
            }
            else
            {
                if (gameState == 3)
                {
                    recordCount = 0;
                    worldType = 1;
                    switch (current.getSelectedIndex())
                    {
                        case 0:
                            worldType = 2;
                            gameMode = 1;
                            resetRun();
                            showGame();
                            return;
                        case 1:
                            gameMode = 2;
                            resetRun();
                            showGame();
                            return;
                        case 2:
                            worldType = 3;
                            gameMode = 3;
                            resetRun();
                            showGame();
                            return;
                        case 3:
                            worldType = 4;
                            gameMode = 4;
                            resetRun();
                            showGame();
                            return;
                        case 4:
                            // State 8 is reused for the second list. introStage is past 4 by then,
                            // so update's updateMenuFlow call does nothing.
                            gameState = 8;
                            showList(menuLists[1]);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (gameState == 8)
                {
                    worldType = 1;
                    gameMode = 5;
                    selectedLevel = current.getSelectedIndex() + 2;
                    resetRun();
                    showGame();
                }
            }
        }
    }

    public void hideNotify()
    {
        if (gameState == 1 && gameActive && !isPaused())
        {
            pause();
            showMenu();
        }
    }

    public void drawBox(int y, int width, int height, int fillColor, Graphics g)
    {
        int x = 128 - width >> 1;
        g.setColor(0);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y + 1, 1, height - 1);
        g.fillRect(x + width - 1, y + 1, 1, height - 1);
        g.fillRect(x, y + height, width, 1);
        g.setColor(16777215);
        x++;
        y++;
        width -= 2;
        height -= 2;
        g.fillRect(x, y, width, 2);
        g.fillRect(x, y + height - 1, width, 2);
        g.fillRect(x, y + 2, 2, height - 3);
        g.fillRect(x + width - 2, y + 2, 2, height - 3);
        x += 2;
        y += 2;
        width -= 4;
        height -= 3;
        spriteSet.fillRectangle(x, y, width, height, fillColor, g);
    }

    public void drawButton(int y, int width, int height, int fillColor, Graphics g)
    {
        int boxX = 128 - width >> 1;
        g.drawImage(coachImage, 6, 16, 0);
        int coachHalfWidth;
        int tailSize = (coachHalfWidth = coachImage.getWidth() >> 1) >> 1;
        spriteSet.fillRectangle(boxX + 1, y + 1, width - 2, height - 1, fillColor, g);
        int tailX = 6 + coachHalfWidth;
        spriteSet.drawBarFill(tailX, y, tailSize, fillColor, g);
        g.setColor(0);
        g.fillRect(boxX, y + 1, tailX - boxX, 1);
        g.fillRect(tailX + tailSize + 2, y + 1, boxX + width - (tailX + tailSize + 2), 1);
        g.drawLine(tailX - 1, y - 1 - tailSize, tailX + tailSize + 1, y + 1);
        g.fillRect(tailX - 1, y - tailSize, 1, tailSize + 1);
        g.fillRect(boxX, y + 1, 1, height - 1);
        g.fillRect(boxX + width - 1, y + 1, 1, height - 1);
        g.fillRect(boxX, y + height, width, 1);
    }

    public void beginText(Graphics g, int width, int height)
    {
        textTimer = 0;
        textPage = 0;
        overlayActive = true;
        textAdded = false;
        font = g.getFont();
        fontHeight = font.getHeight();
        this.wrapWidth = width;
        this.wrapWidth -= 25;
        this.viewHeight = height;
        linesPerPage = this.viewHeight / fontHeight;
        lineCount = 0;
        for (int i = 0; i < 200; i++)
        {
            lines[i] = null;
        }
        menuRedraw = true;
        System.gc();
    }

    public void addText(String text, int color, boolean centered)
    {
        int endIndex = 0;
        int startIndex = 0;
        String separator = "\n";
        if (text.equals("\n"))
        {
            lines[lineCount] = "";
            lineCentered[lineCount] = centered;
            lineCount++;
        }
        else
        {
            while (endIndex < text.length())
            {
                if ((endIndex = text.indexOf(separator, startIndex)) == -1)
                {
                    endIndex = text.length();
                }
                String part = text.substring(startIndex, endIndex);
                if (startIndex == endIndex)
                {
                    lines[lineCount] = "";
                    lineColor[lineCount] = color;
                    lineCentered[lineCount] = centered;
                    lineCount++;
                }
                else
                {
                    wrapText(part, color, centered);
                }
                startIndex = endIndex + separator.length();
            }
        }
        textAdded = true;
        if (linesPerPage == 0)
        {
            pageCount = 1;
        }
        else
        {
            pageCount = lineCount / linesPerPage;
        }
        System.gc();
    }

    public void wrapText(String text, int color, boolean centered)
    {
        Font font = this.font;
        int lastBreak = -1;
        int lineStart = 0;
        int searchFrom = 0;
        while (lineStart < text.length())
        {
            int spaceIndex;
            if ((spaceIndex = text.indexOf(32, searchFrom)) == -1)
            {
                spaceIndex = text.length();
            }
            String candidate = text.substring(lineStart, spaceIndex);
            int candidateWidth;
            if ((candidateWidth = font.stringWidth(candidate)) <= wrapWidth && spaceIndex != text.length())
            {
                // still fits, try to add the next word
                lastBreak = spaceIndex;
                searchFrom = spaceIndex + 1;
                continue;
            }
            if (lineStart < lastBreak)
            {
                if (spaceIndex == text.length() && candidateWidth <= wrapWidth)
                {
                    lastBreak = text.length();
                }
                String line = text.substring(lineStart, lastBreak);
                lines[this.lineCount] = line;
                lineColor[this.lineCount] = color;
                lineCentered[this.lineCount] = centered;
                this.lineCount++;
                searchFrom = lineStart = lastBreak + 1;
                continue;
            }
            lines[this.lineCount] = candidate;
            lineColor[this.lineCount] = color;
            lineCentered[this.lineCount] = centered;
            this.lineCount++;
            lineStart = spaceIndex;
        }
        for (int i = this.lineCount; i < lines.length; i++)
        {
            lines[i] = null;
        }
        System.gc();
    }

    public void drawText(Graphics g, int top)
    {
        g.getFont();
        int lineY = top;
        int firstLine;
        int endLine;
        if ((endLine = (firstLine = textPage * linesPerPage) + linesPerPage) > lineCount)
        {
            endLine = lineCount;
        }
        for (int i = firstLine; i < endLine; i++)
        {
            drawTextLine(g, lines[i], lineY, lineColor[i], lineCentered[i]);
            lineY += fontHeight;
        }
        int arrowFrame = 0;
        int halfArrowHeight = getSpriteHeight(arrowFrame) >> 1;
        int bounce = sinTable[tickTime >> 4 & 0xff] * halfArrowHeight >> 9;
        if (textPage > 0)
        {
            spriteSet.drawCenteredFrame1(g, top - 0 - 8 + bounce - (getSpriteHeight(arrowFrame) >> 1));
        }
        if ((textPage + 1) * linesPerPage < lineCount)
        {
            spriteSet.drawClippedFrame(g, arrowFrame, 128 - getSpriteWidth(arrowFrame) >> 1,
                    top + viewHeight + 2 - bounce - (getSpriteHeight(arrowFrame) >> 1) + 8);
            return;
        }
        int doneFrame = 14;
        spriteSet.drawClippedFrame(g, doneFrame, 128 - getSpriteWidth(doneFrame) >> 1,
                top + viewHeight + 0 - (getSpriteHeight(doneFrame) >> 1) + 8);
    }

    private void drawTextLine(Graphics g, String text, int y, int color, boolean centered)
    {
        int x;
        if (centered)
        {
            x = 128 - g.getFont().stringWidth(text) >> 1;
        }
        else
        {
            x = 14;
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void commitRun()
    {
        comboPoints = 0;
        if (trickScore > 0)
        {
            lastRunScore = getRunScore();
            lastComboCount = comboCount;
            streakTime = 1000;
            if (lastRunScore >> 8 >= 2500)
            {
                SoundManager.stopTrack();
            }
            points += lastRunScore;
            if (comboCount > bestCombo)
            {
                bestCombo = comboCount;
            }
            trickScore = 0;
            resetTrickState();
        }
    }

    public String getTitle()
    {
        return "";
    }

    public void onCleanup() {}

    public boolean isPausable()
    {
        return false;
    }

    public void drawSnow(Graphics g)
    {
        int sway = 6;
        g.setColor(16119285);
        int fall = frameDelta * 224 >> 6;
        int phase = runTime >> 2;
        for (int i = 0; i < 14; i++)
        {
            snowY[i] += fall;
            int flakeX = snowX[i] + (sinTable[phase & 0xff] * sway >> 8);
            int flakeY;
            if ((flakeY = snowY[i] >> 8) > 112)
            {
                snowY[i] = snowY[i] - 28672;
            }
            g.fillRect(flakeX, flakeY, 3, 3);
            phase += 45;
        }
    }

    public boolean allFlagsSet(int count)
    {
        int setCount = 0;
        for (int i = 0; i < count; i++)
        {
            if (unlockedAchievements[i])
            {
                setCount++;
            }
        }
        if (setCount == count)
        {
            return true;
        }
        return false;
    }

    public void addResultLine(int value, boolean positive)
    {
        int color = 16777215;
        String prefix = "-";
        if (positive)
        {
            color = 13158600;
            prefix = "+";
        }
        addText(prefix + GameMIDlet.getMenuString(14) + " " + value + " " + GameMIDlet.getMenuString(88), color, false);
    }

    public void addLevelLines(int baseLabel, int count)
    {
        for (int i = 0; i < count; i++)
        {
            int color = 16777215;
            String prefix = "-";
            if (unlockedAchievements[i])
            {
                color = 13158600;
                prefix = "+";
            }
            addText(prefix + GameMIDlet.getMenuString(baseLabel + i), color, false);
        }
    }

    public void addMissingLines(int baseLabel, int count, int scoreGoal)
    {
        for (int i = 0; i < count; i++)
        {
            if (!unlockedAchievements[i])
            {
                addText("-" + GameMIDlet.getMenuString(baseLabel + i), 16777215, false);
            }
        }
        if (!unlockedAchievements[count])
        {
            addText("-" + GameMIDlet.getMenuString(14) + " " + scoreGoal + " " + GameMIDlet.getMenuString(88), 16777215, false);
        }
    }

    public void setSpark(int x, int y)
    {
        this.sparkX = x;
        this.sparkY = y;
        sparkTimer = 1;
    }

    private void checkAchievements()
    {
        if (gameMode == 2)
        {
            if (levelId == 1)
            {
                int trickKinds = 0;
                for (int i = 0; i < 5; i++)
                {
                    if (trickKindCounts[i] > 0)
                    {
                        trickKinds++;
                    }
                }
                if (trickTotal >= 10)
                {
                    unlockedAchievements[0] = true;
                }
                if (trickKinds >= 3)
                {
                    unlockedAchievements[1] = true;
                }
                if (grindDone)
                {
                    unlockedAchievements[2] = true;
                }
                if (boostMarkerTaken)
                {
                    unlockedAchievements[3] = true;
                }
                if (points > 512000)
                {
                    unlockedAchievements[4] = true;
                    return;
                }
            }
            else if (levelId == 2)
            {
                if (spinGrabStage == 3)
                {
                    unlockedAchievements[0] = true;
                }
                if (boxLanded)
                {
                    unlockedAchievements[1] = true;
                }
                if (starsCollected != 0)
                {
                    unlockedAchievements[2] = true;
                }
                if (points > 1024000)
                {
                    unlockedAchievements[3] = true;
                    return;
                }
            }
            else if (levelId == 3)
            {
                if (bestCombo >= 3)
                {
                    unlockedAchievements[0] = true;
                }
                if (starsCollected >= 2)
                {
                    unlockedAchievements[1] = true;
                }
                if (railTransfer)
                {
                    unlockedAchievements[2] = true;
                }
                if (points > 1280000)
                {
                    unlockedAchievements[3] = true;
                    return;
                }
            }
            else if (levelId == 4)
            {
                if (bestCombo >= 8)
                {
                    unlockedAchievements[0] = true;
                }
                if (starsCollected >= 3)
                {
                    unlockedAchievements[1] = true;
                }
                if (boxTransfer)
                {
                    unlockedAchievements[2] = true;
                }
                if (points > 1536000)
                {
                    unlockedAchievements[3] = true;
                    return;
                }
            }
            else if (levelId == 5)
            {
                if (bestCombo >= 10)
                {
                    unlockedAchievements[0] = true;
                }
                // this goal is lost as soon as the rider falls
                if (!crashedThisRun)
                {
                    unlockedAchievements[1] = true;
                }
                else
                {
                    unlockedAchievements[1] = false;
                    if (achievementShown[1])
                    {
                        bonusTimer = 0;
                        achievementShown[1] = false;
                    }
                }
                if (points > 2048000)
                {
                    unlockedAchievements[2] = true;
                    return;
                }
            }
            else if (levelId == 6)
            {
                if (longFlipStage == 2)
                {
                    unlockedAchievements[0] = true;
                }
                if (bestCombo >= 12)
                {
                    unlockedAchievements[1] = true;
                }
                if (points > 2304000)
                {
                    unlockedAchievements[2] = true;
                    return;
                }
            }
            else if (levelId == 7)
            {
                if (flipSpinStage == 3)
                {
                    unlockedAchievements[0] = true;
                }
                if (boxToRailDone)
                {
                    unlockedAchievements[1] = true;
                }
                if (points > 2560000)
                {
                    unlockedAchievements[2] = true;
                    return;
                }
            }
            else if (levelId == 8)
            {
                if (flipGrabStage == 3)
                {
                    unlockedAchievements[0] = true;
                }
                if (railTransfer)
                {
                    unlockedAchievements[1] = true;
                }
                if (points > 3072000)
                {
                    unlockedAchievements[2] = true;
                    return;
                }
            }
            else if (levelId == 9)
            {
                if (maxPumped)
                {
                    unlockedAchievements[0] = true;
                }
                if (spinBonusReady)
                {
                    unlockedAchievements[1] = true;
                }
                if (points > 3328000)
                {
                    unlockedAchievements[2] = true;
                    return;
                }
            }
            else if (levelId == 10)
            {
                if (bonusReady)
                {
                    unlockedAchievements[0] = true;
                }
                if (bestCombo >= 15)
                {
                    unlockedAchievements[1] = true;
                }
                if (points > 3840000)
                {
                    unlockedAchievements[2] = true;
                }
            }
        }
    }

    private int getRunScore()
    {
        if (comboCount < 2)
        {
            return trickScore;
        }
        return trickScore * comboCount;
    }

    private void commitBestTime(int time)
    {
        for (int i = 0; i < 8; i++)
        {
            recordTimes[i] = runCheckpoints[i];
        }
        bestTime = time;
    }

    private void resetInput()
    {
        pressedRight = false;
        pressedLeft = false;
        pressedDown = false;
        jumpQueued = false;
    }

    private synchronized int findFreeLane(int offset)
    {
        // snap to the middle of the current row
        distance = (distance >> 16) / 48 * 48 + 24 << 16;
        int row = (distance >> 16) / 48;
        row += 2;
        int rowTile = row * 15;
        int firstLane;
        int endLane;
        int laneStep;
        if (heading > 0)
        {
            firstLane = 3;
            endLane = 11;
            laneStep = 1;
        }
        else
        {
            firstLane = 11;
            endLane = 3;
            laneStep = -1;
        }
        for (int lane = firstLane; lane != endLane; lane += laneStep)
        {
            // look around the lane to make sure there are no boxes
            int boxCount = 0;
            for (int rowOffset = -1; rowOffset <= 1; rowOffset++)
            {
                for (int column = lane - 2; column <= lane + 2; column++)
                {
                    if (trackTiles[rowOffset * 15 + column + rowTile] == 3)
                    {
                        boxCount++;
                    }
                }
            }
            if (boxCount == 0)
            {
                return 15 - lane;
            }
        }
        return 0;
    }

    private void drawWinScreen(Graphics g)
    {
        beginText(g, 100, 57);
        int basePoints = points >> 8;
        addText(GameMIDlet.getMenuString(15), 16777215, false);
        addText("" + basePoints + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
        addText(GameMIDlet.getMenuString(16), 16777215, false);
        addText("+" + ((basePoints * scoreMultiplier >> 8) - basePoints) + GameMIDlet.getMenuString(28) + "\n", 16777215,
                false);
        addText(GameMIDlet.getMenuString(18), 16777215, false);
        addText("" + recordScores[recordCount] + GameMIDlet.getMenuString(28), 16777215, false);
    }

    private void drawTimeScreen(Graphics g)
    {
        beginText(g, 100, 57);
        addText(GameMIDlet.getMenuString(48), 16777215, false);
        addText(formatTime(finishTime - 4000), 16777215, false);
        addText(GameMIDlet.getMenuString(49), 16777215, false);
        if (newRecord)
        {
            addText("- " + formatTime(bestTime - (finishTime - 4000)), 6618930, false);
            commitBestTime(finishTime - 4000);
            return;
        }
        addText("+ " + formatTime(finishTime - 4000 - bestTime), 16711680, false);
    }

    private void drawRecordScreen(Graphics g)
    {
        beginText(g, 100, 57);
        addText(GameMIDlet.getMenuString(50), 16777215, false);
        addText("" + flagsCollected, 16777215, false);
        addText(GameMIDlet.getMenuString(49), 16777215, false);
        if (newRecord)
        {
            addText("+ " + (flagsCollected - bestFlagCount) + " " + GameMIDlet.getMenuString(36), 6618930, false);
            bestFlagCount = flagsCollected;
        }
        else
        {
            addText("- " + (bestFlagCount - flagsCollected) + " " + GameMIDlet.getMenuString(36), 16711680, false);
        }
        if (bestFlagCount == 0)
        {
            bestFlagCount = flagsCollected;
        }
    }

    public static int getSpeed(SnowboardScreen screen)
    {
        return screen.speed;
    }

    public static int getSpriteHeightOf(SnowboardScreen screen, int frame)
    {
        return screen.getSpriteHeight(frame);
    }

    public static int getSpriteWidthOf(SnowboardScreen screen, int frame)
    {
        return screen.getSpriteWidth(frame);
    }

    public static int getSpeedCap(SnowboardScreen screen)
    {
        return screen.speedCap;
    }

    public static int getGameMode(SnowboardScreen screen)
    {
        return screen.gameMode;
    }

    public static int addScoreAccum(SnowboardScreen screen, int delta)
    {
        return screen.scoreAccum += delta;
    }

    public static int getFrameDelta(SnowboardScreen screen)
    {
        return screen.frameDelta;
    }

    public static int getTutorialStep(SnowboardScreen screen)
    {
        return screen.tutorialStep;
    }

    public static int getRunTime(SnowboardScreen screen)
    {
        return screen.runTime;
    }

    public static int getTutorialGrabState(SnowboardScreen screen)
    {
        return screen.tutorialGrabState;
    }

    public static int getScoreAccum(SnowboardScreen screen)
    {
        return screen.scoreAccum;
    }

    public static int setPoints(SnowboardScreen screen, int value)
    {
        screen.points = value;
        return value;
    }

    public static int setTrickScore(SnowboardScreen screen, int value)
    {
        screen.trickScore = value;
        return value;
    }

    public static int getTutorialRotationState(SnowboardScreen screen)
    {
        return screen.tutorialRotationState;
    }

    public static int setDistance(SnowboardScreen screen, int value)
    {
        screen.distance = value;
        return value;
    }

    public static int getGrindTime(SnowboardScreen screen)
    {
        return screen.grindTime;
    }

    public static int getFlipStage(SnowboardScreen screen)
    {
        return screen.flipStage;
    }

    public static int getSpinStage(SnowboardScreen screen)
    {
        return screen.spinStage;
    }

    public static int addComboPoints(SnowboardScreen screen, int delta)
    {
        return screen.comboPoints += delta;
    }

    public static int getLastComboCount(SnowboardScreen screen)
    {
        return screen.lastComboCount;
    }

    public static int getComboPoints(SnowboardScreen screen)
    {
        return screen.comboPoints;
    }

    public static int setComboPoints(SnowboardScreen screen, int value)
    {
        screen.comboPoints = value;
        return value;
    }

    public static int getAirborneCount(SnowboardScreen screen)
    {
        return screen.airborneCount;
    }

    public static int addAirborneCount(SnowboardScreen screen, int delta)
    {
        return screen.airborneCount += delta;
    }

    public static int getLastFrameDelta(SnowboardScreen screen)
    {
        return screen.lastFrameDelta;
    }

    public static int getPoints(SnowboardScreen screen)
    {
        return screen.points;
    }

    public static int getFlagsCollected(SnowboardScreen screen)
    {
        return screen.flagsCollected;
    }

    public static boolean isStageComplete(SnowboardScreen screen)
    {
        return screen.stageComplete;
    }

    public static int getFinishTime(SnowboardScreen screen)
    {
        return screen.finishTime;
    }

    public static SpriteDrawer getSpriteSet(SnowboardScreen screen)
    {
        return screen.spriteSet;
    }

    public static int getPendingTrickType(SnowboardScreen screen)
    {
        return screen.pendingTrickType;
    }

    public static int subComboPoints(SnowboardScreen screen, int delta)
    {
        return screen.comboPoints -= delta;
    }

    public static void commitRunOf(SnowboardScreen screen)
    {
        screen.commitRun();
    }

    public static int getRunScoreOf(SnowboardScreen screen)
    {
        return screen.getRunScore();
    }

    public static int getTrickScore(SnowboardScreen screen)
    {
        return screen.trickScore;
    }

    public static int getStreakTime(SnowboardScreen screen)
    {
        return screen.streakTime;
    }

    public static int getLastRunScore(SnowboardScreen screen)
    {
        return screen.lastRunScore;
    }

    public static int getCrashTimer(SnowboardScreen screen)
    {
        return screen.crashTimer;
    }

    public static int[] getSinTable(SnowboardScreen screen)
    {
        return screen.sinTable;
    }

    public static int subStreakTime(SnowboardScreen screen, int delta)
    {
        return screen.streakTime -= delta;
    }

    public static int getTrickBonusCount(SnowboardScreen screen)
    {
        return screen.trickBonusCount;
    }

    public static int nextTrickBonus(SnowboardScreen screen)
    {
        return screen.trickBonusCount++;
    }

    public static int setTrickBonusTimer(SnowboardScreen screen, int value)
    {
        screen.trickBonusTimer = value;
        return value;
    }

    public static int getTrickBonusTimer(SnowboardScreen screen)
    {
        return screen.trickBonusTimer;
    }

    public static int addTrickBonusTimer(SnowboardScreen screen, int delta)
    {
        return screen.trickBonusTimer += delta;
    }

    public static int getRailBonusTimer(SnowboardScreen screen)
    {
        return screen.railBonusTimer;
    }

    public static int addRailBonusTimer(SnowboardScreen screen, int delta)
    {
        return screen.railBonusTimer += delta;
    }

    public static int setRailBonusTimer(SnowboardScreen screen, int value)
    {
        screen.railBonusTimer = value;
        return value;
    }

    public static int getTapBonusTimer(SnowboardScreen screen)
    {
        return screen.tapBonusTimer;
    }

    public static int addTapBonusTimer(SnowboardScreen screen, int delta)
    {
        return screen.tapBonusTimer += delta;
    }

    public static int setTapBonusTimer(SnowboardScreen screen, int value)
    {
        screen.tapBonusTimer = value;
        return value;
    }

    public static int getBoxBonusTimer(SnowboardScreen screen)
    {
        return screen.boxBonusTimer;
    }

    public static int addBoxBonusTimer(SnowboardScreen screen, int delta)
    {
        return screen.boxBonusTimer += delta;
    }

    public static int setBoxBonusTimer(SnowboardScreen screen, int value)
    {
        screen.boxBonusTimer = value;
        return value;
    }

    public static int getComboCount(SnowboardScreen screen)
    {
        return screen.comboCount;
    }

    public static int getBonusPopupTimer(SnowboardScreen screen)
    {
        return screen.bonusPopupTimer;
    }

    public static int setBonusPopupTimer(SnowboardScreen screen, int value)
    {
        screen.bonusPopupTimer = value;
        return value;
    }

    public static int getBigComboPopupTimer(SnowboardScreen screen)
    {
        return screen.bigComboPopupTimer;
    }

    public static int setBigComboPopupTimer(SnowboardScreen screen, int value)
    {
        screen.bigComboPopupTimer = value;
        return value;
    }

    public static int getPressTime(SnowboardScreen screen)
    {
        return screen.pressTime;
    }

    public static int getInputDelay(SnowboardScreen screen)
    {
        return screen.inputDelay;
    }

    public static int getTrickTimer(SnowboardScreen screen)
    {
        return screen.trickTimer;
    }

    public static int getBonusTimer(SnowboardScreen screen)
    {
        return screen.bonusTimer;
    }

    public static int addBigComboPopupTimer(SnowboardScreen screen, int delta)
    {
        return screen.bigComboPopupTimer += delta;
    }

    public static int addBonusPopupTimer(SnowboardScreen screen, int delta)
    {
        return screen.bonusPopupTimer += delta;
    }

    public static int getRailCount(SnowboardScreen screen)
    {
        return screen.railCount;
    }

    public static int getPrevTrickType(SnowboardScreen screen)
    {
        return screen.prevTrickType;
    }

    public static int getLastPressTime(SnowboardScreen screen)
    {
        return screen.lastPressTime;
    }

    public static int subInputDelay(SnowboardScreen screen, int delta)
    {
        return screen.inputDelay -= delta;
    }

    public static boolean isGrinding(SnowboardScreen screen)
    {
        return screen.grinding;
    }

    public static int getGrindOffset(SnowboardScreen screen)
    {
        return screen.grindOffset;
    }

    public static int getStartTimer(SnowboardScreen screen)
    {
        return screen.startTimer;
    }

    public static int getCheckpointIndex(SnowboardScreen screen)
    {
        return screen.checkpointIndex;
    }

    public static int getDistance(SnowboardScreen screen)
    {
        return screen.distance;
    }

    public static int setCheckpointDelta(SnowboardScreen screen, int value)
    {
        screen.checkpointDelta = value;
        return value;
    }

    public static int nextRecordDelta(SnowboardScreen screen)
    {
        return screen.computeRecordDelta();
    }

    public static int getCheckpointTimer(SnowboardScreen screen)
    {
        return screen.checkpointTimer;
    }

    public static int getBestTime(SnowboardScreen screen)
    {
        return screen.bestTime;
    }

    public static int addCheckpointTimer(SnowboardScreen screen, int delta)
    {
        return screen.checkpointTimer += delta;
    }

    public static int setCheckpointTimer(SnowboardScreen screen, int value)
    {
        screen.checkpointTimer = value;
        return value;
    }

    public static int getCheckpointDelta(SnowboardScreen screen)
    {
        return screen.checkpointDelta;
    }

    public static boolean isTextReady(SnowboardScreen screen)
    {
        return screen.textReady;
    }

    public static boolean setMenuRedraw(SnowboardScreen screen, boolean value)
    {
        screen.menuRedraw = value;
        return value;
    }

    public static boolean isOverlayActive(SnowboardScreen screen)
    {
        return screen.overlayActive;
    }

    public static int addTextTimer(SnowboardScreen screen, int delta)
    {
        return screen.textTimer += delta;
    }

    public static boolean isMenuRedraw(SnowboardScreen screen)
    {
        return screen.menuRedraw;
    }

    public static int getBestFlagCount(SnowboardScreen screen)
    {
        return screen.bestFlagCount;
    }

    public static int getRecordCount(SnowboardScreen screen)
    {
        return screen.recordCount;
    }

    public static int getLevelId(SnowboardScreen screen)
    {
        return screen.levelId;
    }

    public static boolean[] getUnlockedAchievements(SnowboardScreen screen)
    {
        return screen.unlockedAchievements;
    }

    public static boolean isFirstRun(SnowboardScreen screen)
    {
        return screen.firstRun;
    }

    public static boolean isEndingPending(SnowboardScreen screen)
    {
        return screen.endingPending;
    }

    public static int getGoalMultiplier(SnowboardScreen screen)
    {
        return screen.goalMultiplier;
    }

    public static boolean isHintPending(SnowboardScreen screen)
    {
        return screen.hintPending;
    }

    public static boolean setTextReady(SnowboardScreen screen, boolean value)
    {
        screen.textReady = value;
        return value;
    }

    public static boolean setHintPending(SnowboardScreen screen, boolean value)
    {
        screen.hintPending = value;
        return value;
    }

    public static int[] getLevelScores(SnowboardScreen screen)
    {
        return screen.recordScores;
    }

    public static boolean isNewRecord(SnowboardScreen screen)
    {
        return screen.newRecord;
    }

    public static boolean setNewRecord(SnowboardScreen screen, boolean value)
    {
        screen.newRecord = value;
        return value;
    }

    public static boolean setFirstRun(SnowboardScreen screen, boolean value)
    {
        screen.firstRun = value;
        return value;
    }

    public static int nextLevelId(SnowboardScreen screen)
    {
        return screen.levelId++;
    }

    public static int nextRecordCount(SnowboardScreen screen)
    {
        return screen.recordCount++;
    }

    public static int getSelectedLevel(SnowboardScreen screen)
    {
        return screen.selectedLevel;
    }

    public static boolean isResultShown(SnowboardScreen screen)
    {
        return screen.resultShown;
    }

    public static boolean setResultShown(SnowboardScreen screen, boolean value)
    {
        screen.resultShown = value;
        return value;
    }

    public static int setGameState(SnowboardScreen screen, int value)
    {
        screen.gameState = value;
        return value;
    }

    public static int setStateStep(SnowboardScreen screen, int value)
    {
        screen.introStage = value;
        return value;
    }

    public static boolean setRunning(SnowboardScreen screen, boolean value)
    {
        screen.running = value;
        return value;
    }

    public static boolean isRespawned(SnowboardScreen screen)
    {
        return screen.respawned;
    }

    public static boolean setRespawned(SnowboardScreen screen, boolean value)
    {
        screen.respawned = value;
        return value;
    }
}
