/*
 * Runs the whole game as one state machine on a single canvas. run() repaints about every 50 ms.
 * Each paint merges the key events that arrived since the last frame into the keys/prevKeys
 * bitmasks, then acts on screenState: loaders, menus, character select, battle, pause, help,
 * dialogs and a purchase flow. A screen hands over by assigning screenState, often together with
 * loadStepIndex, and the new screen runs on the next frame. Large data is loaded one step per
 * frame under drawLoading's bar and freed with releaseResources or FrameSet.release before the
 * next screen loads. Settings and progress are kept in the record store "FTG7" as a fixed byte
 * layout that saveSettings and loadSettings write and read in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so that run() can drive the frames. TextTable supplies the string tables
 * used here, such as character names, help pages, banners and teaching lines. Nearly all state is
 * static, so it is shared by the menu, select, battle and dialog code and by every instance.
 */
public final class BattleCanvas extends Canvas implements Runnable, TextTable {
    /**
     * Set at the start of every paint call and used by all the static draw helpers. Those helpers
     * therefore draw correctly only while a paint is running.
     */
    private static Graphics screenGraphics = null;
    /**
     * Common definition, trigger and data tables, loaded once by the constructor through
     * DataLoader.
     */
    static short[][] commonDefIndex = null;
    static int[][][] commonTrigger = null;
    static int[][][] commonData = null;
    /**
     * The two fighters of the current battle. startRound makes each the other's opponent, and
     * releaseResources drops both.
     */
    static Fighter playerOne;
    static Fighter playerTwo;
    /**
     * Character choices: slot 0 is player one and slot 1 the opponent. The select screen fills
     * them, and loadBattle may overwrite slot 1, depending on the game mode.
     */
    private static int[] selectedIndex = new int[2];
    /**
     * Counts battle frames from 0 at each startRound. Its parity alternates the red/white flash
     * and the shake direction, and the opening curtain runs only while it is below 25.
     */
    static int frameCounter = 0;
    /**
     * Screen flash. flashDuration counts down one per battle frame, but not while paused.
     * flashMode 1 paints the colour before the fighters; 0 paints it over everything.
     */
    static int flashDuration = 0;
    static int flashMode = 0;
    static int flashRed = 0;
    static int flashGreen = 0;
    static int flashBlue = 0;
    /**
     * Camera shake. While shakeTimer is positive, mapOffsetY moves by shakeAmount in opposite
     * directions on alternate frames; at zero it snaps back to 30.
     */
    static int shakeTimer = 0;
    static int shakeAmount = 0;
    /**
     * While true, the fighters are not updated and their sub-state timers stop. It is cleared once
     * both fighters' pauseTime has run out.
     */
    static boolean gameFrozen = false;
    /**
     * The current decoded background. Each loadPakImage call replaces it, and several screens set
     * it to null to free memory before a larger load.
     */
    private static Image backBuffer = null;
    /**
     * Single slot that drawMainMenu points at the current background, so that purchaseScreen can
     * still draw it later.
     */
    private static Image[] bgImages = null;
    private static InputStream resourceStream;
    /**
     * Camera offsets added to every world coordinate when the stage, fighters and effects are
     * drawn. startRound sets them to 0 and 30.
     */
    static int mapOffsetX = 88;
    private static int mapOffsetY = 30;
    /**
     * Seconds left in the round. updateBattle lowers it once per secondTick and clamps it at 0.
     */
    static int roundTime = 60;
    /**
     * Current screen, which paint acts on every frame. A screen leaves by assigning a new value,
     * and the new screen takes over on the next frame.
     */
    static byte screenState = 0;
    /**
     * Screen to return to. The value 16 means settings or help were opened from the in-battle
     * pause menu, which changes their layout and where they exit to.
     */
    private static byte lastScreenState = 0;
    private static long currentTime = 0L;
    private long lastTickTime = 0L;
    /**
     * True only on a frame where more than a second has passed since lastTickTime.
     */
    private static boolean secondTick = false;
    /**
     * Selects the game rules. 0 uses a drawn list of six opponents; 1 counts cleared stages; 2 and
     * 7 let both characters be picked; 8 runs the teaching script; 4 and 5 choose help or about
     * pages.
     */
    static int gameMode = 0;
    /**
     * Game mode to restore when help closes, or -1. It is set to 0 when main menu entry 0 starts
     * the teaching battle, which then continues into character select instead of the menu.
     */
    private static int returnMode = -1;
    private int settingsCursor = 1;
    static boolean vibrationOn = false;
    private static boolean musicOn = false;
    /**
     * True when the record store held no record at the last loadSettings call. paint then applies
     * the default difficulty and time.
     */
    private static boolean firstRun = true;
    /**
     * Opponent order for game mode 0. It has six entries, the last fixed at 5, and is built on the
     * select screen the first time player one confirms.
     */
    private int[] storyOpponents = null;
    /**
     * Set by the battle loader (state 9) so that loadBattle restarts its step counter at 1 instead
     * of continuing.
     */
    private boolean freshLoad = false;
    /**
     * Per-line counts of glyphs already revealed for typewriter text. Each screen that uses it
     * allocates its own size.
     */
    private int[] glyphsShown = null;
    /**
     * Stage of the current battle, 5 to 7, also passed to loadBackground as the image index. Only
     * loadBattle step 1 chooses it.
     */
    private int stageId = 0;
    private int battleTrack = 0;
    /**
     * Height of the back buffer that the pause paths recreate before reloading the stage image.
     */
    private static int bgImageHeight = 210;
    /**
     * Request to stop and release the music player. updateBattle honours it and clears it on its
     * next frame.
     */
    static boolean stopMusicPending = false;
    /**
     * Stage of the previous battle. A random pick equal to it is re-rolled once, so repeats are
     * less likely.
     */
    private static int lastStageId = 0;
    /**
     * Keeps loadBattle from re-rolling the stage during one load. updateBattle clears it every
     * battle frame, so the next load rolls again.
     */
    private static boolean stagePicked = false;
    /**
     * Fights won in the current run. bestStage keeps the highest value reached and is saved as a
     * single byte.
     */
    private int stagesCleared = 0;
    private static int bestStage = 0;
    /**
     * Eight rows of two ints, which saveSettings writes as four big-endian bytes each. A -1
     * survives the round trip as FF FF FF FF. saveSkillsDialog overwrites the row of player one's
     * character.
     */
    static int[][] playerRecords = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}, {6, -1}, {7, -1}};
    /**
     * Player one's params[45] and params[46], copied when mode 0 finishes and kept for
     * saveSkillsDialog.
     */
    private int savedLeft = -1;
    private int savedRight = -1;
    /**
     * Threshold for a closed dialog. Closing sets dialogOffset to -500, which passes both this
     * test and the half-value test that some callers use.
     */
    private static int dialogClosedOffset = -10;
    static FrameSet playerFrames = new FrameSet();
    static FrameSet playerTwoFrames = new FrameSet();
    private static FrameSet arrowFrames = new FrameSet();
    /**
     * Actions 0 to 4 of animation 29. Slot 5 uses action -1 and serves as a plain frame sheet for
     * the soft-key labels.
     */
    static SpriteAnim[] arrowSprites = new SpriteAnim[6];
    private static FrameSet selectFrames = new FrameSet();
    private static SpriteAnim[] selectSprites = new SpriteAnim[5];
    private static FrameSet peopleFrames0 = new FrameSet();
    private static SpriteAnim peopleSprite0;
    private static FrameSet peopleFrames1 = new FrameSet();
    private static SpriteAnim peopleSprite1;
    private static FrameSet peopleFrames2 = new FrameSet();
    private static SpriteAnim peopleSprite2;
    private static FrameSet peopleFrames3 = new FrameSet();
    private static SpriteAnim peopleSprite3;
    private static FrameSet peopleFrames4 = new FrameSet();
    private static SpriteAnim peopleSprite4;
    private static FrameSet peopleFrames5 = new FrameSet();
    private static SpriteAnim peopleSprite5;
    private static FrameSet currentPeopleFrames = new FrameSet();
    private static FrameSet faceFrames0 = new FrameSet();
    private static SpriteAnim[] faceSprites0 = new SpriteAnim[1];
    private static FrameSet faceFrames1 = new FrameSet();
    private static SpriteAnim[] faceSprites1 = new SpriteAnim[1];
    private static FrameSet faceFrames2 = new FrameSet();
    private static SpriteAnim[] faceSprites2 = new SpriteAnim[1];
    private static FrameSet faceFrames3 = new FrameSet();
    private static SpriteAnim[] faceSprites3 = new SpriteAnim[1];
    private static FrameSet faceFrames4 = new FrameSet();
    private static SpriteAnim[] faceSprites4 = new SpriteAnim[1];
    private static FrameSet faceFrames5 = new FrameSet();
    private static SpriteAnim[] faceSprites5 = new SpriteAnim[1];
    private static FrameSet interfaceFrames = new FrameSet();
    /**
     * Battle HUD animations from /interface_z. Slot 5 (action -1) is the frame sheet for bars,
     * digits, shadows and icons, and slot 2 plays the round banners.
     */
    static SpriteAnim[] hudSprites = new SpriteAnim[6];
    private static FrameSet loadingFrames = new FrameSet();
    private static SpriteAnim[] loadingSprites = new SpriteAnim[4];
    private static FrameSet mainMenuFrames = new FrameSet();
    private static SpriteAnim[] mainMenuSprites = new SpriteAnim[7];
    private static SpriteAnim[] introSprites;
    private static FrameSet stageFrames;
    private static SpriteAnim[] stageSprites;
    private static FrameSet stage0AdornFrames0;
    private static SpriteAnim[] stage0AdornSprites0;
    private static FrameSet stage0AdornFrames1;
    private static SpriteAnim[] stage0AdornSprites1;
    private static FrameSet stage0AdornFrames2;
    private static SpriteAnim[] stage0AdornSprites2;
    private static FrameSet stage1AdornFrames0;
    private static SpriteAnim[] stage1AdornSprites0;
    private static FrameSet stage1AdornFrames1;
    private static SpriteAnim[] stage1AdornSprites1;
    private static FrameSet stage2AdornFrames;
    private static SpriteAnim[] stage2AdornSprites;
    private static FrameSet teachFrames;
    static SpriteAnim[] teachSprites;
    static FrameSet effectFrames;
    /**
     * Title picture, loaded lazily by drawMainMenu. It is dropped after a menu choice so it is
     * decoded again on the next visit.
     */
    private Image coverImage = null;
    /**
     * Counter with several uses: the step index of every multi-frame loader, the character cursor
     * on the select screen, and the main-menu choice just made. Each screen sets it before handing
     * over.
     */
    private static int loadStepIndex;
    /**
     * Previous battle track, 3 or 4. After the first random pick, loadBattle alternates between
     * the two.
     */
    private static int lastBattleTrack;
    private static boolean trackPicked;
    private static int fontWidth;
    /**
     * Dialog answer: 0 for the upper row and 1 for the lower row. It is reset to 1 after every
     * dialog, so the lower row starts selected.
     */
    private int confirmChoice = 1;
    private boolean dialogClosing = false;
    /**
     * Vertical slide of drawConfirmDialog. It eases toward 110 while the dialog is open and jumps
     * to -500 when it closes.
     */
    private int dialogOffset = 0;
    /**
     * Progress of learnSkillScreen. 0 slides in, 1 reveals lines, 2-13 pause, 14 reveals more,
     * 15-18 pause, 19 waits for a choice, 20 and 21 show the dialog, and 22 leaves.
     */
    private int learnStep = 0;
    /**
     * Horizontal slide-in offset. learnSkillScreen halves it toward 0 before any text appears.
     */
    private int learnSlide = -200;
    private int storyPhase = 0;
    /**
     * Frames since the current teaching phase began. updateBattle raises it in mode 8, and each
     * phase change resets it.
     */
    private int teachTimer = 0;
    private int teachCounter = 0;
    /**
     * Teaching script step, 0 to 6, handled in drawBattle. The select loader and the main menu
     * reset it to 0.
     */
    static int teachPhase;
    private static int teachSubStep;
    static boolean actionRequested;
    /**
     * Persisted flag, set once the teaching battle has been finished. After that, a confirm key
     * can skip it.
     */
    private static boolean tutorialDone;
    /**
     * Set while the round intro, teaching text or round end plays, and cleared once play should
     * respond to the player again.
     */
    static boolean inputBlocked;
    /**
     * Gates the round timer. startRound clears it, and the end of the Ready banner sets it.
     */
    static boolean timerRunning;
    private static boolean dialogActive;
    private boolean dialogLeftSpeaker = true;
    private boolean dialogSecondPage = false;
    private int dialogTextA = 0;
    private int dialogTextB = 0;
    /**
     * updateBattle checks it to play the Ready banner while player one is in state 0.
     */
    static boolean introPending;
    /** Drawing layers, back to front. */
    private static int[] drawingLayers;
    /**
     * While true, drawBattle replaces the stage with a full-screen fill that alternates red and
     * white each frame. It is cleared with gameFrozen once both pause times run out.
     */
    static boolean flashScreen;
    private int lastEnemyHp = 0;
    private int lastPlayerPower = 0;
    private int roundEndTimer = 0;
    /**
     * Must be true for the Ready banner to start the fight in updateBattle, which clears it again.
     */
    static boolean readyGo;
    static boolean screenLocked;
    private int mainMenuCursor = 0;
    private int helpPageCount = 0;
    private int helpPage = 0;
    /**
     * Main menu slide. menuSlideY moves by 5 per frame from 0 to -31, and then menuReady lets the
     * menu accept keys.
     */
    private static int menuSlideX;
    private static int menuSlideY;
    private static boolean menuReady;
    /**
     * Intro comic position. The ranges 0-60, 61-120, 121-180 and 181-240 are four panels, 241 is
     * the last panel, 242 the closing fade, and -1 means done.
     */
    private static int introStep;
    /**
     * Drives the black bands that close and reopen between intro panels; 50 or more means fully
     * closed.
     */
    private static int introCover;
    private static boolean introClosing;
    private static int scrollTextY;
    /**
     * Persisted. Set after the intro has been watched to the end; it enables the KEY_NUM0 skip and
     * the blinking hint.
     */
    private static boolean introSeen;
    /**
     * Ranges 0 to 2 on the settings screen. At fight start it gives the opponent params[9] =
     * difficulty * 25 + 25, so 25, 50 or 75.
     */
    private static int difficulty;
    /**
     * Ranges 0 to 2. 0 gives a 60-second round, 1 gives 99 seconds, and 2 stops the countdown and
     * hides the digits.
     */
    private static int timeSetting;
    /**
     * When on, player one's params[7] is set to 1 at fight start, after startRound has cleared it.
     */
    private static boolean assistMode;
    private boolean confirmOpen = false;
    /**
     * Highest settings row. It is 1 from the main menu (difficulty and time) and 3 from pause,
     * where the lower bound becomes 2 so only music and vibration can be selected.
     */
    private static int settingsMaxIndex;
    private int pauseCursor = 0;
    private static int mainMenuMax;
    /**
     * Steps drawn by drawLoading, capped at 12. At 0, drawLoading reloads the loading animation
     * first.
     */
    private int loadProgress;
    /**
     * X position of the loading runner sprite. drawLoading sets loadDone once it reaches 266.
     */
    private static int loadBarX;
    /**
     * Set by drawLoading after the runner has left the screen. loadBattle waits for it before
     * starting the round.
     */
    private static boolean loadDone;
    private int frameTick;
    private boolean flashActive;
    private int cursorHold;
    private int stageChoice;
    private int lastCursor;
    /**
     * True on the select screen while the second character is picked in modes 2 and 7.
     */
    private boolean choosingSecond;
    /**
     * Set when a pick is final. The select panel then slides out over several frames before the
     * battle loader starts.
     */
    private boolean selectionConfirmed;
    private static int selectedCharacter;
    private int[] cursorCounters;
    private static int portraitId;
    private static String portraitPath;
    /**
     * Slide-in offset of the select screen, growing by 20 per frame. The portraits and cursor
     * appear once it reaches 460.
     */
    private static int selectScroll;
    private static int playerPalette;
    private static int enemyPalette;
    /**
     * Persisted counter. Completing mode 0 lowers it, and while it is non-zero saveSkillsDialog
     * leads to the unlock notice.
     */
    private static int unlockPending;
    private int animCounter;
    private int coverSize;
    private int slideX;
    private int playerPowerLevel;
    private int playerPowerRest;
    private int enemyPowerLevel;
    private int enemyPowerRest;
    private int flashBar;
    private int playerHpShown;
    private int enemyHpShown;
    private static Font menuFont;
    private static Random random;
    /**
     * Input bitmasks built by keyMask. pressedKeys and releasedKeys collect events between frames;
     * keys holds what counts as down this frame; prevKeys holds the previous frame; tappedKeys
     * holds keys that went down and up within one frame.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    static int prevKeys;
    static int keys;
    private static int tappedKeys;
    /**
     * Pak header cache. When the same pak name is used again, the offsets are reused and the
     * header bytes are skipped. The name is compared by reference, so callers must pass the same
     * String object, as shared string literals are.
     */
    private static String lastPakName;
    private static int pakEntryCount;
    /**
     * Entry start offsets and sizes from the pak header; at most 50 entries fit.
     */
    private static int[] pakOffsets;
    private static int pakHeaderSize;
    private static int[] pakSizes;
    /**
     * MIDI track data indexed by track number. playMusic accepts only tracks 0 to 8.
     */
    private static byte[][] musicData;
    private static Player musicPlayer;
    /**
     * Track last started by playMusic. controlMusic stops a running player without release only
     * while this is 8 or less.
     */
    private static int musicTrack;
    /**
     * Save record image. saveSettings writes 74 of its 80 bytes, and the rest stay zero.
     */
    private static byte[] saveBuffer;
    /**
     * Screen that was active when the app was hidden; resumeScreen returns to it.
     */
    private static byte pausedState;
    private static boolean hidden;
    private static long frameStartTime;
    /**
     * Indexed by player one's character, then the opponent's. A value above 0 means the left
     * speaker talks first in the pre-fight dialogue.
     */
    private static int[][] leftSpeaksFirst;
    private static String purchaseText;
    private static byte smsSentCount;
    /**
     * Purchase flow step: 0 shows the terms, 2 prepares, 3 sends, 4 is done, 5 failed, and 6 asks
     * for the next message.
     */
    private static int purchaseStep;
    private static String errorText;
    private static String smsText;
    private static String smsAddress;
    /**
     * Where to go after the purchase result. 1 and 2 return to pause, 3 also resets the rounds,
     * and other values go to lastScreenState.
     */
    private static int purchaseReason;

    static {
        new FrameSet();
        introSprites = new SpriteAnim[5];
        stageFrames = new FrameSet();
        stageSprites = new SpriteAnim[3];
        stage0AdornFrames0 = new FrameSet();
        stage0AdornSprites0 = new SpriteAnim[1];
        stage0AdornFrames1 = new FrameSet();
        stage0AdornSprites1 = new SpriteAnim[1];
        stage0AdornFrames2 = new FrameSet();
        stage0AdornSprites2 = new SpriteAnim[1];
        stage1AdornFrames0 = new FrameSet();
        stage1AdornSprites0 = new SpriteAnim[1];
        stage1AdornFrames1 = new FrameSet();
        stage1AdornSprites1 = new SpriteAnim[1];
        stage2AdornFrames = new FrameSet();
        stage2AdornSprites = new SpriteAnim[2];
        teachFrames = new FrameSet();
        teachSprites = new SpriteAnim[11];
        effectFrames = new FrameSet();
        loadStepIndex = 0;
        lastBattleTrack = 0;
        trackPicked = false;
        System.currentTimeMillis();
        String[] menuText = {"\u771f\u6218\u9b42\u65e0\u53cc", "KO\u683c\u6597\u5929\u738b2010"};
        String[] menuSubText = {"\u6d41\u7545\u7684\u64cd\u4f5c\u611f\u3001\u6253\u51fb\u611f\u3002\u534e\u4e3d\u7684\u8fde\u7eed\u6280\u3001\u7279\u6548\u3002\u52a0\u4e0a\u6fc0\u70ab\u7684\u7a7a\u4e2d\u8fde\u51fb\u7cfb\u7edf\uff0c\u723d\u5feb\u611f\u987f\u589e120%\u3002\u9009\u62e9\u95e8\u6d3e\uff0c\u4e0e\u6b66\u6797\u9ad8\u624b\u5bf9\u51b3\u5427\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u6fc0\u723d\u6218\u6597\u3001\u73b0\u4ee3\u6218\u4e89\u3002\u4f17\u591a\u89d2\u8272\u9f50\u4eae\u76f8\uff01\u706b\u7206\u7684\u683c\u6597+\u6b66\u5668\u5c3d\u5728\u300aKO\u683c\u6597\u5929\u738b2010\u300b\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
        fontWidth = 0;
        teachPhase = 0;
        teachSubStep = 0;
        actionRequested = false;
        tutorialDone = false;
        inputBlocked = false;
        timerRunning = true;
        dialogActive = false;
        introPending = false;
        drawingLayers = new int[]{-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
        flashScreen = false;
        readyGo = false;
        screenLocked = false;
        menuSlideX = 0;
        menuSlideY = 0;
        menuReady = false;
        introStep = 0;
        introCover = 0;
        introClosing = false;
        scrollTextY = 73;
        introSeen = false;
        difficulty = 1;
        timeSetting = 1;
        assistMode = false;
        settingsMaxIndex = 1;
        mainMenuMax = 6;
        loadBarX = 0;
        loadDone = false;
        selectedCharacter = 0;
        portraitId = 0;
        portraitPath = " ";
        selectScroll = 0;
        playerPalette = 0;
        enemyPalette = 0;
        unlockPending = 0;
        // One small proportional font used for all menu and dialog text.
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        pakOffsets = new int[50];
        pakSizes = new int[50];
        musicData = null;
        musicPlayer = null;
        musicTrack = -1;
        saveBuffer = new byte[80];
        pausedState = 0;
        hidden = false;
        frameStartTime = 0L;
        leftSpeaksFirst = new int[][]{{1, 0, 0, 1, 1, 1, 0, 0}, {1, 1, 0, 0, 0, 1, 1, 0}, {1, 1, 1, 0, 1, 1, 1, 0},
                {0, 1, 1, 1, 1, 0, 1, 0}, {0, 1, 0, 0, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 0, 0}, {1, 0, 0, 1, 0, 1, 1, 0},
                {1, 1, 1, 1, 1, 1, 1, 1}};
        purchaseText = "\u641e\u7b11\u5fc5\u6740\u529f\u80fd\u6682\u672a\u5f00\u542f\uff0c\u9700\u8d2d\u4e70\u540e\u5f00\u542f\uff0c\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff1f";
        smsSentCount = 0;
        purchaseStep = 0;
        errorText = "";
        purchaseReason = -1;
    }

    /**
     * Builds the canvas. It switches to full screen, reads every animation table from /anim.bin
     * into SpriteAnim's static arrays, and loads the common definition tables. Images and sprites
     * are loaded later by the paint states.
     */
    public BattleCanvas() {
        int[][] menuPositions = {{88, 130}, {88, 155}, {88, 180}, {88, 205}, {88, 230}, {88, 255}};
        loadProgress = 0;
        flashActive = false;
        cursorHold = 0;
        stageChoice = 0;
        lastCursor = 0;
        choosingSecond = false;
        selectionConfirmed = false;
        int[][] dialogOffsets = {{75, 50, 25}, {50, 25, 75}, {25, 50, 75}, {100, 50, 25}, {25, 25, 100}, {25, 50, 100},
                {25, 40, 80}, {50, 50, 50}};
        cursorCounters = new int[3];
        flashBar = 65;
        playerHpShown = 65;
        enemyHpShown = 65;
        String[] imagePaths = {"/Splash", "/menubg", "/help", "/select", "/changjing_0", "/changjing_1", "/changjing_2",
                "/teachbg", "/end_1"};
        // All layout and clipping in this class assume a 176 by 220 drawing area.
        setFullScreenMode(true);
        loadAnimations();
        commonDefIndex = DataLoader.readIndex("/CommondefIndex.bin");
        commonTrigger = DataLoader.readTriggers("/Commontrigger.bin");
        commonData = DataLoader.readData("/Commondata.bin");
    }

    /**
     * Runs one frame: it merges key events, updates the one-second tick, restarts a realized music
     * player, then runs the screen chosen by screenState. States 14 and 15 break out of the switch
     * into the settings code at the end; every other state returns inside the switch. Any
     * exception ends the frame with a stack trace, and the next frame runs normally.
     */
    public final void paint(Graphics graphics) {
        // Nothing is drawn while the app is hidden. hideNotify sets the flag and showNotify clears
        // it.
        if (hidden) {
            return;
        }
        screenGraphics = graphics;
        try {
            // Example for one key bit. If the key goes down and up within one frame, the bit is
            // set in both pressed and released. This frame, keys gets the bit from pressedKeys and
            // tappedKeys keeps it, so the next frame clears it without a new release. A held key
            // stays in keys, so (keys & ~prevKeys) is true only on the frame the key went down.
            prevKeys = keys;
            keys = keys & ~releasedKeys & ~tappedKeys;
            // keys pressed and released within one frame still count for this frame
            tappedKeys = pressedKeys & releasedKeys;
            keys |= pressedKeys;
            pressedKeys = 0;
            releasedKeys = 0;
            // secondTick turns true at most once per second and resets the reference time, so the
            // round timer loses one second per tick even when frames run slowly.
            currentTime = System.currentTimeMillis();
            secondTick = false;
            if (currentTime - lastTickTime > 1000L) {
                secondTick = true;
                lastTickTime = currentTime;
            }
            // A player left in the REALIZED state is started again on every frame. Media errors
            // are ignored, so a sound problem does not end the frame.
            try {
                if (musicPlayer != null && musicPlayer.getState() == Player.REALIZED) {
                    musicPlayer.start();
                }
            } catch (MediaException e) {
            } catch (IllegalStateException e) {
            }
            switch (screenState) {
                // Boot loading, one step per frame. Steps 0 to 7 return 1 and advance. From step 8
                // the default returns -1 while the counter keeps rising, so the switch to state 1
                // comes once it passes 10, on the eleventh frame.
                case 0: {
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    int stepResult;
                    switch (loadStepIndex) {
                        case 0:
                            bgImages = new Image[1];
                            stepResult = 1;
                            break;
                        case 1:
                            mapOffsetX = 0;
                            mapOffsetY = 0;
                            stepResult = 1;
                            break;
                        case 2:
                            stepResult = 1;
                            break;
                        case 3:
                            // The arrow animations serve the soft keys, dialogs, settings and
                            // pause cursors, so they stay loaded for the whole run; exitConfirm
                            // releases them.
                            arrowFrames.load("/Arrow_Z");
                            arrowFrames.build(0, 0);
                            arrowSprites[0] = new SpriteAnim(29, 0, arrowFrames, true);
                            arrowSprites[1] = new SpriteAnim(29, 1, arrowFrames, true);
                            arrowSprites[2] = new SpriteAnim(29, 2, arrowFrames, true);
                            arrowSprites[3] = new SpriteAnim(29, 3, arrowFrames, true);
                            arrowSprites[4] = new SpriteAnim(29, 4, arrowFrames, true);
                            arrowSprites[5] = new SpriteAnim(29, -1, arrowFrames, true);
                            stepResult = 1;
                            break;
                        case 4:
                            stepResult = 1;
                            break;
                        case 5:
                            stepResult = 1;
                            break;
                        case 6:
                            loadingFrames.load("/loading_anim");
                            loadingFrames.build(0, 0);
                            loadingSprites[0] = new SpriteAnim(27, 0, loadingFrames, true);
                            loadingSprites[1] = new SpriteAnim(27, 1, loadingFrames, true);
                            loadingSprites[2] = new SpriteAnim(27, 2, loadingFrames, true);
                            loadingSprites[3] = new SpriteAnim(27, 3, loadingFrames, true);
                            stepResult = 1;
                            break;
                        case 7:
                            // Only the nineteen-slot track array is allocated at this step.
                            musicData = new byte[19][];
                            stepResult = 1;
                            break;
                        default:
                            stepResult = -1;
                            break;
                    }
                    // Working steps advance and return, so only the default branch reaches the
                    // state change below.
                    if (stepResult != -1) {
                        loadStepIndex++;
                        return;
                    }
                    if (++loadStepIndex > 10) {
                        screenState = 1;
                        System.gc();
                    }
                    return;
                }
                // Settings start. It loads the saved settings, applies first-run defaults and
                // loads background 0. It then writes the settings back, so the record exists for
                // later loads, and moves straight to the main menu loader.
                case 1: {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    loadSettings();
                    if (firstRun) {
                        difficulty = 1;
                        timeSetting = 0;
                    }
                    loadBackground(0, 0);
                    musicOn = false;
                    dialogClosing = false;
                    confirmChoice = 1;
                    dialogOffset = 0;
                    loadStepIndex = 0;
                    saveSettings();
                    frameTick = 0;
                    coverSize = 0;
                    animCounter = 0;
                    flashActive = false;
                    loadStepIndex = 0;
                    screenState = 3;
                    return;
                }
                // Intro text scroll. animCounter rises by 2 per frame and moves the text up from
                // the bottom. KEY_NUM5 or code ±5 (mask 0x1010), or animCounter passing 660,
                // starts the closing bars.
                case 2: {
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    drawBackground();
                    animCounter += 2;
                    // animCounter steps 2, 4, 6, 8, 10, 12, so only the value 10 falls in this
                    // range and the music starts exactly once.
                    if (animCounter > 9 && animCounter < 12) {
                        playMusic(0, 99, 100);
                    }
                    screenGraphics.setClip(0, 0, 176, 185);
                    for (int i = 0; i < 15; i++) {
                        for (int j = 0; j < ((byte[]) null)[i]; j++) {
                            drawGlyph(screenGraphics, ((short[]) null)[((short[]) null)[i] + j], 15 + (j << 4),
                                    i * 22 + 220 - animCounter);
                        }
                    }
                    String skipText = "\u8bf7\u63095\u952e\u8df3\u8fc7\u52a8\u753b";
                    screenGraphics.setClip(0, 0, 176, 220);
                    frameTick++;
                    // The skip hint blinks by being hidden on every sixth frame.
                    if (frameTick % 6 != 0) {
                        screenGraphics.setFont(menuFont);
                        drawShadowText(skipText, -1, 255, 88, 208, 33);
                    }
                    if ((keys & ~prevKeys & 0x1010) != 0) {
                        flashActive = true;
                    }
                    // Twenty black bars 20 px apart each grow 2 px per frame and meet at 20 px.
                    // The switch to the main menu loader therefore happens once coverSize passes
                    // 18.
                    if (flashActive || animCounter > 660) {
                        screenGraphics.setColor(-16777216);
                        coverSize += 2;
                        for (int i = 0; i < 20; i++) {
                            screenGraphics.fillRect(0, i * 20, 176, coverSize);
                        }
                        if (coverSize > 18) {
                            frameTick = 0;
                            coverSize = 0;
                            animCounter = 0;
                            flashActive = false;
                            loadStepIndex = 0;
                            randomInt(0, 16);
                            screenState = 3;
                        }
                    }
                    return;
                }
                // Main menu loader, one step per frame under a loading bar with total 7. Step 0
                // clears the run state, stops music and frees all battle data, and steps 3 and 4
                // build the menu sprites. The first step past 5 starts the menu music and moves to
                // state 4.
                case 3: {
                    slideX = 0;
                    coverSize = 0;
                    animCounter = 0;
                    drawLoading(7);
                    int stepResult;
                    switch (loadStepIndex) {
                        case 0:
                            // Forgetting the opponent list and the fight count here makes the next
                            // mode 0 run draw a new order.
                            glyphsShown = null;
                            storyOpponents = null;
                            stagesCleared = 0;
                            stopMusic();
                            releaseResources();
                            stepResult = 1;
                            break;
                        case 1:
                            loadSettings();
                            mapOffsetX = 0;
                            mapOffsetY = 0;
                            stepResult = 1;
                            break;
                        case 2:
                            stepResult = 1;
                            break;
                        case 3:
                            mainMenuFrames.load("/MainMenu_Z");
                            mainMenuFrames.build(0, 0);
                            stepResult = 1;
                            break;
                        case 4:
                            mainMenuSprites[0] = new SpriteAnim(28, 0, mainMenuFrames, true);
                            mainMenuSprites[1] = new SpriteAnim(28, 1, mainMenuFrames, true);
                            mainMenuSprites[2] = new SpriteAnim(28, 2, mainMenuFrames, true);
                            mainMenuSprites[3] = new SpriteAnim(28, 3, mainMenuFrames, true);
                            mainMenuSprites[4] = new SpriteAnim(28, 4, mainMenuFrames, true);
                            mainMenuSprites[5] = new SpriteAnim(28, 5, mainMenuFrames, true);
                            // Slot 6 is used only through drawFrame, as a sheet for the title and
                            // the highlighted entry images.
                            mainMenuSprites[6] = new SpriteAnim(28, 6, mainMenuFrames, false);
                            stepResult = 1;
                            break;
                        case 5:
                            stepResult = 1;
                            break;
                        default:
                            stepResult = 0;
                            break;
                    }
                    if (stepResult != 1) {
                        playMusic(1, 99, 100);
                        screenState = 4;
                    }
                    loadStepIndex++;
                    return;
                }
                // Decodes menu background 4 into backBuffer one frame before the menu is drawn.
                case 4: {
                    loadBackground(4, 0);
                    lastScreenState = 4;
                    screenState = 5;
                    return;
                }
                // Main menu. It is drawn every frame, but keys are handled only after drawMainMenu
                // reports the slide-in finished. KEY_NUM4 or code ±3 lowers the cursor and
                // KEY_NUM6 or code ±4 raises it, both wrapping over 0 to mainMenuMax.
                case 5: {
                    drawMainMenu();
                    if (menuReady) {
                        menuSlideX = 220;
                        menuSlideY = 0;
                        menuSlideY = -31;
                        drawSprite(mainMenuSprites[5], 88, 70);
                        drawSoftKeys(0, -1);
                        if ((keys & ~prevKeys & 0x804) != 0) {
                            if (mainMenuCursor > 0) {
                                mainMenuCursor--;
                                return;
                            }
                            mainMenuCursor = mainMenuMax;
                            return;
                        }
                        if ((keys & ~prevKeys & 0x2008) != 0) {
                            if (mainMenuCursor < mainMenuMax) {
                                mainMenuCursor++;
                                return;
                            }
                            mainMenuCursor = 0;
                            return;
                        }
                        // Confirm keys (0x201010: code ±6/±21, KEY_NUM5 or ±5). The choice goes
                        // into loadStepIndex, and the next loader continues counting from that
                        // value. 0 starts the teaching battle, which leads on to character select;
                        // 1 and 2 open character select in those modes; 3 opens settings; 4 help
                        // from page 1; 5 about pages from 0; 6 the exit dialog.
                        if ((keys & ~prevKeys & 0x201010) != 0) {
                            switch (loadStepIndex = mainMenuCursor % (mainMenuMax + 1)) {
                                case 0:
                                    loadStepIndex = 0;
                                    teachTimer = 0;
                                    teachCounter = 0;
                                    returnMode = 0;
                                    gameMode = 8;
                                    screenState = 9;
                                    break;
                                case 1:
                                    loadProgress = 0;
                                    gameMode = 1;
                                    screenState = 6;
                                    break;
                                case 2:
                                    loadProgress = 0;
                                    gameMode = 2;
                                    screenState = 6;
                                    break;
                                case 3:
                                    settingsCursor = 0;
                                    settingsMaxIndex = 1;
                                    screenState = 14;
                                    break;
                                case 4:
                                    helpPage = 1;
                                    helpPageCount = TextTable.helpPages.length;
                                    gameMode = 4;
                                    screenState = 12;
                                    break;
                                case 5:
                                    helpPage = 0;
                                    helpPageCount = 0;
                                    gameMode = 5;
                                    helpPageCount = TextTable.aboutPages.length;
                                    screenState = 12;
                                    break;
                                case 6:
                                    confirmChoice = 1;
                                    lastScreenState = screenState;
                                    screenState = 20;
                                    break;
                                case 8:
                                    returnMode = 8;
                                    loadStepIndex = 0;
                                    teachTimer = 0;
                                    teachCounter = 0;
                                    gameMode = 8;
                                    screenState = 9;
                                    break;
                                case 9:
                                    gameMode = 9;
                                    screenState = 28;
                                    break;
                                default:
                                    break;
                            }
                            // Dropping the title picture frees its memory; drawMainMenu decodes it
                            // again when the menu returns.
                            coverImage = null;
                        }
                    }
                    return;
                }
                // Character select loader. Steps 1, 2, 4 and 5 free the menu and load the select
                // and portrait sprites under a loading bar with total 6. The counter starts from
                // whatever loadStepIndex holds on entry; once it passes 6, select music starts and
                // state 7 begins.
                case 6: {
                    if (gameMode == 8) {
                        gameMode = 0;
                    }
                    teachPhase = 0;
                    mapOffsetX = 0;
                    mapOffsetY = 0;
                    animCounter = -100;
                    slideX = -120;
                    coverSize = 0;
                    if (gameMode == 8) {
                        selectedIndex[0] = 0;
                    }
                    switch (loadStepIndex) {
                        case 1:
                            // Step 1 frees all battle data and the main menu frames before the
                            // select sprites are loaded.
                            releaseResources();
                            loadBackground(4, 0);
                            mainMenuFrames.release();
                            System.gc();
                            break;
                        case 2:
                            selectFrames.load("/UIselectPlayer");
                            selectFrames.build(0, 0);
                            selectSprites[0] = new SpriteAnim(20, 0, selectFrames, true);
                            selectSprites[1] = new SpriteAnim(20, 1, selectFrames, true);
                            selectSprites[2] = new SpriteAnim(20, 2, selectFrames, true);
                            selectSprites[3] = new SpriteAnim(20, 3, selectFrames, true);
                            selectSprites[4] = new SpriteAnim(20, 4, selectFrames, true);
                            break;
                        case 4:
                            peopleFrames0.load("/UIpeople_00");
                            peopleFrames0.build(0, 0);
                            peopleSprite0 = new SpriteAnim(14, 0, peopleFrames0, true);
                            peopleFrames1.load("/UIpeople_01");
                            peopleFrames1.build(0, 0);
                            peopleSprite1 = new SpriteAnim(15, 0, peopleFrames1, true);
                            peopleFrames2.load("/UIpeople_02");
                            peopleFrames2.build(0, 0);
                            peopleSprite2 = new SpriteAnim(16, 0, peopleFrames2, true);
                            peopleFrames3.load("/UIpeople_03");
                            peopleFrames3.build(0, 0);
                            peopleSprite3 = new SpriteAnim(17, 0, peopleFrames3, true);
                            peopleFrames4.load("/UIpeople_04");
                            peopleFrames4.build(0, 0);
                            peopleSprite4 = new SpriteAnim(18, 0, peopleFrames4, true);
                            peopleFrames5.load("/UIpeople_05");
                            peopleFrames5.build(0, 0);
                            peopleSprite5 = new SpriteAnim(19, 0, peopleFrames5, true);
                            break;
                        case 5:
                            loadingFrames.load("/loading_anim");
                            loadingFrames.build(0, 0);
                            loadingSprites[2] = new SpriteAnim(27, 2, loadingFrames, true);
                            loadingSprites[3] = new SpriteAnim(27, 3, loadingFrames, true);
                            break;
                        default:
                            break;
                    }
                    drawLoading(6);
                    if (++loadStepIndex > 6) {
                        loadStepIndex = 0;
                        choosingSecond = false;
                        selectionConfirmed = false;
                        playMusic(2, 99, 100);
                        screenState = 7;
                    }
                    return;
                }
                // Character select. The background scrolls one pixel left per frame and is drawn
                // twice, 176 px apart, so it tiles; coverSize wraps to 0 after 177 px.
                case 7: {
                    boolean cursorMoved = false;
                    screenLocked = false;
                    coverSize--;
                    if (-coverSize > 176) {
                        coverSize = 0;
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(8837372);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.drawImage(backBuffer, mapOffsetX + coverSize, mapOffsetY, 20);
                    screenGraphics.drawImage(backBuffer, mapOffsetX + 176 + coverSize, mapOffsetY, 20);
                    // Until selectScroll reaches 460, the screen slides in by 20 px per frame, 23
                    // frames in all, and only the loading sprites move. After that the cursor,
                    // portrait and arrows are drawn.
                    if (selectScroll >= 460) {
                        if (selectionConfirmed) {
                            animCounter -= 20;
                        } else if (animCounter < 0) {
                            animCounter += 20;
                        }
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawSprite(selectSprites[1], 88, 110);
                        drawSprite(selectSprites[2], 88, 110);
                        drawSprite(selectSprites[3], 88, 110);
                        // The portrait and highlight appear once the animation of selectSprites[1]
                        // has played out.
                        if (selectSprites[1].finished) {
                            selectSprites[0].drawFrame(screenGraphics, 88, 110, 6);
                            selectSprites[0].drawFrame(screenGraphics, 88, 110, 7);
                            if (!choosingSecond) {
                                drawSprite(selectSprites[0], 44, 98 + loadStepIndex * 27);
                            } else {
                                drawSprite(selectSprites[4], 44, 98 + loadStepIndex * 27);
                            }
                            selectSprites[0].drawFrame(screenGraphics, 88, 110, loadStepIndex);
                            // The cursor order differs from the portrait resource order. Cursor 0
                            // shows portrait 04 (id 18), 1 shows 03, 2 shows 01, 3 shows 02, 4
                            // shows 05 and 5 shows 00. The chosen frame set and path are
                            // remembered so they can be reloaded below.
                            switch (loadStepIndex) {
                                case 0:
                                    drawSprite(peopleSprite4, 132, 73);
                                    currentPeopleFrames = peopleFrames4;
                                    portraitId = 18;
                                    portraitPath = "/UIpeople_04";
                                    break;
                                case 1:
                                    drawSprite(peopleSprite3, 132, 73);
                                    currentPeopleFrames = peopleFrames3;
                                    portraitId = 17;
                                    portraitPath = "/UIpeople_03";
                                    break;
                                case 2:
                                    drawSprite(peopleSprite1, 132, 73);
                                    currentPeopleFrames = peopleFrames1;
                                    portraitId = 15;
                                    portraitPath = "/UIpeople_01";
                                    break;
                                case 3:
                                    drawSprite(peopleSprite2, 132, 73);
                                    currentPeopleFrames = peopleFrames2;
                                    portraitId = 16;
                                    portraitPath = "/UIpeople_02";
                                    break;
                                case 4:
                                    drawSprite(peopleSprite5, 132, 73);
                                    currentPeopleFrames = peopleFrames5;
                                    portraitId = 19;
                                    portraitPath = "/UIpeople_05";
                                    break;
                                case 5:
                                    drawSprite(peopleSprite0, 132, 73);
                                    currentPeopleFrames = peopleFrames0;
                                    portraitId = 14;
                                    portraitPath = "/UIpeople_00";
                                    break;
                                default:
                                    break;
                            }
                            drawSprite(arrowSprites[3], 170, 84);
                            // Moving with KEY_NUM8 or KEY_NUM2, or confirming, releases, reloads
                            // and rebuilds the highlighted portrait's frames from its resource.
                            // Confirming also resets the palette of the side being chosen to 0.
                            if ((keys & ~prevKeys & 0x8002) == 0 && (keys & ~prevKeys & 0x201) == 0) {
                                if ((keys & ~prevKeys & 0x201010) != 0) {
                                    if (!choosingSecond) {
                                        playerPalette = 0;
                                    } else {
                                        enemyPalette = 0;
                                    }
                                    currentPeopleFrames.release();
                                    currentPeopleFrames.load(portraitPath);
                                    currentPeopleFrames.build(0, 0);
                                    new SpriteAnim(portraitId, 0, currentPeopleFrames, true);
                                }
                            } else {
                                cursorHold = 0;
                                currentPeopleFrames.release();
                                currentPeopleFrames.load(portraitPath);
                                currentPeopleFrames.build(0, 0);
                                new SpriteAnim(portraitId, 0, currentPeopleFrames, true);
                            }
                            screenGraphics.setClip(0, 0, 176, 220);
                            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        }
                        // After a confirm, the panel slides out 30 px per frame. Starting at 0 it
                        // passes -120 on the fifth frame, and the battle loader (state 9) starts
                        // at step 0. Otherwise the panel slides back in and stops at 0.
                        if (selectionConfirmed) {
                            slideX -= 30;
                            if (slideX < -120) {
                                selectionConfirmed = false;
                                loadStepIndex = 0;
                                screenState = 9;
                            }
                        } else {
                            slideX = slideX + 30 > 0 ? 0 : slideX + 30;
                        }
                    } else {
                        selectScroll += 20;
                        drawSprite(loadingSprites[2], 206 - selectScroll, 110);
                        drawSprite(loadingSprites[3], 376 - selectScroll, 110);
                        selectSprites[0].drawFrame(screenGraphics, 286 - selectScroll, 110, 8);
                    }
                    drawSoftKeys(0, 1);
                    // Back key (code ±7/±22), accepted once animCounter is not negative. While the
                    // second pick is open in modes 2 and 7, it returns to the first pick;
                    // otherwise it goes back to the main menu loader. Setting animCounter to -100
                    // blocks keys until it has climbed back to 0 by 20 per frame, five frames.
                    if ((keys & ~prevKeys & 0x400000) != 0 && animCounter >= 0) {
                        menuReady = false;
                        menuSlideX = 220;
                        menuSlideY = 0;
                        loadProgress = 0;
                        selectScroll = 0;
                        loadStepIndex = 0;
                        selectedCharacter = 0;
                        selectScroll = 460;
                        if (gameMode != 2 && gameMode != 7 || !choosingSecond) {
                            screenState = 3;
                        } else {
                            cursorMoved = true;
                            animCounter = -100;
                            choosingSecond = false;
                        }
                        // Rewinding the highlight animations makes them play again for the next
                        // pick.
                        selectSprites[0].frame = 0;
                        selectSprites[4].frame = 0;
                        selectSprites[0].finished = false;
                        selectSprites[4].finished = false;
                    } else if ((keys & ~prevKeys & 0x2008) == 0 && (keys & ~prevKeys & 0x804) == 0) {
                        // Next and previous wrap over the six entries 0 to 5, and the highlight
                        // animations restart from frame 0.
                        if ((keys & ~prevKeys & 0x8002) != 0) {
                            if (loadStepIndex < 5) {
                                loadStepIndex++;
                            } else {
                                loadStepIndex = 0;
                            }
                            selectSprites[0].frame = 0;
                            selectSprites[4].frame = 0;
                            selectSprites[0].finished = false;
                            selectSprites[4].finished = false;
                        } else if ((keys & ~prevKeys & 0x201) != 0) {
                            if (loadStepIndex > 0) {
                                loadStepIndex--;
                            } else {
                                loadStepIndex = 5;
                            }
                            selectSprites[0].frame = 0;
                            selectSprites[4].frame = 0;
                            selectSprites[0].finished = false;
                            selectSprites[4].finished = false;
                        }
                    }
                    // selectedCharacter mirrors the cursor, so cursor value n picks character n.
                    switch (loadStepIndex) {
                        case 0:
                            selectedCharacter = 0;
                            break;
                        case 1:
                            selectedCharacter = 1;
                            break;
                        case 2:
                            selectedCharacter = 2;
                            break;
                        case 3:
                            selectedCharacter = 3;
                            break;
                        case 4:
                            selectedCharacter = 4;
                            break;
                        case 5:
                            selectedCharacter = 5;
                            break;
                        default:
                            break;
                    }
                    // Confirm. A random stage 0 to 2 is drawn first. In single-pick modes, player
                    // one is stored and in mode 0 the opponent list is built once; the opponent
                    // itself is set later by loadBattle. In modes 2 and 7, the first confirm
                    // stores player one and moves the cursor to 5 for the opponent, and the second
                    // confirm stores the opponent.
                    if ((keys & ~prevKeys & 0x201010) != 0 && animCounter >= 0) {
                        stageChoice = randomInt(0, 3);
                        if (gameMode != 2 && gameMode != 7) {
                            selectedIndex[0] = selectedCharacter;
                            // The last fight is always character 5. Each earlier slot draws 0 to 4
                            // until the value differs from every earlier slot, and slot 0 must
                            // also differ from player one's character, so slots 0-4 end up a
                            // shuffle of 0 to 4. Example: player one is 2; a draw of 2 is
                            // rejected, 3 fills slot 0, and 2 is then allowed in slot 1.
                            if (gameMode == 0 && storyOpponents == null) {
                                storyOpponents = new int[6];
                                storyOpponents[5] = 5;
                                for (int i = 0; i < storyOpponents.length - 1; i++) {
                                    boolean searching = true;
                                    while (searching) {
                                        int candidate = randomInt(0, 5);
                                        int j = 0;
                                        if (i != 0) {
                                            for (j = i - 1; j >= 0 && candidate != storyOpponents[j]; j--) {}
                                        }
                                        if (j >= 0 && (i != 0 || candidate == selectedIndex[0])) {
                                            continue;
                                        }
                                        searching = false;
                                        storyOpponents[i] = candidate;
                                        System.out.println(new StringBuffer().append("i ").append(i)
                                                .append(" m_storyChoicePlayer[i] ").append(storyOpponents[i]).toString());
                                    }
                                }
                            }
                            // The slide-out starts on the next frame, and the battle loader
                            // follows once it completes.
                            selectionConfirmed = true;
                        } else if (!choosingSecond) {
                            cursorMoved = true;
                            animCounter = -100;
                            selectedIndex[0] = selectedCharacter;
                            // The opponent pick starts on cursor 5.
                            loadStepIndex = 5;
                            selectedCharacter = 5;
                            choosingSecond = true;
                        } else {
                            selectedIndex[1] = selectedCharacter;
                            selectionConfirmed = true;
                        }
                    }
                    // cursorCounters are cleared whenever the highlighted entry changes, the pick
                    // phase changes or the screen is left.
                    if (lastCursor != loadStepIndex) {
                        cursorMoved = true;
                    }
                    lastCursor = loadStepIndex;
                    if (cursorMoved || screenState != 7) {
                        for (int i = 0; i < cursorCounters.length; i++) {
                            cursorCounters[i] = 0;
                        }
                    }
                    // All input is wiped every frame on this screen, so a held key cannot act
                    // twice and each action needs a fresh press.
                    clearInput();
                    return;
                }
                case 8:
                    return;
                // Battle loader for player one. The counter is raised before the switch, so an
                // entry at 0 runs steps 1 to 7 on seven frames. Step 1 frees menu and select data,
                // 2 builds the HUD, 3 creates player one, 4 loads teaching sprites in mode 8, 5
                // loads the character sprite with playerPalette, and 7 loads the effect frames.
                case 9: {
                    choosingSecond = false;
                    slideX = 0;
                    coverSize = 0;
                    animCounter = 0;
                    cursorHold = 0;
                    loadProgress = 0;
                    selectScroll = 0;
                    loadStepIndex++;
                    // The teaching battle uses character 0 for player one.
                    if (gameMode == 8) {
                        selectedIndex[0] = 0;
                    }
                    switch (loadStepIndex) {
                        case 1:
                            stopMusic();
                            mainMenuFrames.release();
                            peopleFrames0.release();
                            peopleFrames1.release();
                            peopleFrames2.release();
                            peopleFrames3.release();
                            peopleFrames4.release();
                            peopleFrames5.release();
                            selectFrames.release();
                            System.gc();
                            break;
                        case 2:
                            interfaceFrames.load("/interface_z");
                            interfaceFrames.build(0, 0);
                            hudSprites[0] = new SpriteAnim(7, 0, interfaceFrames, true);
                            hudSprites[1] = new SpriteAnim(7, 1, interfaceFrames, true);
                            hudSprites[2] = new SpriteAnim(7, 3, interfaceFrames, true);
                            hudSprites[3] = new SpriteAnim(7, 9, interfaceFrames, true);
                            hudSprites[4] = new SpriteAnim(7, 10, interfaceFrames, true);
                            hudSprites[5] = new SpriteAnim(7, -1, interfaceFrames, false);
                            break;
                        case 3:
                            playerOne = new Fighter(selectedIndex[0]);
                            break;
                        case 4:
                            if (gameMode == 8) {
                                teachFrames.load("/Teach_Z");
                                teachFrames.build(0, 0);
                                teachSprites[0] = new SpriteAnim(37, 0, teachFrames, true);
                                teachSprites[1] = new SpriteAnim(37, 1, teachFrames, true);
                                teachSprites[2] = new SpriteAnim(37, 2, teachFrames, true);
                                teachSprites[3] = new SpriteAnim(37, 3, teachFrames, true);
                                teachSprites[4] = new SpriteAnim(37, 4, teachFrames, true);
                                teachSprites[5] = new SpriteAnim(37, 5, teachFrames, true);
                                teachSprites[6] = new SpriteAnim(37, 6, teachFrames, true);
                                teachSprites[7] = new SpriteAnim(37, 7, teachFrames, true);
                                teachSprites[8] = new SpriteAnim(37, 8, teachFrames, true);
                                teachSprites[9] = new SpriteAnim(37, 9, teachFrames, true);
                                teachSprites[10] = new SpriteAnim(37, 10, teachFrames, true);
                            }
                            break;
                        case 5:
                            (playerFrames = new FrameSet()).load(TextTable.characterFiles[selectedIndex[0]]);
                            playerFrames.build(playerPalette, 0);
                            playerOne.loadData(TextTable.characterFiles[selectedIndex[0]]);
                            playerOne.sprite = new SpriteAnim(selectedIndex[0] + 31, 0, playerFrames, true);
                            break;
                        case 7:
                            effectFrames.load("/effect");
                            effectFrames.build(0, 0);
                            break;
                        default:
                            break;
                    }
                    // Tells loadBattle to restart its own step counter at 1.
                    freshLoad = true;
                    drawLoading(12);
                    // Step 7 loads the effects, and state 10 follows on that same frame.
                    if (loadStepIndex > 6) {
                        screenState = 10;
                    }
                    return;
                }
                case 10:
                    loadBattle();
                    return;
                case 11:
                    updateBattle();
                    return;
                case 12:
                    helpScreen();
                    return;
                case 13:
                    startRound();
                    return;
                // States 14 and 15 break out of the switch into the settings code below; 14 only
                // becomes 15 first.
                case 14:
                    screenState = 15;
                    break;
                case 15:
                    break;
                case 16:
                    pauseMenu();
                    return;
                // Result screen. In modes other than 0 and 1, a dialog asks whether to play again:
                // the upper answer reopens character select and the lower returns to the main
                // menu. Mode 1 also shows the stages cleared and the best record. In modes 0 and
                // 1, any new key press returns to the main menu.
                case 17: {
                    backBuffer = null;
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.setFont(menuFont);
                    if (gameMode != 1 && gameMode != 0) {
                        drawConfirmDialog();
                        // Closing sets the offset to -500, below half of dialogClosedOffset, so
                        // the answer is applied on the frame the dialog closes.
                        if (dialogOffset < dialogClosedOffset / 2) {
                            dialogClosing = false;
                            dialogOffset = 0;
                            if (confirmChoice == 0) {
                                loadProgress = 0;
                                screenState = 6;
                            } else {
                                loadStepIndex = 0;
                                screenState = 3;
                            }
                            confirmChoice = 1;
                        }
                    } else {
                        if (gameMode == 1) {
                            drawShadowText(new StringBuffer().append("\u60a8\u5df2\u6210\u529f\u95ef\u8fc7 ").append(stagesCleared)
                                    .append(" \u5173").toString(), -1, -10921473, 88, 80, 33);
                            drawShadowText(new StringBuffer().append("\u76ee\u524d\u6700\u9ad8\u8bb0\u5f55").append(bestStage)
                                    .append(" \u5173").toString(), -1, -10921473, 88, 140, 33);
                        }
                        drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -10921473, 88, 110, 33);
                        if ((keys & ~prevKeys) != 0) {
                            confirmChoice = 1;
                            loadStepIndex = 0;
                            screenState = 3;
                            return;
                        }
                    }
                    return;
                }
                case 18:
                    storyScreen();
                    return;
                case 19:
                    learnSkillScreen();
                    return;
                case 20:
                    exitConfirm();
                    return;
                case 21:
                    resumeScreen();
                    return;
                case 22:
                    saveSkillsDialog();
                    return;
                case 23:
                    endingScreen();
                    return;
                // Locked-character notice. Any new key press returns to the character select
                // loader.
                case 25: {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    drawShadowText("\u8be5\u6e38\u620f\u4eba\u7269\u5c1a\u672a\u89e3\u9501", 16777215, 0, 88, 78, 17);
                    drawShadowText("\u9700\u8981\u901a\u5173\u6545\u4e8b\u6a21\u5f0f\uff01", 16777215, 0, 88, 110, 17);
                    drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 16777215, 0, 88, 170, 17);
                    if ((keys & ~prevKeys) != 0) {
                        loadProgress = 0;
                        screenState = 6;
                    }
                    return;
                }
                case 26:
                    unlockNotice();
                    return;
                case 27:
                    purchaseScreen();
                    return;
                case 36:
                    return;
                case 37:
                    purchasePrompt();
                    return;
                // Intro comic. Each panel plays its animation, then black bands close over it and
                // reopen on the next panel's text. The top band is (introCover / 2) * 8 tall and
                // the bottom band starts at 110 + (20 - introCover / 2) * 8. At 0 the bottom band
                // starts at 270, off screen; at 51 the top is 200 tall and the bottom starts at
                // 70, so the screen is covered.
                case 127: {
                    screenGraphics.setColor(8837372);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.setClip(0, 0, 176, 220);
                    // The background is centred (anchor 3, HCENTER|VCENTER), with the title frame
                    // drawn over it.
                    screenGraphics.drawImage(backBuffer, 88, 110, 3);
                    mainMenuSprites[6].drawFrame(screenGraphics, 88, 90, 0);
                    if (introStep >= 0 && introStep <= 60) {
                        if (!introClosing) {
                            drawSprite(introSprites[0], 0, 0);
                            drawIntroText(screenGraphics, TextTable.introLines[0]);
                        } else {
                            ((SpriteAnim) null).drawFrame(screenGraphics, 0, 0, 111);
                            drawIntroText(screenGraphics, TextTable.introLines[1]);
                        }
                        if (introSprites[0].finished) {
                            fillBand(screenGraphics, -16777216, 0, 0, 176, introCover >> 1 << 3);
                            fillBand(screenGraphics, -16777216, 0, 110 + (20 - (introCover >> 1) << 3), 176, 220);
                            // introCover rises by 3 per frame to 51, switches to closing at 50 or
                            // more, then falls by 3 until it reaches 0, where the next panel's
                            // range starts.
                            if (introCover >= 50) {
                                introClosing = true;
                            }
                            if (introClosing) {
                                introCover -= 3;
                            } else {
                                introCover += 3;
                            }
                            if (introClosing && introCover <= 0) {
                                introClosing = false;
                                introCover = 0;
                                introStep = 61;
                            }
                        }
                    } else if (introStep >= 61 && introStep <= 120) {
                        if (!introClosing) {
                            drawSprite(introSprites[1], 0, 0);
                            drawIntroText(screenGraphics, TextTable.introLines[1]);
                        } else {
                            ((SpriteAnim) null).drawFrame(screenGraphics, 0, 0, 143);
                            drawIntroText(screenGraphics, TextTable.introLines[2]);
                        }
                        if (introSprites[1].finished) {
                            fillBand(screenGraphics, -16777216, 0, 0, 176, introCover >> 1 << 3);
                            fillBand(screenGraphics, -16777216, 0, 110 + (20 - (introCover >> 1) << 3), 176, 220);
                            if (introCover >= 50) {
                                introClosing = true;
                            }
                            if (introClosing) {
                                introCover -= 3;
                            } else {
                                introCover += 3;
                            }
                            if (introClosing && introCover <= 0) {
                                introClosing = false;
                                introCover = 0;
                                introStep = 121;
                            }
                        }
                    } else if (introStep >= 121 && introStep <= 180) {
                        if (!introClosing) {
                            drawSprite(introSprites[2], 0, 0);
                            drawIntroText(screenGraphics, TextTable.introLines[2]);
                        } else {
                            ((SpriteAnim) null).drawFrame(screenGraphics, 0, 0, 3);
                            drawIntroText(screenGraphics, TextTable.introLines[3]);
                        }
                        if (introSprites[2].finished) {
                            fillBand(screenGraphics, -16777216, 0, 0, 176, introCover >> 1 << 3);
                            fillBand(screenGraphics, -16777216, 0, 110 + (20 - (introCover >> 1) << 3), 176, 220);
                            if (introCover >= 50) {
                                introClosing = true;
                            }
                            if (introClosing) {
                                introCover -= 3;
                            } else {
                                introCover += 3;
                            }
                            if (introClosing && introCover <= 0) {
                                introClosing = false;
                                introCover = 0;
                                introStep = 181;
                            }
                        }
                    } else if (introStep >= 181 && introStep <= 240) {
                        if (!introClosing) {
                            drawSprite(introSprites[3], 0, 0);
                            drawIntroText(screenGraphics, TextTable.introLines[3]);
                        } else {
                            ((SpriteAnim) null).drawFrame(screenGraphics, 0, 0, 141);
                            drawIntroText(screenGraphics, TextTable.introLines[4]);
                        }
                        if (introSprites[3].finished) {
                            fillBand(screenGraphics, -16777216, 0, 0, 176, introCover >> 1 << 3);
                            fillBand(screenGraphics, -16777216, 0, 110 + (20 - (introCover >> 1) << 3), 176, 220);
                            if (introCover >= 50) {
                                introClosing = true;
                            }
                            if (introClosing) {
                                introCover -= 3;
                            } else {
                                introCover += 3;
                            }
                            if (introClosing && introCover <= 0) {
                                introClosing = false;
                                introCover = 0;
                                introStep = 241;
                            }
                        }
                    } else if (introStep == 241) {
                        if (!introClosing) {
                            drawSprite(introSprites[4], 0, 0);
                            drawIntroText(screenGraphics, TextTable.introLines[4]);
                        }
                        if (introSprites[4].finished) {
                            introStep = 242;
                        }
                    } else if (introStep != 242 && ((keys & ~prevKeys & 0x20000) == 0 || !introSeen)) {
                        lastScreenState = 4;
                        screenState = 5;
                        introStep = -1;
                    } else {
                        fillBand(screenGraphics, -16777216, 0, 0, 176, introCover >> 1 << 3);
                        fillBand(screenGraphics, -16777216, 0, 110 + (20 - (introCover >> 1) << 3), 176, 220);
                        if (introCover >= 50) {
                            introClosing = true;
                        }
                        if (introClosing) {
                            introCover -= 2;
                        } else {
                            introCover += 2;
                        }
                        if (introClosing && introCover <= 0) {
                            lastScreenState = 4;
                            screenState = 5;
                            introStep = -1;
                            introClosing = false;
                            introCover = 0;
                            introSeen = true;
                            saveSettings();
                        }
                    }
                    // The skip hint shows for 900 ms of every second, and only after the intro has
                    // been seen in full.
                    if (currentTime % 1000L < 900L && introSeen) {
                        drawShadowText("\u63090\u952e\u8df3\u8fc7", -1, -16777216, 88, 217, 33);
                    }
                    // Once the intro has been seen, KEY_NUM0 skips it at any point.
                    if ((keys & ~prevKeys & 0x20000) != 0 && introSeen) {
                        lastScreenState = 4;
                        screenState = 5;
                        introStep = -1;
                        introClosing = false;
                        introCover = 0;
                    }
                    return;
                }
                default:
                    return;
            }
            // settings screen
            drawBackground();
            drawSprite(arrowSprites[1], 118, 73 + settingsCursor * 30);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setFont(menuFont);
            if (lastScreenState == 16) {
                screenGraphics.setColor(9868950);
            } else {
                screenGraphics.setColor(-16777216);
            }
            if (lastScreenState != 16) {
                screenGraphics.drawString("\u6e38\u620f\u96be\u5ea6:", 66, 73, 17);
                screenGraphics.drawString(TextTable.difficultyNames[difficulty], 126, 73, 17);
                screenGraphics.drawString("\u6218\u6597\u65f6\u95f4:", 66, 103, 17);
                screenGraphics.drawString(TextTable.timeNames[timeSetting], 126, 103, 17);
            }
            screenGraphics.setColor(-16777216);
            switch (settingsCursor) {
                case 0:
                    if (lastScreenState != 16) {
                        drawShadowText("\u6e38\u620f\u96be\u5ea6:", 16777215, 16711935, 66, 73, 17);
                        drawShadowText(TextTable.difficultyNames[difficulty], 16777215, 16711935, 126, 73, 17);
                    }
                    break;
                case 1:
                    if (lastScreenState != 16) {
                        drawShadowText("\u6218\u6597\u65f6\u95f4:", 16777215, 16711935, 66, 103, 17);
                        drawShadowText(TextTable.timeNames[timeSetting], 16777215, 16711935, 126, 103, 17);
                    }
                    break;
                case 2:
                    drawShadowText("\u6e38\u620f\u97f3\u4e50:", 16777215, 16711935, 66, 133, 17);
                    drawShadowText(musicOn ? "\u5f00" : "\u5173", 16777215, 16711935, 126, 133, 17);
                    break;
                case 3:
                    drawShadowText("\u9707\u52a8\u6548\u679c:", 16777215, 16711935, 66, 163, 17);
                    drawShadowText(vibrationOn ? "\u5f00" : "\u5173", 16777215, 16711935, 126, 163, 17);
                    break;
                default:
                    break;
            }
            // Keys are ignored while the reset dialog is open.
            if (!confirmOpen) {
                drawSoftKeys(0, 1);
                // Down stops at settingsMaxIndex. Up stops at 0, or at settingsMaxIndex - 1 when
                // opened from pause, so the pause version moves only between rows 2 and 3.
                if ((keys & ~prevKeys & 0x8002) != 0) {
                    settingsCursor = settingsCursor + 1 > settingsMaxIndex ? settingsMaxIndex : settingsCursor + 1;
                } else if ((keys & ~prevKeys & 0x201) != 0) {
                    if (lastScreenState == 16) {
                        settingsCursor = settingsCursor - 1 < settingsMaxIndex - 1 ? settingsMaxIndex - 1 : settingsCursor - 1;
                    } else {
                        settingsCursor = settingsCursor - 1 < 0 ? 0 : settingsCursor - 1;
                    }
                } else if ((keys & ~prevKeys & 0x804) != 0) {
                    // Left (KEY_NUM4 or ±3) lowers difficulty or time, wrapping from 0 to 2, or
                    // flips a switch.
                    switch (settingsCursor) {
                        case 0:
                            difficulty = difficulty - 1 < 0 ? 2 : difficulty - 1;
                            break;
                        case 1:
                            timeSetting = timeSetting - 1 < 0 ? 2 : timeSetting - 1;
                            break;
                        case 2:
                            musicOn = !musicOn;
                            break;
                        case 3:
                            vibrationOn = !vibrationOn;
                            break;
                        case 4:
                            assistMode = !assistMode;
                            break;
                        case 5:
                            confirmOpen = true;
                            break;
                        default:
                            break;
                    }
                } else if ((keys & ~prevKeys & 0x3018) != 0) {
                    // Right (mask 0x3018, which includes KEY_NUM6, KEY_NUM5, ±4 and ±5) raises
                    // difficulty or time, wrapping from 2 to 0, or flips a switch.
                    switch (settingsCursor) {
                        case 0:
                            difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
                            break;
                        case 1:
                            timeSetting = timeSetting + 1 > 2 ? 0 : timeSetting + 1;
                            break;
                        case 2:
                            musicOn = !musicOn;
                            break;
                        case 3:
                            vibrationOn = !vibrationOn;
                            break;
                        case 4:
                            assistMode = !assistMode;
                            break;
                        case 5:
                            confirmOpen = true;
                            break;
                        default:
                            break;
                    }
                } else if ((keys & ~prevKeys & 0x200000) != 0) {
                    settingsCursor = 0;
                    saveSettings();
                    loadStepIndex = 0;
                    if (lastScreenState == 16) {
                        screenState = 16;
                    } else {
                        if (musicOn) {
                            playMusic(1, 99, 100);
                        } else {
                            controlMusic(true, false);
                        }
                        screenState = 4;
                    }
                } else if ((keys & ~prevKeys & 0x400000) != 0) {
                    loadSettings();
                    settingsCursor = 0;
                    loadStepIndex = 0;
                    if (lastScreenState == 16) {
                        screenState = 16;
                    } else {
                        screenState = 4;
                    }
                }
            }
            // Reset dialog. On the upper answer, music and assist go off, and outside pause
            // difficulty 1 and time 0 return as well. The dialog counts as closed once the offset
            // is at or below -200, which the -500 close value meets.
            if (confirmOpen) {
                drawConfirmDialog();
                if (dialogOffset <= -200) {
                    dialogClosing = false;
                    confirmOpen = false;
                    dialogOffset = 0;
                    if (confirmChoice == 0) {
                        if (lastScreenState != 16) {
                            difficulty = 1;
                            timeSetting = 0;
                        }
                        musicOn = false;
                        assistMode = false;
                    }
                    confirmChoice = 1;
                }
            }
            // When this frame left for pause, the stage background is rebuilt: a fresh back buffer
            // for stages 5 to 7, then the stage image. The assist switch is also applied to player
            // one.
            if (screenState != 16) {
                if (screenState == 4) {
                    if (musicOn) {
                        playMusic(1, 99, 100);
                        return;
                    }
                    controlMusic(true, false);
                }
                return;
            }
            switch (stageId) {
                case 5:
                case 6:
                case 7:
                    backBuffer = Image.createImage(176, bgImageHeight);
                    break;
                default:
                    break;
            }
            loadBackground(stageId, 0);
            if (assistMode) {
                playerOne.params[7] = 1;
            } else {
                playerOne.params[7] = 0;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shown after the app returns from the background. Each frame resets the dialog fields, so the
     * dialog stays open. Confirm (code ±6/±21) returns to the saved screen and restarts that
     * screen's music; a saved battle (state 11) goes to the pause menu instead, so play does not
     * resume at once.
     */
    private void resumeScreen() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        drawConfirmDialog();
        drawSoftKeys(0, -1);
        dialogClosing = false;
        confirmChoice = 1;
        dialogOffset = 0;
        loadStepIndex = 0;
        if ((keys & ~prevKeys & 0x200000) != 0) {
            // Assigning here restores the saved screen before its music is chosen.
            switch (screenState = pausedState) {
                case 2:
                    loadProgress = 0;
                    playMusic(0, 99, 100);
                    return;
                case 5:
                case 127:
                    playMusic(1, 99, 100);
                    return;
                case 7:
                    playMusic(2, 99, 100);
                    return;
                case 11:
                    screenState = 16;
                    break;
                case 12:
                case 15:
                    if (lastScreenState != 16) {
                        playMusic(1, 99, 100);
                        return;
                    }
                    break;
                case 18:
                    playMusic(5, 99, 100);
                    return;
                case 19:
                    playMusic(5, 99, 100);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Unlock notice. drawConfirmDialog closes it on any new key press in state 26, and then the
     * main menu loader runs.
     */
    private void unlockNotice() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        drawConfirmDialog();
        if (dialogOffset < dialogClosedOffset) {
            screenState = 3;
        }
    }

    /**
     * Asks whether to keep the learnt skills. On the upper answer, the values saved at the end of
     * mode 0 go into player one's record and are written to storage. The unlock notice follows
     * while unlockPending is non-zero; otherwise the main menu loader follows.
     */
    private void saveSkillsDialog() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        drawConfirmDialog();
        if (dialogOffset < dialogClosedOffset) {
            dialogClosing = false;
            dialogOffset = 0;
            if (confirmChoice == 0) {
                playerRecords[selectedIndex[0]][0] = savedLeft;
                playerRecords[selectedIndex[0]][1] = savedRight;
                saveSettings();
            }
            if (unlockPending != 0) {
                screenState = 26;
            } else {
                screenState = 3;
            }
            System.out.println(new StringBuffer().append("s_lockplayer:").append(unlockPending).toString());
            confirmChoice = 1;
        }
    }

    /**
     * Loads the opponent and stage one step per frame under a loading bar with total 12. A fresh
     * entry starts at step 1; later frames stop and release the music and then advance. The round
     * starts (state 13) once the counter passes 13 and drawLoading has set loadDone.
     */
    private void loadBattle() {
        if (!freshLoad) {
            controlMusic(true, true);
            loadStepIndex++;
        } else {
            loadStepIndex = 1;
            freshLoad = false;
        }
        switch (loadStepIndex) {
            case 1:
                // Modes other than 2, 7 and 8, or a stage choice of 5, pick a random stage from 5
                // to 7 and re-roll once if it matches the last stage; stagePicked holds the pick.
                // Otherwise the select screen's stage 0 to 2 maps to 5 to 7.
                if (gameMode != 2 && gameMode != 7 && gameMode != 8 || stageChoice == 5) {
                    if (!stagePicked) {
                        lastStageId = stageId;
                        int picked = randomInt(5, 8);
                        if (lastStageId == picked) {
                            picked = randomInt(5, 8);
                        }
                        stageId = picked;
                        stagePicked = true;
                    }
                } else {
                    stageId = stageChoice + 5;
                }
                // The old background is dropped here, before the next step decodes the stage
                // image.
                backBuffer = null;
                break;
            case 2: {
                loadBackground(stageId, 0);
                break;
            }
            // Opponent. Mode 0 takes the list entry at the number of fights won. Mode 1 fights
            // character 5 when stageIndex + 1 is a multiple of 6 (stage indexes 5, 11, ...), and
            // otherwise draws from 0 to 5 until the result differs from the previous opponent.
            // Mode 8 faces character 1, and modes 2 and 7 keep the select-screen pick.
            case 3:
                if (gameMode == 0) {
                    playerOne.stageIndex = stagesCleared;
                    selectedIndex[1] = storyOpponents[playerOne.stageIndex];
                    break;
                }
                if (gameMode == 1) {
                    if ((playerOne.stageIndex + 1) % 6 == 0) {
                        selectedIndex[1] = 5;
                        break;
                    }
                    int previous = selectedIndex[1];
                    selectedIndex[1] = randomInt(0, 6);
                    while (selectedIndex[1] == previous) {
                        selectedIndex[1] = randomInt(0, 6);
                    }
                    break;
                }
                if (gameMode == 8) {
                    selectedIndex[1] = 1;
                }
                break;
            case 4:
                // The opponent's fighter object; its frames and data follow in step 6.
                playerTwo = new Fighter(selectedIndex[1]);
                break;
            case 6:
                (playerTwoFrames = new FrameSet()).load(TextTable.characterFiles[selectedIndex[1]]);
                if (playerPalette == 1 && selectedIndex[0] == selectedIndex[1]) {
                    playerTwoFrames.build(0, 0);
                } else if (playerPalette == 0 && selectedIndex[0] == selectedIndex[1]) {
                    playerTwoFrames.build(0, 0);
                } else {
                    playerTwoFrames.build(enemyPalette, 0);
                }
                playerTwo.loadData(TextTable.characterFiles[selectedIndex[1]]);
                playerTwo.sprite = new SpriteAnim(selectedIndex[1] + 31, 0, playerTwoFrames, true);
                // Face portraits for both fighters, in the same character-to-resource order as the
                // select screen: character 0 uses face_04 and 5 uses face_00.
                switch (playerOne.characterId) {
                    case 0:
                        faceFrames4.load("/face_04");
                        faceFrames4.build(0, 0);
                        faceSprites4[0] = new SpriteAnim(25, -1, faceFrames4, false);
                        break;
                    case 1:
                        faceFrames3.load("/face_03");
                        faceFrames3.build(0, 0);
                        faceSprites3[0] = new SpriteAnim(24, -1, faceFrames3, false);
                        break;
                    case 2:
                        faceFrames1.load("/face_01");
                        faceFrames1.build(0, 0);
                        faceSprites1[0] = new SpriteAnim(22, -1, faceFrames1, false);
                        break;
                    case 3:
                        faceFrames2.load("/face_02");
                        faceFrames2.build(0, 0);
                        faceSprites2[0] = new SpriteAnim(23, -1, faceFrames2, false);
                        break;
                    case 4:
                        faceFrames5.load("/face_05");
                        faceFrames5.build(0, 0);
                        faceSprites5[0] = new SpriteAnim(26, -1, faceFrames5, false);
                        break;
                    case 5:
                        faceFrames0.load("/face_00");
                        faceFrames0.build(0, 0);
                        faceSprites0[0] = new SpriteAnim(21, -1, faceFrames0, false);
                        break;
                    default:
                        break;
                }
                switch (playerTwo.characterId) {
                    case 0:
                        faceFrames4.load("/face_04");
                        faceFrames4.build(0, 0);
                        faceSprites4[0] = new SpriteAnim(25, -1, faceFrames4, false);
                        break;
                    case 1:
                        faceFrames3.load("/face_03");
                        faceFrames3.build(0, 0);
                        faceSprites3[0] = new SpriteAnim(24, -1, faceFrames3, false);
                        break;
                    case 2:
                        faceFrames1.load("/face_01");
                        faceFrames1.build(0, 0);
                        faceSprites1[0] = new SpriteAnim(22, -1, faceFrames1, false);
                        break;
                    case 3:
                        faceFrames2.load("/face_02");
                        faceFrames2.build(0, 0);
                        faceSprites2[0] = new SpriteAnim(23, -1, faceFrames2, false);
                        break;
                    case 4:
                        faceFrames5.load("/face_05");
                        faceFrames5.build(0, 0);
                        faceSprites5[0] = new SpriteAnim(26, -1, faceFrames5, false);
                        break;
                    case 5:
                        faceFrames0.load("/face_00");
                        faceFrames0.build(0, 0);
                        faceSprites0[0] = new SpriteAnim(21, -1, faceFrames0, false);
                        break;
                    default:
                        break;
                }
                break;
            // Music alternates. The first battle picks track 3 or 4 at random, and later battles
            // switch between the two. trackPicked keeps one choice per load until updateBattle
            // clears it.
            case 7:
                for (int i = 0; i < stageSprites.length; i++) {
                    stageSprites[i] = null;
                }
                if (!trackPicked) {
                    if (lastBattleTrack == 0) {
                        battleTrack = randomInt(3, 5);
                        lastBattleTrack = battleTrack;
                    } else if (lastBattleTrack == 3) {
                        battleTrack = 4;
                        lastBattleTrack = battleTrack;
                    } else if (lastBattleTrack == 4) {
                        battleTrack = 3;
                        lastBattleTrack = battleTrack;
                    }
                    trackPicked = true;
                }
                // Stage strip and animated decorations. Stage 6 loads no strip animation, only its
                // two decorations.
                switch (stageId) {
                    case 5:
                        stageFrames.load("/changjing_0");
                        stageFrames.build(0, 0);
                        stageSprites[0] = new SpriteAnim(1, -1, stageFrames, false);
                        stage0AdornFrames0.load("/changjing0_adorn0");
                        stage0AdornFrames0.build(0, 0);
                        stage0AdornSprites0[0] = new SpriteAnim(8, 0, stage0AdornFrames0, true);
                        stage0AdornFrames1.load("/changjing0_adorn1");
                        stage0AdornFrames1.build(0, 0);
                        stage0AdornSprites1[0] = new SpriteAnim(9, 0, stage0AdornFrames1, true);
                        stage0AdornFrames2.load("/changjing0_adorn2");
                        stage0AdornFrames2.build(0, 0);
                        stage0AdornSprites2[0] = new SpriteAnim(10, 0, stage0AdornFrames2, true);
                        break;
                    case 6:
                        stage1AdornFrames0.load("/changjing1_adorn0");
                        stage1AdornFrames0.build(0, 0);
                        stage1AdornSprites0[0] = new SpriteAnim(11, 0, stage1AdornFrames0, true);
                        stage1AdornFrames1.load("/changjing1_adorn1");
                        stage1AdornFrames1.build(0, 0);
                        stage1AdornSprites1[0] = new SpriteAnim(12, 0, stage1AdornFrames1, true);
                        break;
                    case 7:
                        stageFrames.load("/changjing_2");
                        stageFrames.build(0, 0);
                        stageSprites[0] = new SpriteAnim(3, -1, stageFrames, false);
                        stage2AdornFrames.load("/changjing2_adorn0");
                        stage2AdornFrames.build(0, 0);
                        stage2AdornSprites[0] = new SpriteAnim(13, 0, stage2AdornFrames, true);
                        stage2AdornSprites[1] = new SpriteAnim(13, 1, stage2AdornFrames, true);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Resets the HUD flash bar for the new battle.
                flashActive = false;
                flashBar = 65;
                break;
            default:
                break;
        }
        drawLoading(12);
        // Both checks need loadDone, so past step 13 the loader keeps redrawing the bar until the
        // runner has left the screen.
        if (loadStepIndex > 13) {
            if (loadDone) {
                loadingFrames.release();
                loadBarX = 0;
                loadProgress = 0;
            }
            if (loadDone) {
                loadStepIndex = 0;
                screenState = 13;
                loadDone = false;
                loadBarX = 0;
                loadProgress = 0;
            }
        }
    }

    /**
     * Draws the yes/no or notice dialog for the current screenState and handles its keys. Callers
     * test dialogOffset afterwards to see whether it closed, then read confirmChoice. While open,
     * the offset moves half the remaining distance toward 110 each frame (0, 55, 82, 96, 103), and
     * the text shows from 53, so it appears on the first frame.
     */
    private void drawConfirmDialog() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        // In pause the dialog is fully open at once.
        if (screenState == 16) {
            dialogOffset = 110;
        }
        // Closing drops the offset straight to -500, below every threshold callers use. Outside
        // pause it also rewinds the pause-menu arrow animation.
        if (dialogClosing) {
            dialogOffset -= (110 - dialogOffset + 1) / 2;
            dialogOffset = -500;
            if (screenState != 16) {
                arrowSprites[0].frame = 0;
                arrowSprites[0].finished = false;
            }
        } else {
            dialogOffset += (110 - dialogOffset) / 2;
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.fillRect(0, 0, 176, 220);
        if (dialogOffset >= 53) {
            screenGraphics.setFont(menuFont);
            // The message is chosen by the calling screen's state.
            if (screenState == 22) {
                drawShadowText("\u662f\u5426\u4fdd\u5b58\u5b66\u4e60\u6280\u80fd", -1, -16777216, 88, 78, 17);
            } else if (screenState == 21) {
                drawShadowText("\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", -1, -16777216, 88, 90, 17);
            } else if (screenState == 17) {
                drawShadowText("\u662f\u5426\u8fd4\u56de\u6e38\u620f", -1, -16777216, 88, 78, 17);
            } else if (screenState == 19) {
                drawShadowText("\u662f\u5426\u653e\u5f03\u5b66\u4e60", -1, -16777216, 88, 78, 17);
            } else if (screenState == 20) {
                drawShadowText("\u662f\u5426\u7ed3\u675f\u6e38\u620f", -1, -16777216, 88, 78, 17);
            } else if (screenState == 15) {
                drawShadowText("\u662f\u5426\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e", -1, -16777216, 88, 78, 17);
            } else if (screenState == 16) {
                drawShadowText("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -16777216, 88, 78, 17);
            } else if (screenState == 1) {
                drawShadowText("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 16777215, 0, 88, 78, 17);
            } else if (screenState == 26) {
                drawShadowText("\u65b0\u89d2\u8272\u5df2\u5f00\u542f\uff01", -1, -16777216, 88, 78, 17);
                drawShadowText("\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -16777216, 88, 110, 17);
            }
            // States 21 and 26 show text only. State 1 uses another colour scheme and draws both
            // rows every frame. The arrow sits at 110 + confirmChoice * 22, beside the highlighted
            // row.
            if (screenState != 21 && screenState != 26) {
                if (screenState != 1) {
                    drawShadowText("\u662f", -1, -16777216, 88, 106, 17);
                    drawShadowText("\u5426", -1, -16777216, 88, 128, 17);
                    drawSprite(arrowSprites[2], 73, 110 + confirmChoice * 22);
                    switch (confirmChoice) {
                        case 0:
                            drawShadowText("\u662f", 16777215, 16711935, 88, 106, 17);
                            break;
                        case 1:
                            drawShadowText("\u5426", 16777215, 16711935, 88, 128, 17);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (confirmChoice) {
                        case 0:
                            drawShadowText("\u662f", 16777215, 16711935, 88, 106, 17);
                            drawShadowText("\u5426", 16777215, 0, 88, 128, 17);
                            break;
                        case 1:
                            drawShadowText("\u5426", 16777215, 16711935, 88, 128, 17);
                            drawShadowText("\u662f", 16777215, 0, 88, 106, 17);
                            break;
                        default:
                            break;
                    }
                    drawSprite(arrowSprites[2], 73, 110 + confirmChoice * 22 - 10);
                }
            }
            if (screenState != 26) {
                drawSoftKeys(0, -1);
            }
            // In the unlock notice, any new key press closes the dialog.
            if ((keys & ~prevKeys) != 0 && screenState == 26) {
                dialogClosing = true;
            }
            // Up (KEY_NUM2 or ±1) selects row 0 and down (KEY_NUM8 or ±2) row 1, both clamped. The
            // confirm keys close the dialog, except that KEY_NUM5 and ±5 do not close the resume
            // screen.
            if ((keys & ~prevKeys & 0x201) != 0) {
                confirmChoice = confirmChoice - 1 > 0 ? confirmChoice - 1 : 0;
                return;
            }
            if ((keys & ~prevKeys & 0x8002) != 0) {
                confirmChoice = confirmChoice + 1 > 1 ? 1 : confirmChoice + 1;
                return;
            }
            if ((keys & ~prevKeys & 0x200000) != 0) {
                dialogClosing = true;
                return;
            }
            if ((keys & ~prevKeys & 0x1010) != 0 && screenState != 21) {
                dialogClosing = true;
            }
        }
    }

    /**
     * Draws soft-key label frames from arrowSprites[5] at the bottom corners; -1 leaves that side
     * empty.
     */
    private static void drawSoftKeys(int left, int right) {
        if (left != -1) {
            arrowSprites[5].drawFrame(screenGraphics, 0, 220, left);
        }
        if (right != -1) {
            arrowSprites[5].drawFrame(screenGraphics, 149, 220, right);
        }
    }

    /**
     * On the upper answer, music data, sprite sets and images are released and the MIDlet is asked
     * to end. On the lower answer, the main menu background state follows.
     */
    private void exitConfirm() {
        screenGraphics.setClip(0, 0, 176, 220);
        drawConfirmDialog();
        if (dialogOffset < dialogClosedOffset / 2) {
            dialogClosing = false;
            dialogOffset = 0;
            if (confirmChoice == 0) {
                try {
                    controlMusic(true, true);
                    // The track data is dropped slot by slot before the app ends.
                    for (int i = 0; i < musicData.length; i++) {
                        musicData[i] = null;
                    }
                    musicData = null;
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                releaseResources();
                mainMenuFrames.release();
                arrowFrames.release();
                backBuffer = null;
                if (loadDone) {
                    loadingFrames.release();
                    loadBarX = 0;
                    loadProgress = 0;
                }
                CMIDlet.instance.notifyDestroyed();
            } else {
                lastScreenState = screenState;
                screenState = 4;
            }
            confirmChoice = 1;
        }
    }

    /**
     * Skill screen between fights. It slides in, reveals its text line by line, waits for a key
     * that picks which slot receives the defeated opponent's entry, and confirms with a dialog.
     * learnSlide halves toward 0 (-200, -100, -50, -25, -13, -7, -4, -2), so the text starts on
     * the seventh frame.
     */
    private void learnSkillScreen() {
        drawBackground();
        if (learnStep < 20) {
            drawSoftKeys(3, -1);
        }
        if (learnStep >= 0) {
            learnSlide += -learnSlide / 2;
            if (learnSlide >= -2) {
                learnStep = learnStep <= 0 ? 1 : learnStep;
                learnSlide = 0;
            }
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (learnStep >= 1) {
            if (playerOne.characterId == 5) {
                if (glyphsShown[0] < ((byte[]) null)[5]) {
                    glyphsShown[0]++;
                } else {
                    learnStep = learnStep <= 1 ? 2 : learnStep;
                }
                for (int i = 0; i < glyphsShown[0]; i++) {}
            } else {
                if (glyphsShown[0] < ((byte[]) null)[127 + (storyOpponents[playerOne.stageIndex - 1] << 1)]) {
                    glyphsShown[0]++;
                } else if (glyphsShown[1] < ((byte[]) null)[128 + (storyOpponents[playerOne.stageIndex - 1] << 1)]) {
                    glyphsShown[1]++;
                } else {
                    learnStep = learnStep <= 1 ? 2 : learnStep;
                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < glyphsShown[i]; j++) {
                        drawGlyph(screenGraphics,
                                ((short[]) null)[((short[]) null)[127 + (storyOpponents[playerOne.stageIndex - 1] << 1) + i] + j],
                                57 + j * 14, i * 22 + 28);
                    }
                }
            }
        }
        // Pauses of 12 frames and then 4 frames separate the reveal phases.
        if (learnStep >= 2 && learnStep <= 13) {
            learnStep++;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (learnStep >= 14) {
            if (glyphsShown[2] < ((byte[]) null)[111 + (storyOpponents[playerOne.stageIndex - 1] << 1)]) {
                glyphsShown[2]++;
            } else if (glyphsShown[3] < ((byte[]) null)[112 + (storyOpponents[playerOne.stageIndex - 1] << 1)]) {
                glyphsShown[3]++;
            } else {
                learnStep = learnStep <= 14 ? 15 : learnStep;
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < glyphsShown[i + 2]; j++) {
                    drawGlyph(screenGraphics,
                            ((short[]) null)[((short[]) null)[111 + (storyOpponents[playerOne.stageIndex - 1] << 1) + i] + j],
                            71 - i * 48 + j * 14, i * 22 + 73 + 34);
                }
            }
        }
        if (learnStep >= 15 && learnStep <= 18) {
            learnStep++;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (learnStep >= 19) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < ((byte[]) null)[i + 143]; j++) {
                    drawGlyph(screenGraphics, ((short[]) null)[((short[]) null)[i + 143] + j], 14 + j * 14,
                            i * 22 + 220 - 36 - 20);
                }
            }
        }
        if (learnStep >= 20) {
            screenGraphics.setClip(0, 0, 176, 220);
            drawConfirmDialog();
            if (dialogOffset < dialogClosedOffset) {
                dialogClosing = false;
                dialogOffset = 0;
                if (confirmChoice != 0 && learnStep != 20) {
                    learnStep = 19;
                } else {
                    learnStep = 22;
                }
                confirmChoice = 1;
            }
        }
        // KEY_NUM5 or ±5 skips the reveal and fills every line at once.
        if ((keys & ~prevKeys & 0x1010) != 0 && learnStep >= 1 && learnStep < 20) {
            learnStep = 19;
            glyphsShown[0] = ((byte[]) null)[127 + (storyOpponents[playerOne.stageIndex - 1] << 1)];
            glyphsShown[1] = ((byte[]) null)[128 + (storyOpponents[playerOne.stageIndex - 1] << 1)];
            glyphsShown[2] = ((byte[]) null)[111 + (storyOpponents[playerOne.stageIndex - 1] << 1)];
            glyphsShown[3] = ((byte[]) null)[112 + (storyOpponents[playerOne.stageIndex - 1] << 1)];
            return;
        }
        // At step 19, KEY_STAR stores the opponent in params[45] and KEY_POUND in params[46], then
        // opens the dialog (20); the confirm keys open it without storing (21). At 21 the upper
        // answer leaves and the lower returns to 19; step 20 leaves either way. Leaving frees the
        // text data and loads the next battle (state 10).
        if (learnStep >= 19) {
            if ((keys & ~prevKeys & 0x200000) == 0 && learnStep != 22) {
                if ((keys & ~prevKeys & 0x40000) != 0 && learnStep < 20) {
                    learnStep = 20;
                    playerOne.params[45] = storyOpponents[playerOne.stageIndex - 1];
                    return;
                }
                if ((keys & ~prevKeys & 0x80000) != 0 && learnStep < 20) {
                    learnStep = 20;
                    playerOne.params[46] = storyOpponents[playerOne.stageIndex - 1];
                }
            } else {
                if (learnStep == 22) {
                    ((FrameSet) null).release();
                    glyphsShown = null;
                    System.gc();
                    learnStep = 0;
                    learnSlide = -200;
                    randomInt(0, 16);
                    screenState = 10;
                    return;
                }
                if (learnStep != 20) {
                    learnStep = 21;
                    return;
                }
            }
        }
    }

    /**
     * Ending text over the current background, one line every 20 px from y 110. Confirm returns to
     * the main menu loader.
     */
    private static void endingScreen() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.drawImage(backBuffer, mapOffsetX, mapOffsetY, 20);
        screenGraphics.setFont(menuFont);
        for (int i = 0; i < TextTable.endingLines.length; i++) {
            drawShadowText(TextTable.endingLines[i], -1, -10921473, 88, 110 + i * 20, 33);
        }
        drawSoftKeys(0, -1);
        if ((keys & ~prevKeys & 0x200000) != 0) {
            screenState = 3;
        }
    }

    /**
     * Text screen in two phases. Phase 0 reveals a line. Phase 1 scrolls two lines up from the
     * bottom, and once animCounter passes 220 the save-skills dialog (state 22) follows. Back
     * skips a phase.
     */
    private void storyScreen() {
        drawBackground();
        screenGraphics.setClip(0, 0, 176, 190);
        animCounter++;
        if (storyPhase == 0) {
            for (int i = 0; i < glyphsShown[0]; i++) {
                drawGlyph(screenGraphics, ((short[]) null)[((short[]) null)[108] + i], 12 + (i << 4), 110);
            }
        } else if (storyPhase == 1) {
            if (coverSize > 0) {
                coverSize--;
            } else {
                if (coverSize == 0) {
                    coverSize = -1;
                    animCounter = 100;
                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < ((byte[]) null)[i + 109]; j++) {
                        drawGlyph(screenGraphics, ((short[]) null)[((short[]) null)[i + 109] + j], 12 + (j << 4),
                                i * 22 + 220 - animCounter);
                    }
                }
                if (animCounter > 220) {
                    coverSize = 0;
                    animCounter = 0;
                    storyPhase = 0;
                    loadStepIndex = 0;
                    screenState = 22;
                }
            }
        }
        // Once the line is complete and more than 15 frames have passed, the bars grow for 21
        // frames to cover the screen, and the next background is loaded behind them.
        if (glyphsShown[0] >= ((byte[]) null)[108] && storyPhase == 0 && animCounter > 15) {
            coverSize++;
            if (coverSize > 20) {
                loadBackground(12, 0);
                storyPhase = 1;
            }
        }
        screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < 9; i++) {
            // Nine vertical bars 20 px apart; a width of 20 covers the screen.
            screenGraphics.fillRect(i * 20, 0, coverSize, 220);
        }
        drawSoftKeys(-1, 1);
        // Back in phase 0 jumps straight to closed bars and phase 1; in phase 1 it goes to the
        // save dialog.
        if ((keys & ~prevKeys & 0x400000) != 0) {
            if (storyPhase == 0) {
                coverSize = 20;
                loadBackground(12, 0);
                storyPhase = 1;
                return;
            }
            coverSize = 0;
            animCounter = 0;
            storyPhase = 0;
            loadStepIndex = 0;
            screenState = 22;
        }
    }

    /**
     * Fills a band from y 55, 22 px per line, and draws count consecutive teachLines entries from
     * start, centred.
     */
    private static void drawTeachText(int start, int count) {
        screenGraphics.setColor(3767963);
        screenGraphics.fillRect(0, 55, 176, count * 22);
        screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < count; i++) {
            drawShadowText(TextTable.teachLines[start + i], 16777215, 0, 88, 57 + i * 22, 17);
        }
    }

    /**
     * Resets both fighters for a new round and moves to the battle state (11). Player one keeps
     * its life in mode 1, so damage carries between rounds there. The round time is 99 seconds for
     * timeSetting 1 or 2 and 60 for 0.
     */
    private void startRound() {
        // Mode 7 clears player one's projectiles, effects, sparks and super effects, as well as
        // the freeze and shake, so a restart from pause begins clean.
        if (gameMode == 7) {
            gameFrozen = false;
            shakeTimer = 0;
            playerTwo.chainCount = 0;
            playerOne.chainCount = 0;
            for (int i = 0; i < playerOne.projIds.length; i++) {
                if (i < playerOne.sparkActive.length) {
                    playerOne.sparkActive[i] = 0;
                    playerOne.superFxActive[i] = 0;
                }
                if (i < playerOne.effIds.length) {
                    playerOne.effIds[i] = 0;
                }
                playerOne.projIds[i] = 0;
            }
        }
        if (gameMode != 1) {
            playerOne.life = 100;
        }
        playerTwo.life = 100;
        // The opponent's params[9] and both fighters' params[7] are cleared; they are set again
        // when the Ready banner finishes.
        playerTwo.params[9] = 0;
        playerTwo.params[7] = 0;
        playerOne.params[7] = 0;
        lastTickTime = currentTime;
        mapOffsetX = 0;
        mapOffsetY = 30;
        playerOne.opponent = playerTwo;
        playerTwo.opponent = playerOne;
        playerOne.facing = 1;
        playerTwo.facing = -1;
        playerTwo.teamSide = 2;
        playerTwo.fightPhase = 1;
        playerOne.fightPhase = 1;
        playerOne.winFlag = 0;
        playerOne.loseFlag = 0;
        playerOne.tieFlag = 0;
        playerOne.timeOverFlag = 0;
        playerTwo.winFlag = 0;
        playerTwo.loseFlag = 0;
        playerTwo.tieFlag = 0;
        playerTwo.timeOverFlag = 0;
        playerTwo.pendingState = 190;
        playerOne.pendingState = 190;
        playerOne.posX = 32;
        playerTwo.posX = 144;
        playerTwo.posY = 132;
        playerOne.posY = 132;
        enemyHpShown = 65;
        playerHpShown = 65;
        flashBar = 65;
        roundTime = timeSetting > 0 ? 99 : 60;
        frameCounter = 0;
        coverSize = 0;
        playerTwo.stateSubTime = 0;
        playerOne.stateSubTime = 0;
        // Input and the timer stay off until the Ready banner finishes.
        inputBlocked = true;
        timerRunning = false;
        introPending = false;
        dialogActive = false;
        roundEndTimer = 0;
        // Pre-fight dialogue on the first round of mode 0, unless both fighters are character 5.
        // Text indexes are 149 + speaker * 18 + (other + 1) * 2: for characters 2 against 3, line
        // A is 149 + 36 + 8 = 193 and line B is 149 + 54 + 6 = 209. A mirror match uses the
        // speaker's base line, and character 4 starts on the right.
        if (gameMode == 0 && playerOne.roundNumber == 0
                && (playerOne.characterId != playerTwo.characterId || playerOne.characterId != 5)) {
            glyphsShown = new int[2];
            dialogActive = true;
            dialogSecondPage = false;
            if (playerOne.characterId == playerTwo.characterId) {
                dialogTextA = 149 + playerOne.characterId * 18;
                dialogTextB = 149 + playerOne.characterId * 18 + (playerTwo.characterId + 1 << 1);
                if (playerOne.characterId == 4) {
                    dialogLeftSpeaker = false;
                } else {
                    dialogLeftSpeaker = true;
                }
            } else {
                if (leftSpeaksFirst[playerOne.characterId][playerTwo.characterId] > 0) {
                    dialogLeftSpeaker = true;
                } else {
                    dialogLeftSpeaker = false;
                }
                dialogTextA = 149 + playerOne.characterId * 18 + (playerTwo.characterId + 1 << 1);
                dialogTextB = 149 + playerTwo.characterId * 18 + (playerOne.characterId + 1 << 1);
            }
        }
        // Round banner. Rounds 0 to 2 show actions 2 to 4, and modes 1 and 7 go straight to action
        // 5.
        if (gameMode != 1 && gameMode != 7) {
            if (playerOne.roundNumber < 3) {
                hudSprites[2].setAction(2 + playerOne.roundNumber);
            }
        } else {
            hudSprites[2].setAction(5);
        }
        // Battle music starts only on the first round.
        if (playerOne.roundNumber == 0) {
            playMusic(battleTrack, 99, 100);
        }
        screenState = 11;
    }

    /**
     * Help and about pages. Confirm advances a page, wrapping to 1 for help (page 0 is the touch
     * map) and to 0 for about. Back restores the saved game mode and returns to pause or to the
     * main menu background.
     */
    private void helpScreen() {
        drawBackground();
        if (helpPageCount > 0) {
            if ((keys & ~prevKeys & 0x200000) != 0) {
                helpPage++;
                if (helpPage >= helpPageCount) {
                    helpPage = 1;
                    if (gameMode == 5) {
                        helpPage = 0;
                    }
                }
            }
            if (gameMode == 5) {
                drawSoftKeyLabels(2);
            } else if (gameMode == 4) {
                drawSoftKeyLabels(12);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(-1);
        } else {
            drawSoftKeyLabels(2);
        }
        if ((keys & ~prevKeys & 0x400000) != 0) {
            loadStepIndex = 0;
            gameMode = returnMode;
            returnMode = -1;
            if (lastScreenState == 16) {
                screenState = 16;
            } else {
                screenState = 4;
            }
        }
        screenGraphics.setFont(menuFont);
        screenGraphics.setColor(-16777216);
        if (gameMode != 4 && lastScreenState != 16) {
            if (gameMode == 5) {
                for (int i = 0; i < TextTable.aboutPages[helpPage].length; i++) {
                    drawShadowText(TextTable.aboutPages[helpPage][i], -16777216, -1, 15, 22 + i * 25 - 20, 20);
                }
            }
        } else if (helpPage == 0) {
            screenGraphics.drawLine(0, 30, 176, 30);
            screenGraphics.drawLine(0, 100, 176, 100);
            screenGraphics.drawLine(0, 170, 176, 170);
            screenGraphics.drawLine(0, 240, 176, 240);
            screenGraphics.drawLine(58, 30, 58, 240);
            screenGraphics.drawLine(118, 30, 118, 240);
            drawShadowText("\u89e6\u6478\u533a\u5e2e\u52a9", 18270, 16777215, 88, 40, 17);
            drawShadowText("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 18270, 16777215, 88, 200, 17);
            drawShadowText("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 18270, 16777215, 88, 220, 17);
            drawShadowText("1\u952e", 18270, 16777215, 29, 100, 17);
            drawShadowText("3\u952e", 18270, 16777215, 147, 100, 17);
            drawShadowText("2\u952e", 18270, 16777215, 88, 100, 17);
            drawShadowText("4\u952e", 18270, 16777215, 29, 110, 17);
            drawShadowText("6\u952e", 18270, 16777215, 147, 110, 17);
            drawShadowText("5\u952e", 18270, 16777215, 88, 110, 17);
            drawShadowText("7\u952e", 18270, 16777215, 37, 250, 17);
            drawShadowText("9\u952e", 18270, 16777215, 139, 250, 17);
            drawShadowText("8\u952e", 18270, 16777215, 88, 250, 17);
            drawShadowText(new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString(), 16229385, 0,
                    88, 220, 33);
        } else {
            // Text pages are numbered from 1 out of helpPageCount - 1, because page 0 is the touch
            // map.
            for (int i = 0; i < TextTable.helpPages[helpPage].length; i++) {
                screenGraphics.drawString(TextTable.helpPages[helpPage][i], 10, 27 + i * 25 - 20, 20);
            }
            drawShadowText(new StringBuffer().append(helpPage).append("/").append(helpPageCount - 1).toString(), 16229385,
                    -16777216, 88, 220, 33);
        }
        // Returning to pause rebuilds the stage background that the help page replaced.
        if (screenState == 16) {
            switch (stageId) {
                case 5:
                case 6:
                case 7:
                    backBuffer = Image.createImage(176, bgImageHeight);
                    break;
                default:
                    break;
            }
            loadBackground(stageId, 0);
        }
    }

    /**
     * Draws one battle frame and runs the teaching script. The order is stage and decorations, the
     * under-flash, fighters with their objects layer by layer, hit sparks, hit checks, state
     * timers, and the over-flash. In pause (state 16) the stage and fighters are drawn, but
     * effects and projectiles are skipped and flashes, hit checks and timers do not advance.
     */
    private void drawBattle() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        if (flashScreen) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (frameCounter % 2 == 0) {
                screenGraphics.setColor(248, 0, 0);
                screenGraphics.fillRect(0, 0, 176, 220);
            } else {
                screenGraphics.setColor(248, 248, 248);
                screenGraphics.fillRect(0, 0, 176, 220);
            }
        } else {
            // Stages 5 and 7 draw a strip frame under the background image. Decorations sit at
            // fixed world positions plus the camera offset.
            switch (stageId) {
                case 5:
                    stageSprites[0].drawFrame(screenGraphics, 0, mapOffsetY, 0);
                    drawBackground();
                    drawSprite(stage0AdornSprites0[0], mapOffsetX + 395, mapOffsetY + 174);
                    drawSprite(stage0AdornSprites1[0], mapOffsetX + 170, mapOffsetY + 115);
                    drawSprite(stage0AdornSprites2[0], mapOffsetX + 328, mapOffsetY + 160);
                    break;
                case 6:
                    drawBackground();
                    drawSprite(stage1AdornSprites0[0], mapOffsetX + 352, mapOffsetY + 174);
                    drawSprite(stage1AdornSprites1[0], mapOffsetX + 177, mapOffsetY + 174);
                    break;
                case 7:
                    stageSprites[0].drawFrame(screenGraphics, 0, mapOffsetY, 0);
                    drawBackground();
                    drawSprite(stage2AdornSprites[0], mapOffsetX + 367, mapOffsetY + 169);
                    drawSprite(stage2AdornSprites[1], mapOffsetX + 412, mapOffsetY + 169);
                    break;
                default:
                    break;
            }
        }
        screenGraphics.setClip(0, 0, 176, 220);
        // The mode 1 flash is drawn under the fighters.
        if (flashDuration > 0 && flashMode == 1) {
            screenGraphics.setColor(flashRed, flashGreen, flashBlue);
            screenGraphics.fillRect(0, 0, 176, 220);
            if (screenState != 16) {
                flashDuration--;
            }
        }
        // Teaching script for mode 8. Each phase waits a number of teachTimer frames, unblocks
        // input, shows text and a key picture, and waits for the expected action; it then blocks
        // input, resets the timer and moves on. Some phases fill power to 1000 and force player
        // one into a move state when the shown key is pressed.
        if (gameMode == 8 && screenState != 16) {
            switch (teachPhase) {
                case 0:
                    if (teachTimer >= 50) {
                        inputBlocked = false;
                        drawTeachText(1, 3);
                        drawSprite(teachSprites[6], 0, 0);
                        drawSprite(teachSprites[0], 106, 160);
                        playerTwo.fightPhase = 2;
                        playerOne.fightPhase = 2;
                        // Phase 0 ends when player one walks past x 107.
                        if (playerOne.posX > 107) {
                            teachPhase++;
                            teachTimer = 0;
                            inputBlocked = true;
                        }
                        break;
                    }
                    if (teachTimer >= 0) {
                        drawTeachText(0, 1);
                    }
                    break;
                case 1:
                    if (teachTimer >= 20) {
                        inputBlocked = false;
                        drawTeachText(4, 2);
                        drawSprite(teachSprites[5], 0, 0);
                        if (playerOne.curState == 1020) {
                            teachPhase++;
                            inputBlocked = true;
                            teachTimer = 0;
                            teachSubStep = 0;
                        }
                    }
                    break;
                case 2:
                    if (teachTimer >= 30) {
                        switch (teachSubStep) {
                            case 0:
                                inputBlocked = false;
                                drawTeachText(6, 2);
                                drawSprite(teachSprites[3], 0, 0);
                                // Sub-step 0 waits for state 40, 41 or 42 at its fifth sub-frame.
                                // Sub-step 1 freezes the game until KEY_NUM5 or ±5 is pressed,
                                // then forces state 1200.
                                if (playerOne.curState != 41 && playerOne.curState != 42 && playerOne.curState != 40
                                        || playerOne.stateSubTime != 5) {
                                    break;
                                }
                                teachSubStep++;
                                break;
                            case 1:
                                drawTeachText(8, 2);
                                drawSprite(teachSprites[5], 0, 0);
                                gameFrozen = true;
                                if ((keys & ~prevKeys & 0x1010) != 0) {
                                    actionRequested = false;
                                    gameFrozen = false;
                                    playerOne.pauseTime = 0;
                                    playerOne.pendingState = 1200;
                                    playerOne.curState = 1200;
                                    playerOne.stateSubTime = 0;
                                    playerOne.stateChanges++;
                                    teachSubStep++;
                                }
                                break;
                            case 2:
                                inputBlocked = true;
                                teachPhase++;
                                teachTimer = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 3:
                    if (teachTimer >= 50) {
                        inputBlocked = false;
                        drawTeachText(10, 2);
                        playerOne.powerLevel = 1000;
                        drawSprite(teachSprites[7], 0, 0);
                        // KEY_NUM7 (mask 0x4000) forces state 4100.
                        if ((keys & ~prevKeys & 0x4000) != 0) {
                            actionRequested = false;
                            gameFrozen = false;
                            playerOne.pauseTime = 0;
                            playerOne.pendingState = 4100;
                            playerOne.curState = 4100;
                            playerOne.stateSubTime = 0;
                            playerOne.stateChanges++;
                            teachPhase++;
                            teachTimer = 0;
                            inputBlocked = true;
                        }
                    }
                    break;
                case 4:
                    // The text changes at 50 and 100 frames. From 150, KEY_NUM9 (mask 0x10000)
                    // forces state 4300.
                    if (teachTimer >= 150) {
                        inputBlocked = false;
                        drawTeachText(16, 1);
                        playerOne.powerLevel = 1000;
                        drawSprite(teachSprites[9], 0, 0);
                        if ((keys & ~prevKeys & 0x10000) != 0) {
                            actionRequested = false;
                            gameFrozen = false;
                            playerOne.pauseTime = 0;
                            playerOne.pendingState = 4300;
                            playerOne.curState = 4300;
                            playerOne.stateSubTime = 0;
                            playerOne.stateChanges++;
                            teachPhase++;
                            teachTimer = 0;
                            inputBlocked = true;
                        }
                        break;
                    }
                    if (teachTimer >= 100) {
                        drawTeachText(14, 2);
                        break;
                    }
                    if (teachTimer >= 50) {
                        drawTeachText(12, 2);
                    }
                    break;
                case 5:
                    if (teachTimer >= 80) {
                        inputBlocked = false;
                        drawTeachText(17, 1);
                        playerOne.powerLevel = 1000;
                        drawSprite(teachSprites[8], 0, 0);
                        // KEY_NUM8 or ±2 forces state 4200.
                        if ((keys & ~prevKeys & 0x8002) != 0) {
                            actionRequested = false;
                            gameFrozen = false;
                            playerOne.pauseTime = 0;
                            playerOne.pendingState = 4200;
                            playerOne.curState = 4200;
                            playerOne.stateSubTime = 0;
                            playerOne.stateChanges++;
                            teachPhase++;
                            teachTimer = 0;
                            inputBlocked = true;
                        }
                    }
                    break;
                case 6:
                    // After the last text, the teaching battle ends at 120 frames into character
                    // select and is marked done.
                    if (teachTimer >= 120) {
                        loadProgress = 0;
                        screenState = 6;
                        tutorialDone = true;
                        saveSettings();
                        break;
                    }
                    if (teachTimer >= 50) {
                        drawTeachText(18, 1);
                    }
                    break;
                default:
                    break;
            }
        }
        playerTwo.projDrawCount = 0;
        playerOne.projDrawCount = 0;
        // Layers are drawn back to front. On each layer, a fighter whose layer matches gets its
        // shadow (frame 24 at y 163) and sprite, and then both fighters' effects and projectiles
        // on that layer follow.
        for (int i = 0; i < drawingLayers.length; i++) {
            if (playerOne.layer == drawingLayers[i]) {
                hudSprites[5].drawFrameFlip(screenGraphics, playerOne.posX + mapOffsetX, 163, 24, false);
            }
            if (playerTwo.layer == drawingLayers[i]) {
                hudSprites[5].drawFrameFlip(screenGraphics, playerTwo.posX + mapOffsetX, 163, 24, false);
            }
            if (playerOne.layer == drawingLayers[i]) {
                drawSpriteFlip(playerOne.sprite, playerOne.posX + mapOffsetX, playerOne.posY + mapOffsetY, playerOne.facing < 0);
            }
            if (playerTwo.layer == drawingLayers[i]) {
                drawSpriteFlip(playerTwo.sprite, playerTwo.posX + mapOffsetX, playerTwo.posY + mapOffsetY, playerTwo.facing < 0);
            }
            if (screenState != 16) {
                drawLayerObjects(playerOne, i);
                drawLayerObjects(playerTwo, i);
            }
        }
        drawHitEffects(playerOne);
        drawHitEffects(playerTwo);
        if (screenState != 16) {
            // Hit checks. When neither fighter's moveAttrs[1] is 13824, 14080 or 14336, player one
            // is checked first, then player two. If only player two has one of these values, it is
            // checked first, and player one only once player two's continueTimer is 0 or less; the
            // same rule applies with the fighters swapped. If both have them, no hit is checked.
            if (playerOne.moveAttrs[1] != 13824 && playerOne.moveAttrs[1] != 14080 && playerOne.moveAttrs[1] != 14336
                    || playerTwo.moveAttrs[1] != 13824 && playerTwo.moveAttrs[1] != 14080 && playerTwo.moveAttrs[1] != 14336) {
                if (playerTwo.moveAttrs[1] != 13824 && playerTwo.moveAttrs[1] != 14080 && playerTwo.moveAttrs[1] != 14336) {
                    playerOne.checkHit();
                    playerOne.checkProjectileHit();
                    if (playerOne.moveAttrs[1] != 13824 && playerOne.moveAttrs[1] != 14080 && playerOne.moveAttrs[1] != 14336
                            || playerOne.continueTimer <= 0) {
                        playerTwo.checkHit();
                        playerTwo.checkProjectileHit();
                    }
                } else {
                    playerTwo.checkHit();
                    playerTwo.checkProjectileHit();
                    if (playerTwo.continueTimer <= 0) {
                        playerOne.checkHit();
                        playerOne.checkProjectileHit();
                    }
                }
            }
            // Sub-state time advances only when no state change is pending, the fighter is not
            // stopped and the game is not frozen.
            if (playerOne.stateChanges <= 0 && playerOne.stopTime <= 0 && !gameFrozen) {
                playerOne.stateSubTime++;
            }
            if (playerTwo.stateChanges <= 0 && playerTwo.stopTime <= 0 && !gameFrozen) {
                playerTwo.stateSubTime++;
            }
        }
        // The mode 0 flash covers everything, fighters included.
        if (flashDuration > 0 && flashMode == 0) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(flashRed, flashGreen, flashBlue);
            screenGraphics.fillRect(0, 0, 176, 220);
            if (screenState != 16) {
                flashDuration--;
            }
        }
    }

    /**
     * One battle frame: timer, fighter updates, pause and shake, mode rules, drawing, HUD,
     * banners, curtains and the end-of-round decision. Clearing trackPicked and stagePicked here
     * makes the next load roll new music and a new stage.
     */
    private void updateBattle() {
        // The pause-menu arrow animation is rewound every battle frame, so it plays again when
        // pause opens.
        arrowSprites[0].frame = 0;
        arrowSprites[0].finished = false;
        trackPicked = false;
        stagePicked = false;
        // Because of short-circuiting, roundTime is lowered only on a second tick while the timer
        // runs, the time setting counts down, the mode is not 7 or 8 and the round is not over.
        if (secondTick && timerRunning && timeSetting != 2 && gameMode != 8 && gameMode != 7 && playerOne.fightPhase != 3
                && --roundTime <= 0) {
            roundTime = 0;
        }
        if (!gameFrozen) {
            playerOne.update();
            playerTwo.update();
            playerOne.computeBounds();
            // A bound fighter is placed relative to its opponent, with the x offset mirrored by
            // the opponent's facing.
            if (playerOne.bindTime > 0) {
                playerOne.posX = playerOne.opponent.posX + playerOne.bindOffsetX * playerOne.opponent.facing;
                playerOne.posY = playerOne.opponent.posY + playerOne.bindOffsetY;
            }
            if (playerTwo.bindTime > 0) {
                playerTwo.posX = playerTwo.opponent.posX + playerTwo.bindOffsetX * playerTwo.opponent.facing;
                playerTwo.posY = playerTwo.opponent.posY + playerTwo.bindOffsetY;
            }
        }
        // frameCounter counts every battle frame, frozen ones included.
        frameCounter++;
        // Both fighters' pauseTime counts down together. Only once both reach 0 or less do the
        // freeze and the red/white flash end.
        if (playerOne.pauseTime <= 0 && playerTwo.pauseTime <= 0) {
            gameFrozen = false;
            flashScreen = false;
        } else {
            playerOne.pauseTime--;
            playerTwo.pauseTime--;
        }
        drawBattle();
        if (stopMusicPending) {
            controlMusic(true, true);
            stopMusicPending = false;
        }
        // Shake moves mapOffsetY by shakeAmount in opposite directions each frame, then resets it
        // to 30.
        if (shakeTimer > 0) {
            if (frameCounter % 2 == 0) {
                mapOffsetY -= shakeAmount;
            } else {
                mapOffsetY += shakeAmount;
            }
            shakeTimer--;
        } else {
            mapOffsetY = 30;
        }
        // Mode 8 keeps the opponent at full life. Mode 7 refills the opponent's life when it has
        // not changed over 20 frames and player one's power when unchanged over 35 frames, and
        // lifts an opponent life of 0 or less to 2.
        if (gameMode == 8) {
            playerTwo.life = playerTwo.maxLife;
            enemyHpShown = 65;
            teachTimer++;
        } else if (gameMode == 7) {
            frameTick++;
            if (frameTick % 20 == 0) {
                if (playerTwo.life == lastEnemyHp) {
                    playerTwo.life = playerTwo.maxLife;
                }
                lastEnemyHp = playerTwo.life;
            }
            if (frameTick % 35 == 0) {
                if (playerOne.powerLevel == lastPlayerPower) {
                    playerOne.powerLevel = playerOne.powerMax;
                }
                lastPlayerPower = playerOne.powerLevel;
            }
            if (playerTwo.life <= 0) {
                playerTwo.life = 2;
            }
        }
        // The HUD is drawn after the fighters.
        drawHud();
        dialogActive = false;
        if (false != false && coverSize >= 110) {
            if (dialogLeftSpeaker) {
                if (this.glyphsShown[0] < ((byte[]) null)[dialogTextA]) {
                    this.glyphsShown[0]++;
                } else if (this.glyphsShown[1] < ((byte[]) null)[dialogTextA + 1]) {
                    this.glyphsShown[1]++;
                }
                screenGraphics.setClip(0, 0, 176, 220);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < this.glyphsShown[i]; j++) {
                        drawGlyph(screenGraphics, ((short[]) null)[((short[]) null)[dialogTextA + i] + j], 12 + j * 14,
                                i * 22 + 55);
                    }
                }
            } else {
                if (this.glyphsShown[0] < ((byte[]) null)[dialogTextB]) {
                    this.glyphsShown[0]++;
                } else if (this.glyphsShown[1] < ((byte[]) null)[dialogTextB + 1]) {
                    this.glyphsShown[1]++;
                }
                screenGraphics.setClip(0, 0, 176, 220);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < this.glyphsShown[i]; j++) {
                        drawGlyph(screenGraphics, ((short[]) null)[((short[]) null)[dialogTextB + i] + j], 54 + j * 14,
                                i * 22 + 55);
                    }
                }
            }
            if ((keys & ~prevKeys & 0x1010) != 0) {
                if (dialogSecondPage) {
                    dialogActive = false;
                    this.glyphsShown = null;
                    ((FrameSet) null).release();
                } else {
                    dialogSecondPage = true;
                    dialogLeftSpeaker = !dialogLeftSpeaker;
                    this.glyphsShown[1] = 0;
                    this.glyphsShown[0] = 0;
                }
            }
        } else if (gameMode != 8) {
            // Round over. The banner switches to action 6 (normal), 7 (time over) or 8 (perfect).
            // The choice is made again whenever a banner finishes, so a change in the result is
            // still shown.
            if (playerOne.fightPhase == 3) {
                playerTwo.params[9] = 0;
                inputBlocked = true;
                // Perfect means the round's winner still has exactly 100 life.
                boolean perfect = playerOne.winFlag == 1 && playerOne.life == 100 || playerTwo.winFlag == 1 && playerTwo.life == 100;
                if (hudSprites[2].action == 5) {
                    if (playerOne.timeOverFlag == 0) {
                        hudSprites[2].setAction(6);
                    }
                    if (playerOne.timeOverFlag == 1) {
                        hudSprites[2].setAction(7);
                    }
                    if (perfect) {
                        hudSprites[2].setAction(8);
                    }
                } else if (hudSprites[2].finished) {
                    if (perfect && hudSprites[2].action != 8) {
                        hudSprites[2].setAction(8);
                    } else if (!perfect && playerOne.timeOverFlag == 1 && hudSprites[2].action != 7) {
                        hudSprites[2].setAction(7);
                    } else if (!perfect && playerOne.timeOverFlag == 0 && hudSprites[2].action != 6) {
                        hudSprites[2].setAction(6);
                    }
                }
                drawSprite(hudSprites[2], 88, 110);
                drawShadowText(TextTable.bannerTexts[hudSprites[2].action], 16252928, 16316664, 88, 110, 17);
            } else if (introPending && playerOne.curState == 0) {
                if (readyGo && hudSprites[2].finished && hudSprites[2].action == 5) {
                    readyGo = false;
                    timerRunning = true;
                    inputBlocked = false;
                    introPending = false;
                    if (gameMode != 7) {
                        playerTwo.params[9] = difficulty * 25 + 25;
                    }
                    if (assistMode) {
                        playerOne.params[7] = 1;
                    }
                    playerTwo.fightPhase = 2;
                    playerOne.fightPhase = 2;
                    playerTwo.pendingState = 0;
                    playerOne.pendingState = 0;
                } else if (hudSprites[2].finished) {
                    hudSprites[2].setAction(5);
                }
                drawSprite(hudSprites[2], 88, 110);
                drawShadowText(TextTable.bannerTexts[hudSprites[2].action], 16252928, 16316664, 88, 110, 17);
            }
        }
        screenGraphics.setClip(0, 0, 176, 220);
        // Opening curtain. Two black halves retreat 8 px per frame from the centre line, 14 frames
        // from 0 to 112; reaching 110 starts the HUD flash.
        if (coverSize <= 110 && frameCounter < 25) {
            coverSize += 8;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 110 - coverSize);
            screenGraphics.fillRect(0, 110 + coverSize, 176, 110 - coverSize);
            if (coverSize >= 110) {
                flashActive = true;
            }
        } else if ((hudSprites[2].finished || gameMode == 8) && playerOne.fightPhase == 3) {
            screenLocked = false;
            roundEndTimer++;
            if (playerOne.life == 100 && playerOne.curState == 180 || playerTwo.life == 100 && playerTwo.curState == 180) {
                drawSprite(hudSprites[3], 88, 55);
                screenGraphics.setClip(0, 0, 176, 220);
            } else {
                hudSprites[3].frame = 0;
                hudSprites[3].finished = false;
            }
            if (playerOne.curState == 180 && playerOne.stateSubTime > 40 || playerTwo.curState == 180 && playerTwo.stateSubTime > 40
                    || playerOne.curState == 5150 && playerOne.stateSubTime > 40
                    || playerOne.curState == 170 && playerOne.stateSubTime > 40) {
                inputBlocked = true;
                if (coverSize > 0) {
                    coverSize -= 8;
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 110 - coverSize);
                    screenGraphics.fillRect(0, 110 + coverSize, 176, 110 - coverSize);
                } else {
                    screenGraphics.fillRect(0, 0, 176, 220);
                    // Started from menu entry 0, the finished teaching battle continues into
                    // character select in mode 0; otherwise it returns to the main menu.
                    if (returnMode == 0 && gameMode == 8) {
                        loadProgress = 0;
                        tutorialDone = true;
                        saveSettings();
                        gameMode = 0;
                        screenState = 6;
                        returnMode = -1;
                    } else if (gameMode == 8) {
                        loadStepIndex = 0;
                        screenState = 3;
                    } else if ((gameMode != 0 && gameMode != 2
                            || (playerOne.roundNumber < 2 || playerTwo.roundsWon != 2)
                                    && (playerOne.roundNumber < 3 || playerTwo.roundsWon <= playerOne.roundsWon))
                            && (gameMode != 1 || playerTwo.roundsWon <= playerOne.roundsWon)) {
                        // Second test: true while the match goes on, which leads to another round
                        // (state 13). It fails, meaning player one won, in modes 0 and 2 with 2
                        // wins from roundNumber 2 or with at least as many wins from roundNumber
                        // 3, and in mode 1 every time. In mode 7 both tests pass, so rounds
                        // repeat.
                        if ((gameMode != 0 && gameMode != 2
                                || (playerOne.roundNumber < 2 || playerOne.roundsWon != 2)
                                        && (playerOne.roundNumber < 3 || playerOne.roundsWon < playerTwo.roundsWon))
                                && (gameMode != 1 || playerOne.roundsWon < playerTwo.roundsWon)) {
                            screenState = 13;
                        } else {
                            // Player one won. stageIndex counts fights won, and bestStage becomes
                            // stagesCleared when it is 0 or smaller than stagesCleared.
                            playerOne.stageIndex++;
                            stagesCleared = playerOne.stageIndex;
                            bestStage = bestStage != 0 && stagesCleared <= bestStage ? bestStage : stagesCleared;
                            coverSize = 0;
                            animCounter = 0;
                            // Mode 2 ends after one won match. Mode 0 ends after its sixth win,
                            // keeping the skill choices and showing the ending. Otherwise the
                            // opponent's data is freed and the next battle loads.
                            if (playerOne.stageIndex > 0 && gameMode == 2) {
                                loadStepIndex = 0;
                                screenState = 3;
                            } else if (playerOne.stageIndex > 5 && gameMode == 0) {
                                // Player one's skill slot values from this run are kept for
                                // saveSkillsDialog.
                                savedLeft = playerOne.params[45];
                                savedRight = playerOne.params[46];
                                releaseResources();
                                loadBackground(4, 0);
                                this.glyphsShown = new int[4];
                                mapOffsetY = 0;
                                mapOffsetX = 0;
                                playMusic(5, 99, 100);
                                // One pending unlock is used up and saved.
                                if (unlockPending != 0) {
                                    unlockPending--;
                                    saveSettings();
                                }
                                screenState = 23;
                            } else {
                                // Between fights only the opponent and stage data are freed;
                                // player one stays loaded.
                                playerTwoFrames.release();
                                stageFrames.release();
                                playerTwo = null;
                                System.gc();
                                playerOne.roundNumber = 0;
                                playerOne.roundsWon = 0;
                                // Power resets between fights except in mode 1, where it carries
                                // over.
                                if (gameMode != 1) {
                                    playerOne.powerLevel = 0;
                                }
                                if (gameMode == 0) {
                                    stageFrames.release();
                                    peopleFrames0.release();
                                    peopleFrames1.release();
                                    peopleFrames2.release();
                                    peopleFrames3.release();
                                    peopleFrames4.release();
                                    peopleFrames5.release();
                                    selectFrames.release();
                                    System.gc();
                                    mapOffsetY = 0;
                                    mapOffsetX = 0;
                                    this.glyphsShown = new int[6];
                                    playMusic(5, 99, 100);
                                    screenState = 10;
                                } else {
                                    loadStepIndex = 0;
                                    randomInt(0, 16);
                                    screenState = 10;
                                }
                            }
                        }
                    } else if (gameMode == 2) {
                        loadStepIndex = 0;
                        screenState = 3;
                    } else {
                        stagesCleared = playerOne.stageIndex;
                        saveSettings();
                        releaseResources();
                        confirmChoice = 0;
                        screenState = 17;
                    }
                }
            }
        }
        // Once the teaching battle has been finished before, confirm skips it when it was started
        // from menu entry 0.
        if ((keys & ~prevKeys & 0x200000) != 0 && gameMode == 8 && tutorialDone && returnMode == 0) {
            loadProgress = 0;
            teachPhase = 0;
            gameMode = 0;
            screenState = 6;
            actionRequested = false;
            gameFrozen = false;
            return;
        }
        // The back key during live play (phase 2, curtain open) stops the music and opens pause.
        if ((keys & ~prevKeys & 0x400000) != 0 && coverSize > 110 && playerOne.fightPhase == 2) {
            controlMusic(true, true);
            settingsCursor = 0;
            pauseCursor = 0;
            screenState = 16;
        }
    }

    /**
     * Fills a horizontal band under a temporary clip, then restores the full-screen clip. The band
     * always spans the full 176 px width.
     */
    private static void fillBand(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.setClip(0, y, 176, height);
        graphics.fillRect(0, y, 176, height);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Draws an intro panel's text through drawWrappedText from y 120, with a 20 px line height.
     */
    private static final void drawIntroText(Graphics graphics, String text) {
        graphics.setClip(0, 0, 176, 220);
        drawWrappedText(graphics, text, -1, -10921473, 120, -110, 56, 20, false);
    }

    /**
     * Splits text into chunks with a fixed character count, sized from the width of one reference
     * character plus 2 px. Each chunk is drawn at four 1 px offsets in the outline colour, then
     * once in the text colour, and the height used is returned. Example: a span of 128 with a 12
     * px character gives charWidth 14 and 128 / 13 = 9 per line, so 20 characters make 2 full
     * lines plus 2, returning 3 * 14 = 42.
     */
    private static final int drawWrappedText(Graphics graphics, String text, int textColor, int outlineColor, int top,
            int left, int right, int lineHeight, boolean centered) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        short charWidth = (short) (graphics.getFont().stringWidth("\u6676") + 2);
        short charsPerLine = (short) ((right - left) / (charWidth - 1));
        int length;
        short fullLines = (short) ((length = text.length()) / charsPerLine);
        int centerX = right + left >> 1;
        // When the full lines do not fit in 220 px, scrollTextY moves 2 px per call and wraps
        // around; otherwise it is set to 30 - top.
        if (220 - charWidth < fullLines * charWidth) {
            if ((scrollTextY -= 2) < -fullLines * charWidth - charWidth) {
                scrollTextY = fullLines * charWidth + charWidth;
            }
        } else {
            scrollTextY = 30 - top;
        }
        for (int i = 0; i < fullLines; i++) {
            graphics.setColor(outlineColor);
            graphics.drawSubstring(text, i * charsPerLine, charsPerLine, centerX - 1, top + i * charWidth, 20);
            graphics.drawSubstring(text, i * charsPerLine, charsPerLine, centerX + 1, top + i * charWidth, 20);
            graphics.drawSubstring(text, i * charsPerLine, charsPerLine, centerX, top + i * charWidth - 1, 20);
            graphics.drawSubstring(text, i * charsPerLine, charsPerLine, centerX, top + i * charWidth + 1, 20);
            graphics.setColor(textColor);
            graphics.drawSubstring(text, i * charsPerLine, charsPerLine, centerX, top + i * charWidth, 20);
        }
        byte hasRemainder;
        // A shorter last line is drawn only when the length is not a multiple of the line size.
        if ((hasRemainder = (byte) (length % charsPerLine == 0 ? 0 : 1)) == 1) {
            graphics.setColor(outlineColor);
            graphics.drawSubstring(text, fullLines * charsPerLine, length - fullLines * charsPerLine, centerX - 1,
                    top + fullLines * charWidth, 20);
            graphics.drawSubstring(text, fullLines * charsPerLine, length - fullLines * charsPerLine, centerX + 1,
                    top + fullLines * charWidth, 20);
            graphics.drawSubstring(text, fullLines * charsPerLine, length - fullLines * charsPerLine, centerX,
                    top + fullLines * charWidth - 1, 20);
            graphics.drawSubstring(text, fullLines * charsPerLine, length - fullLines * charsPerLine, centerX,
                    top + fullLines * charWidth + 1, 20);
            graphics.setColor(textColor);
            graphics.drawSubstring(text, fullLines * charsPerLine, length - fullLines * charsPerLine, centerX,
                    top + fullLines * charWidth, 20);
        }
        return (fullLines + hasRemainder) * charWidth;
    }

    /**
     * Draws the title picture and menu graphic. The menu frame slides from offset 0 by 5 px per
     * frame, clamps to -31 on the eighth frame, and then menuReady lets state 5 handle keys.
     */
    private void drawMainMenu() {
        arrowSprites[0].frame = 0;
        arrowSprites[0].finished = false;
        teachPhase = 0;
        screenGraphics.setColor(8837372);
        screenGraphics.fillRect(0, 0, 176, 220);
        // Kept so that purchaseScreen can draw the current background from bgImages[0].
        bgImages[0] = backBuffer;
        // The title picture is decoded once per menu visit; a failed load is ignored.
        if (coverImage == null) {
            try {
                coverImage = Image.createImage("/fengmian.png");
            } catch (Exception e) {}
        }
        screenGraphics.drawImage(coverImage, 0, 0, 0);
        // The menu graphic frame is 2 + cursor, so each entry has its own highlighted image.
        mainMenuSprites[6].drawFrame(screenGraphics, 88, 141 + menuSlideY - 40, 2 + mainMenuCursor);
        if (31 + menuSlideY <= 0) {
            menuSlideY = -31;
            menuReady = true;
        } else {
            menuSlideY -= 5;
        }
        mainMenuSprites[6].drawFrame(screenGraphics, 88, 90, 11);
        if (menuSlideX < 220 && currentTime % 1000L < 900L && introSeen) {
            drawShadowText("\u63090\u952e\u8df3\u8fc7", -1, -16777216, 88, 200, 33);
        }
        // KEY_NUM0 after a full intro resets the slide offsets.
        if ((keys & ~prevKeys & 0x20000) != 0 && introSeen) {
            menuSlideX = 220;
            menuSlideY = 0;
        }
    }

    /**
     * Pause screen over the frozen battle. Mode 7 lists six text entries; other modes first play
     * the arrowSprites[0] animation and then show three entries. The cursor never rests on 1,
     * because moving onto it jumps one further, so outside mode 7 it steps through 0, 2 and 3,
     * shown on rows 0, 1 and 2.
     */
    private void pauseMenu() {
        drawBattle();
        drawHud();
        screenGraphics.setClip(0, 0, 176, 220);
        animCounter++;
        // Requests a garbage collection every 200 paused frames.
        if (animCounter > 200) {
            animCounter = 0;
            System.gc();
        }
        if (gameMode == 7) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 220);
            drawShadowText("\u8fd4\u56de\u6e38\u620f", 16777215, 2829099, 88, 73, 17);
            drawShadowText("\u6e38\u620f\u8bbe\u7f6e", 16777215, 2829099, 88, 95, 17);
            drawShadowText("\u91cd\u65b0\u6218\u6597", 16777215, 2829099, 88, 117, 17);
            drawShadowText("\u66f4\u6362\u89d2\u8272", 16777215, 2829099, 88, 139, 17);
            drawShadowText("\u5e2e    \u52a9", 16777215, 2829099, 88, 161, 17);
            drawShadowText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 88, 183, 17);
        } else {
            drawSprite(arrowSprites[0], 0, 0);
        }
        if (!confirmOpen) {
            drawSoftKeys(0, 1);
        }
        if (arrowSprites[0].finished || gameMode == 7) {
            if (gameMode != 7) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                drawShadowText("\u8fd4\u56de\u6e38\u620f", 16777215, 2829099, 88, 80 + 0 * menuFont.getHeight(), 17);
                drawShadowText("\u6e38\u620f\u5e2e\u52a9", 16777215, 2829099, 88, 80 + 1 * menuFont.getHeight(), 17);
                drawShadowText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 88, 80 + 2 * menuFont.getHeight(), 17);
                // Rows are one font height apart; cursor values 2 and 3 map to rows 1 and 2.
                if (pauseCursor >= 1) {
                    drawShadowText(TextTable.pauseMenuItems[pauseCursor], 16777215, 16711935, 88,
                            80 + (pauseCursor - 1) * menuFont.getHeight(), 17);
                } else {
                    drawShadowText(TextTable.pauseMenuItems[pauseCursor], 16777215, 16711935, 88,
                            80 + pauseCursor * menuFont.getHeight(), 17);
                }
                drawSoftKeys(0, 1);
            }
            // Arrow y is 73 + cursor * 18.
            drawSprite(arrowSprites[4], 88, 73 + pauseCursor * 18);
            // Return-to-menu dialog. The upper answer goes to the main menu loader.
            if (confirmOpen) {
                drawConfirmDialog();
                if (dialogOffset <= dialogClosedOffset) {
                    dialogClosing = false;
                    confirmOpen = false;
                    dialogOffset = 0;
                    if (confirmChoice == 0) {
                        loadStepIndex = 0;
                        lastScreenState = 11;
                        screenState = 3;
                    }
                    confirmChoice = 1;
                    return;
                }
            } else {
                // Back resumes the fight, restarting the battle track if music is on.
                if ((keys & ~prevKeys & 0x400000) != 0) {
                    animCounter = 0;
                    pauseCursor = 0;
                    if (musicOn) {
                        playMusic(battleTrack, 99, 100);
                    } else {
                        controlMusic(true, true);
                    }
                    lastScreenState = 11;
                    screenState = 11;
                    return;
                }
                // Confirm acts on the cursor. 0 resumes; 1 opens settings; 2 restarts the round in
                // mode 7 or opens help; 3 changes characters in mode 7 or asks to leave; 4 opens
                // help; 5 asks to leave. lastScreenState 16 makes those screens return here.
                if ((keys & ~prevKeys & 0x201010) != 0) {
                    lastScreenState = 16;
                    switch (pauseCursor) {
                        case 0:
                            animCounter = 0;
                            pauseCursor = 0;
                            saveSettings();
                            if (musicOn) {
                                playMusic(battleTrack, 99, 100);
                            } else {
                                controlMusic(true, true);
                            }
                            lastScreenState = 11;
                            screenState = 11;
                            return;
                        case 1: {
                            // Settings opened from pause start on the music row, with row 3 as the
                            // last.
                            screenState = 14;
                            settingsCursor = 2;
                            settingsMaxIndex = 3;
                            loadBackground(4, 0);
                            return;
                        }
                        case 2: {
                            if (gameMode == 7) {
                                playMusic(0, 99, 100);
                                lastScreenState = 11;
                                screenState = 13;
                                return;
                            }
                            helpPage = 1;
                            helpPageCount = TextTable.helpPages.length;
                            screenState = 12;
                            // Help stores the battle mode in returnMode and switches to mode 4;
                            // helpScreen restores it on exit.
                            returnMode = gameMode;
                            gameMode = 4;
                            backBuffer = null;
                            loadBackground(4, 0);
                            return;
                        }
                        case 3:
                            if (gameMode == 7) {
                                loadProgress = 0;
                                lastScreenState = 11;
                                screenState = 6;
                                return;
                            }
                            confirmOpen = true;
                            return;
                        case 4:
                            helpPage = 1;
                            helpPageCount = TextTable.helpPages.length;
                            screenState = 12;
                            backBuffer = null;
                            return;
                        case 5:
                            confirmOpen = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if ((keys & ~prevKeys & 0x201) != 0) {
                    if (gameMode == 7) {
                        pauseCursor = pauseCursor - 1 < 0 ? 5 : pauseCursor - 1;
                    } else {
                        pauseCursor = pauseCursor - 1 < 0 ? 3 : pauseCursor - 1;
                    }
                    if (pauseCursor == 1) {
                        pauseCursor--;
                        return;
                    }
                } else if ((keys & ~prevKeys & 0x8002) != 0) {
                    if (gameMode == 7) {
                        pauseCursor = pauseCursor + 1 > 5 ? 0 : pauseCursor + 1;
                    } else {
                        pauseCursor = pauseCursor + 1 > 3 ? 0 : pauseCursor + 1;
                    }
                    if (pauseCursor == 1) {
                        pauseCursor++;
                    }
                }
            }
        }
    }

    /**
     * Progress screen shared by the loaders. loadProgress rises by one per call up to 12. The bar
     * width is 176 * loadProgress / total and the percentage is capped at 100. Example: total 12
     * at step 6 gives 88 px and 50 %; with total 7, step 7 already shows 100 %.
     */
    private void drawLoading(int total) {
        if (loadProgress == 0) {
            loadingFrames.load("/loading_anim");
            loadingFrames.build(0, 0);
            loadingSprites[0] = new SpriteAnim(27, 0, loadingFrames, true);
            loadingSprites[1] = new SpriteAnim(27, 1, loadingFrames, true);
            loadingSprites[2] = new SpriteAnim(27, 2, loadingFrames, true);
            loadingSprites[3] = new SpriteAnim(27, 3, loadingFrames, true);
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        if (loadProgress < 12) {
            loadProgress++;
        }
        int barWidth = 176 * loadProgress / total;
        int rawPercent = 100 * loadProgress / total;
        int percent = rawPercent > 100 ? 100 : rawPercent;
        // While the bar is short of full width, the runner snaps to the bar's end once it catches
        // up. At full width it moves 11 px per frame, and loadDone is set at x 266, where the
        // trailing sprite drawn 90 px behind reaches the right edge.
        if (++loadBarX >= barWidth && barWidth < 176) {
            loadBarX = barWidth;
        } else if (percent >= 100) {
            loadBarX += 10;
        } else {
            loadBarX += 5;
        }
        screenGraphics.setColor(-1);
        screenGraphics.fillRect(0, 110, barWidth, 5);
        // Runner sprites are drawn only for totals above 7.
        if (total > 7) {
            drawSprite(loadingSprites[0], loadBarX, 110);
            drawSprite(loadingSprites[1], loadBarX - 90, 110);
        }
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(-1);
        screenGraphics.drawString(new StringBuffer().append(percent).append(" %").toString(), 88, 137, 33);
        screenGraphics.drawString("\u8bfb\u53d6\u4e2d...", 88, 154, 33);
        if (loadBarX >= 266) {
            loadDone = true;
        }
    }

    /**
     * Fills the sky colour and draws backBuffer, offset by the camera in battle and pause and at
     * the origin elsewhere.
     */
    private static void drawBackground() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(8837372);
        screenGraphics.fillRect(0, 0, 176, 220);
        if (screenState != 11 && screenState != 16) {
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            return;
        }
        screenGraphics.drawImage(backBuffer, mapOffsetX, mapOffsetY, 20);
    }

    /**
     * Draws the bars, power gauges, combo counters, round marks, timer and soft key. Life bars
     * clip a full bar to 65 * life / maxLife px, so 50 of 100 gives 32. Power shows whole levels
     * as a frame and the remainder as 58 * rest / powerPerLevel px: 1500 at 1000 per level is
     * level 1 with a 29 px bar.
     */
    private void drawHud() {
        hudSprites[5].drawFrame(screenGraphics, 88, 110, 0);
        drawShadowText(TextTable.characterNames[playerOne.characterId], 248, 16316664, 35, 5, 17);
        drawShadowText(TextTable.characterNames[playerTwo.characterId], 16252928, 16316664, 141, 5, 17);
        // The flash bar shrinks by 4 per frame while flashActive, which the opening curtain sets.
        if (flashBar > 0 && flashActive) {
            flashBar -= 4;
        } else {
            flashActive = false;
        }
        // animCounter is reused here to hold each bar width.
        animCounter = 65 * playerOne.life / playerOne.maxLife;
        if (playerHpShown > animCounter) {
            playerHpShown--;
        } else if (playerHpShown < animCounter) {
            playerHpShown++;
        }
        if (playerOne.life == 1) {
            playerHpShown = 2;
        }
        hudSprites[5].setClip(6, 34, animCounter, 12);
        hudSprites[5].drawFrame(screenGraphics, 88, 110, 1);
        animCounter = 65 * playerTwo.life / playerTwo.maxLife;
        if (enemyHpShown > animCounter) {
            enemyHpShown--;
        } else if (enemyHpShown < animCounter) {
            enemyHpShown++;
        }
        if (playerTwo.life == 1) {
            enemyHpShown = 2;
        }
        // The opponent's bar is anchored at x 170 and grows leftward.
        hudSprites[5].setClip(170 - animCounter, 34, 65, 12);
        hudSprites[5].drawFrame(screenGraphics, 88, 110, 2);
        playerPowerLevel = playerOne.powerLevel / playerOne.powerPerLevel;
        playerPowerRest = playerOne.powerLevel % playerOne.powerPerLevel;
        animCounter = 58 * playerPowerRest / playerOne.powerPerLevel;
        hudSprites[5].setClip(5, 188, animCounter, 10);
        hudSprites[5].drawFrame(screenGraphics, 88, 110, 3);
        enemyPowerLevel = playerTwo.powerLevel / playerTwo.powerPerLevel;
        enemyPowerRest = playerTwo.powerLevel % playerTwo.powerPerLevel;
        animCounter = 58 * enemyPowerRest / playerTwo.powerPerLevel;
        hudSprites[5].setClip(171 - animCounter, 188, animCounter, 10);
        hudSprites[5].drawFrame(screenGraphics, 88, 110, 4);
        hudSprites[5].setClip(0, 0, 176, 220);
        // Level frames start at 6 for player one and 10 for the opponent, minus one, so level 0
        // uses frames 5 and 9.
        if (playerPowerLevel >= 0) {
            hudSprites[5].drawFrame(screenGraphics, 88, 110, 6 + playerPowerLevel - 1);
        }
        if (enemyPowerLevel >= 0) {
            hudSprites[5].drawFrame(screenGraphics, 88, 110, 10 + enemyPowerLevel - 1);
        }
        // Combo digits are frames 124 to 133. The counter appears from 2 hits and the tens digit
        // from 10.
        if (gameMode != 8) {
            if (playerOne.comboCount >= 2) {
                drawSprite(hudSprites[4], 58, 73);
                if (playerOne.comboCount / 10 > 0) {
                    hudSprites[5].drawFrame(screenGraphics, 11, 73, playerOne.comboCount / 10 + 124);
                }
                hudSprites[5].drawFrame(screenGraphics, 29, 73, playerOne.comboCount % 10 + 124);
            }
            if (playerTwo.comboCount >= 2) {
                drawSprite(hudSprites[4], 147, 73);
                if (playerTwo.comboCount / 10 > 0) {
                    hudSprites[5].drawFrame(screenGraphics, 99, 73, playerTwo.comboCount / 10 + 124);
                }
                hudSprites[5].drawFrame(screenGraphics, 118, 73, playerTwo.comboCount % 10 + 124);
            }
        }
        hudSprites[5].setClip(0, 0, 176, 220);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(16711680);
        // A red 4 px mark for each side that has won at least one round.
        if (playerOne.roundsWon > 0) {
            screenGraphics.fillRect(68, 24, 4, 4);
        }
        if (playerTwo.roundsWon > 0) {
            screenGraphics.fillRect(108, 24, 4, 4);
        }
        // Timer drawn as two digits, tens at x 82 and units at x 92. Mode 8 shows a label instead,
        // and other untimed modes an icon.
        if (timeSetting != 2 && gameMode != 8 && gameMode != 7) {
            drawShadowText(new StringBuffer().append("").append(roundTime / 10).toString(), 16298016, 16777215, 82, 26, 17);
            drawShadowText(new StringBuffer().append("").append(roundTime % 10).toString(), 16298016, 16777215, 92, 26, 17);
        } else if (gameMode == 8) {
            hudSprites[5].drawFrame(screenGraphics, 0, 0, 23);
            drawShadowText("\u6559\u5b66", -1, -16777216, 88, 22, 33);
        } else {
            hudSprites[5].drawFrame(screenGraphics, 0, 0, 23);
            hudSprites[5].drawFrame(screenGraphics, 80, 22, 13);
            hudSprites[5].drawFrame(screenGraphics, 96, 22, 13);
        }
        // Shows the skip soft key in a teaching battle that can be skipped.
        if (gameMode == 8 && tutorialDone && returnMode == 0 && screenState != 16) {
            screenGraphics.setClip(0, 200, 176, 20);
            screenGraphics.setFont(menuFont);
            drawSoftKeys(1, -1);
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.setClip(0, 0, 176, 220);
        if (screenState != 16) {
            drawSoftKeys(-1, 4);
        }
    }

    /**
     * Drops both fighters, releases the sprite frame sets that select, battle and stages load, and
     * requests a garbage collection. The arrow, loading and main-menu frames stay loaded.
     */
    private static void releaseResources() {
        playerOne = null;
        playerTwo = null;
        stageFrames.release();
        peopleFrames0.release();
        peopleFrames1.release();
        peopleFrames2.release();
        peopleFrames3.release();
        peopleFrames4.release();
        peopleFrames5.release();
        selectFrames.release();
        teachFrames.release();
        playerFrames.release();
        playerTwoFrames.release();
        effectFrames.release();
        selectFrames.release();
        peopleFrames0.release();
        peopleFrames1.release();
        peopleFrames2.release();
        peopleFrames3.release();
        peopleFrames4.release();
        peopleFrames5.release();
        selectFrames.release();
        interfaceFrames.release();
        stage0AdornFrames0.release();
        stage0AdornFrames1.release();
        stage0AdornFrames2.release();
        stage1AdornFrames0.release();
        stage1AdornFrames1.release();
        stage2AdornFrames.release();
        faceFrames0.release();
        faceFrames1.release();
        faceFrames2.release();
        faceFrames3.release();
        faceFrames4.release();
        faceFrames5.release();
        System.gc();
    }

    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        ((FrameSet) null).draw(graphics, glyph, x, y, 0);
    }

    /**
     * The left and right labels are consecutive softKeyLabels entries starting at index, anchored
     * BOTTOM|LEFT (36) and BOTTOM|RIGHT (40).
     */
    private static void drawSoftKeyLabels(int index) {
        screenGraphics.setClip(0, 200, 176, 20);
        screenGraphics.setFont(menuFont);
        drawShadowText(TextTable.softKeyLabels[index], 16777215, 2829099, 3, 216, 36);
        drawShadowText(TextTable.softKeyLabels[index + 1], 16777215, 2829099, 174, 216, 40);
    }

    /**
     * Draws text with a 1 px shadow down and to the right. setColor uses only the low 24 bits, so
     * -1 is white and -16777216 is black. Leaves colour 0 and the full clip set.
     */
    private static void drawShadowText(String text, int color, int shadowColor, int x, int y, int anchor) {
        screenGraphics.setFont(menuFont);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(shadowColor);
        screenGraphics.drawString(text, x + 1, y + 1, anchor);
        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, anchor);
        screenGraphics.setColor(0);
    }

    /**
     * Moves and draws one effect slot; positions and velocities are x,y pairs at index * 2.
     * effBindTime -1 keeps the effect on its anchor, 0 lets it move freely with x velocity scaled
     * by facing, and a positive value anchors it while velocity builds, counting down to free
     * motion. The flip is fixed on the first frame: flipped when facing * effDir is 0 or less.
     */
    private void drawEffect(Fighter fighter, int index) {
        if (fighter.effAge[index] == 1) {
            fighter.effFlip[index] = fighter.facing * fighter.effDir[index] <= 0;
        }
        // A paused fighter's effects stop moving unless marked to ignore the freeze, but they are
        // still drawn.
        if (fighter.pauseTime <= 0 || fighter.effIgnoreFreeze[index] == 1) {
            switch (fighter.effBindTime[index]) {
                case -1:
                    Fighter.setEffectPos(fighter, fighter.effPos, fighter.effPosType[index], fighter.effOffset[index << 1],
                            fighter.effOffset[(index << 1) + 1], index << 1);
                    break;
                case 0:
                    fighter.effVel[index << 1] += fighter.effAccel[index << 1];
                    fighter.effVel[(index << 1) + 1] += fighter.effAccel[(index << 1) + 1];
                    fighter.effPos[index << 1] += fighter.effVel[index << 1] * fighter.facing;
                    fighter.effPos[(index << 1) + 1] += fighter.effVel[(index << 1) + 1];
                    break;
                default:
                    Fighter.setEffectPos(fighter, fighter.effPos, fighter.effPosType[index], fighter.effOffset[index << 1],
                            fighter.effOffset[(index << 1) + 1], index << 1);
                    fighter.effVel[index << 1] += fighter.effAccel[index << 1];
                    fighter.effVel[(index << 1) + 1] += fighter.effAccel[(index << 1) + 1];
                    fighter.effBindTime[index]--;
                    break;
            }
        }
        drawSpriteFlip(fighter.effSprites[index], fighter.effPos[index << 1] + mapOffsetX,
                fighter.effPos[(index << 1) + 1] + mapOffsetY, fighter.effFlip[index]);
    }

    /**
     * Advances and draws active super effects and hit sparks. A slot becomes free once its
     * animation has finished.
     */
    private void drawHitEffects(Fighter fighter) {
        screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < fighter.superFxActive.length; i++) {
            if (fighter.superFxActive[i] != 0) {
                fighter.superFxAge[i]++;
                drawSpriteFlip(fighter.superFxSprites[i], fighter.superFxPos[i << 1] + mapOffsetX,
                        fighter.superFxPos[(i << 1) + 1] + mapOffsetY, fighter.superFxFlip[i]);
                if (fighter.superFxSprites[i].finished) {
                    fighter.superFxActive[i] = 0;
                }
            }
        }
        for (int i = 0; i < fighter.sparkActive.length; i++) {
            if (fighter.sparkActive[i] != 0) {
                fighter.sparkAge[i]++;
                drawSpriteFlip(fighter.sparkSprites[i], fighter.sparkPos[i << 1] + mapOffsetX,
                        fighter.sparkPos[(i << 1) + 1] + mapOffsetY, fighter.sparkFlip[i]);
                if (fighter.sparkSprites[i].finished) {
                    fighter.sparkActive[i] = 0;
                }
            }
        }
    }

    /**
     * Handles one layer's effects and projectiles for a fighter. effLife -2 keeps an effect until
     * its animation ends, -1 keeps it without limit, 0 removes it, and a positive value counts
     * down once per drawn frame. effCancelOnHit removes the effect while the fighter's moveType is
     * 1280.
     */
    private void drawLayerObjects(Fighter fighter, int layerIndex) {
        screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < fighter.effIds.length; i++) {
            if (fighter.effIds[i] != 0 && fighter.effLayer[i] == drawingLayers[layerIndex]) {
                fighter.effAge[i]++;
                switch (fighter.effLife[i]) {
                    case -2:
                        drawEffect(fighter, i);
                        if (fighter.effSprites[i].finished) {
                            fighter.effIds[i] = 0;
                        }
                        break;
                    case -1:
                        drawEffect(fighter, i);
                        break;
                    case 0:
                        fighter.effIds[i] = 0;
                        break;
                    default:
                        drawEffect(fighter, i);
                        fighter.effLife[i]--;
                        break;
                }
                if (fighter.effCancelOnHit[i] != 0 && fighter.moveType == 1280) {
                    fighter.effIds[i] = 0;
                }
            }
        }
        for (int i = 0; i < fighter.projIds.length; i++) {
            if (fighter.projIds[i] != 0 && fighter.projLayer[i] == drawingLayers[layerIndex]) {
                // A projectile timer of 0 switches to the next action, or removes the projectile
                // when there is none, and stops its motion. The timer then drops to -1, so this
                // happens once. Positive timers count down only while the fighter is not paused.
                if (fighter.projTimer[i] == 0) {
                    if (fighter.projNextAction[i] != -1) {
                        fighter.projSprites[i].setAction(fighter.projNextAction[i]);
                    } else {
                        fighter.projIds[i] = 0;
                        fighter.projAttrs[i] = null;
                        fighter.projHitDef[i] = null;
                    }
                    fighter.projVel[i << 1] = 0;
                    fighter.projVel[(i << 1) + 1] = 0;
                    fighter.projAccel[i << 1] = 0;
                    fighter.projAccel[(i << 1) + 1] = 0;
                    fighter.projTimer[i]--;
                } else if (fighter.projTimer[i] > 0 && fighter.pauseTime <= 0) {
                    fighter.projTimer[i]--;
                }
                // Counts the projectiles drawn this frame; drawBattle resets the count before the
                // layers.
                fighter.projDrawCount++;
                fighter.projAge[i]++;
                drawSpriteFlip(fighter.projSprites[i], fighter.projPos[i << 1] + mapOffsetX,
                        fighter.projPos[(i << 1) + 1] + mapOffsetY, fighter.projFlip[i]);
                // Motion stops while the projectile is in hit pause or its fighter is paused.
                if (fighter.projHitPause[i] <= 0 && fighter.pauseTime <= 0) {
                    fighter.projVel[i << 1] += fighter.projAccel[i << 1];
                    fighter.projVel[(i << 1) + 1] += fighter.projAccel[(i << 1) + 1];
                    fighter.projPos[i << 1] += fighter.projVel[i << 1];
                    fighter.projPos[(i << 1) + 1] += fighter.projVel[(i << 1) + 1];
                }
                // A projectile is removed once its screen position leaves x -40 to 216 or y -40 to
                // 260, or its animation finishes.
                if (fighter.projPos[i << 1] + mapOffsetX < -40 || fighter.projPos[i << 1] + mapOffsetX > 216
                        || fighter.projPos[(i << 1) + 1] + mapOffsetY < -40
                        || fighter.projPos[(i << 1) + 1] + mapOffsetY > 260 || fighter.projSprites[i].finished) {
                    fighter.projIds[i] = 0;
                    fighter.projAttrs[i] = null;
                    fighter.projHitDef[i] = null;
                }
            }
        }
    }

    /**
     * Returns a value from min up to max - 1. The sign bit is shifted out, so the remainder is
     * never negative. randomInt(5, 8) gives 5, 6 or 7, and equal bounds return max.
     */
    static int randomInt(int min, int max) {
        if (max != min) {
            return min + (random.nextInt() >>> 1) % (max - min);
        }
        return max;
    }

    /**
     * Key events only set bits; paint applies them once per frame, so input stays the same for the
     * whole frame.
     */
    public final void keyPressed(int keyCode) {
        pressedKeys |= keyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        releasedKeys |= keyMask(keyCode);
    }

    /**
     * Maps key codes to bits, folding negative codes with Math.abs. KEY_NUM1 to KEY_NUM9 map to
     * 256 through 65536, KEY_NUM0 to 131072, KEY_STAR to 262144 and KEY_POUND to 524288. Codes 1
     * to 5 map to 1 through 16, and 6/21 and 7/22 to the soft-key bits 2097152 and 4194304. The
     * hex masks elsewhere are unions of these; for example 0x1010 is KEY_NUM5 or code 5.
     */
    private static int keyMask(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
            case 21:
                return 2097152;
            case 7:
            case 22:
                return 4194304;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Turns taps into number and soft-key bits. Three rows between y 30 and 240 by three columns
     * split at x 58 and 118 give keys 1 to 9. Below y 240 near the centre gives 0, and the lower
     * corners between y 170 and 220 give the soft keys.
     */
    protected final void pointerPressed(int x, int y) {
        if (y >= 30 && y <= 100) {
            if (x > 0 && x < 58) {
                pressedKeys |= keyMask(49);
            }
            if (x > 58 && x < 118) {
                pressedKeys |= keyMask(50);
            }
            if (x > 118 && x < 176) {
                pressedKeys |= keyMask(51);
                return;
            }
        } else if (y > 100 && y < 170) {
            if (x >= 0 && x < 58) {
                pressedKeys |= keyMask(52);
            }
            if (x >= 58 && x < 118) {
                pressedKeys |= keyMask(53);
            }
            if (x > 118 && x < 176) {
                pressedKeys |= keyMask(54);
                return;
            }
        } else if (y > 170 && y < 240 && x >= 50 && x <= 126) {
            if (x >= 0 && x < 58) {
                pressedKeys |= keyMask(55);
            }
            if (x >= 58 && x < 118) {
                pressedKeys |= keyMask(56);
            }
            if (x > 118 && x < 176) {
                pressedKeys |= keyMask(57);
                return;
            }
        } else {
            if (y > 240 && y < 320 && x >= 80 && x < 160) {
                pressedKeys |= keyMask(48);
                return;
            }
            if (y > 170 && y < 220) {
                if (x >= 0 && x < 50) {
                    pressedKeys |= keyMask(21);
                }
                if (x > 126 && x < 176) {
                    pressedKeys |= keyMask(22);
                }
            }
        }
    }

    /**
     * Any release clears all touch-derived bits at once, whichever zone was pressed.
     */
    protected final void pointerReleased(int x, int y) {
        releasedKeys |= keyMask(49) | keyMask(50) | keyMask(51) | keyMask(52) | keyMask(53) | keyMask(54) | keyMask(55)
                | keyMask(56) | keyMask(57) | keyMask(21) | keyMask(48) | keyMask(22);
    }

    /**
     * Forgets the current and previous keys and taps. Events collected since the last frame remain
     * and apply on the next frame.
     */
    private static void clearInput() {
        keys = 0;
        prevKeys = 0;
        tappedKeys = 0;
    }

    /**
     * Reads animation records from /anim.bin into SpriteAnim's 39 static slots until readAnimation
     * reports the end. An I/O error keeps the slots read so far.
     */
    private static void loadAnimations() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            SpriteAnim.moduleData = new byte[39][];
            SpriteAnim.frameModules = new byte[39][];
            SpriteAnim.frameBoxes = new byte[39][];
            SpriteAnim.frameOffsets = new short[39][];
            SpriteAnim.actionOffsets = new short[39][];
            SpriteAnim.actionFrames = new byte[39][];
            SpriteAnim.actionDelays = new byte[39][];
            SpriteAnim.actionPositions = new byte[39][];
            // Each call reads one record. False ends the loop at the end of data, at the 255
            // marker or after an error.
            while (readAnimation(stream)) {}
            stream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Parses one record in this order: id (unsigned byte, 255 ends), module count (16-bit) with 5
     * bytes per module, frame count with per-frame module counts turned into cumulative byte
     * offsets, 12 box bytes per frame, action count with per-action lengths, then frame, delay and
     * two-byte position entries. Example: frames with 3 and 1 modules give offsets 0, 12, 16 and
     * 16 module bytes.
     */
    private static boolean readAnimation(DataInputStream stream) {
        try {
            if (stream.available() <= 0) {
                return false;
            }
            int animId;
            if ((animId = readValue(stream, 3)) == 255) {
                return false;
            }
            int moduleCount = readValue(stream, 4);
            SpriteAnim.moduleData[animId] = readBytes(stream, moduleCount * 5);
            int frameCount = readValue(stream, 3);
            SpriteAnim.frameOffsets[animId] = new short[frameCount + 1];
            int frameBytes = 0;
            for (int i = 1; i <= frameCount; i++) {
                frameBytes += readValue(stream, 3) << 2;
                SpriteAnim.frameOffsets[animId][i] = (short) frameBytes;
            }
            SpriteAnim.frameModules[animId] = readBytes(stream, frameBytes);
            // hit boxes are only kept for the fighter animations
            if (animId >= 31) {
                SpriteAnim.frameBoxes[animId] = readBytes(stream, frameCount * 12);
            } else {
                // The skipped box bytes must still be consumed so the next field is read from the
                // right place.
                for (int i = 0; i < frameCount * 12; i++) {
                    stream.readByte();
                }
            }
            System.gc();
            int actionCount = readValue(stream, 3);
            SpriteAnim.actionOffsets[animId] = new short[actionCount + 1];
            int actionBytes = 0;
            for (int i = 1; i <= actionCount; i++) {
                actionBytes += readValue(stream, 3);
                SpriteAnim.actionOffsets[animId][i] = (short) actionBytes;
            }
            SpriteAnim.actionFrames[animId] = readBytes(stream, actionBytes);
            SpriteAnim.actionDelays[animId] = readBytes(stream, actionBytes);
            SpriteAnim.actionPositions[animId] = readBytes(stream, actionBytes << 1);
            // During battle loading, the menu, select and portrait animation data are dropped to
            // save memory.
            if (screenState == 10) {
                SpriteAnim.frameModules[0] = null;
                SpriteAnim.moduleData[0] = null;
                SpriteAnim.frameModules[28] = null;
                SpriteAnim.moduleData[28] = null;
                SpriteAnim.frameModules[20] = null;
                SpriteAnim.moduleData[20] = null;
                SpriteAnim.frameModules[14] = null;
                SpriteAnim.moduleData[14] = null;
                SpriteAnim.frameModules[15] = null;
                SpriteAnim.moduleData[15] = null;
                SpriteAnim.frameModules[16] = null;
                SpriteAnim.moduleData[16] = null;
                SpriteAnim.frameModules[17] = null;
                SpriteAnim.moduleData[17] = null;
                SpriteAnim.frameModules[18] = null;
                SpriteAnim.moduleData[18] = null;
                SpriteAnim.frameModules[19] = null;
                SpriteAnim.moduleData[19] = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * type 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte, and anything else an
     * unsigned short. An error is printed and returns 0.
     */
    private static int readValue(DataInputStream stream, int type) {
        try {
            if (type == 0) {
                return stream.readByte();
            }
            if (type == 1) {
                return stream.readShort();
            }
            if (type == 2) {
                return stream.readInt();
            }
            if (type == 3) {
                return stream.readUnsignedByte();
            }
            return stream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * On a read error the array is still returned, with the unread bytes left at zero.
     */
    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] bytes = new byte[length];
        try {
            stream.readFully(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static void drawSprite(SpriteAnim sprite, int x, int y) {
        drawSpriteFull(sprite, x, y, false, false);
    }

    private static void drawSpriteFlip(SpriteAnim sprite, int x, int y, boolean flip) {
        drawSpriteFull(sprite, x, y, flip, false);
    }

    /**
     * Every draw call also advances the animation one step, so a sprite drawn twice in a frame
     * runs twice as fast.
     */
    private static void drawSpriteFull(SpriteAnim sprite, int x, int y, boolean flip, boolean unusedFlag) {
        sprite.setPosition(x, y);
        sprite.update();
        sprite.draw(screenGraphics, false, flip);
    }

    /**
     * Decodes image imageIndex of /TILESET1.pak with palette 0 into backBuffer and returns 1. A
     * failed decode leaves the previous backBuffer in place.
     */
    private int loadBackground(int imageIndex, int variant) {
        loadPakImage("/TILESET1.pak", imageIndex, 0);
        if ((screenState == 16 || screenState == 9 || screenState == 10) && stageId != 6 && stageId != 8) {
            int width = backBuffer.getWidth();
            int height = backBuffer.getHeight();
            int[] pixels = new int[width * height];
            backBuffer.getRGB(pixels, 0, width, 0, 0, width, height);
        }
        System.gc();
        return 1;
    }

    /**
     * Reads one pak entry, where indexes from 13 use index - 13, so 16 reads entry 3. The header
     * is a 16-bit little-endian count plus 32-bit little-endian offsets. An entry holds three
     * 16-bit lengths, then the head, the tail, a palette count and the palettes. The chosen
     * palette is placed between head and tail, so the buffer holds one image file of at most 25600
     * bytes. Returns 1, or -1 on a short read or failed decode.
     */
    private static int loadPakImage(String pakName, int index, int paletteIndex) {
        byte[] buffer = new byte[25600];
        int headLength;
        int tailLength;
        int paletteLength;
        try {
            int entry = index >= 13 ? index - 13 : index;
            try {
                resourceStream = pakName.getClass().getResourceAsStream(pakName);
                int skip = 0;
                if (pakName != lastPakName) {
                    lastPakName = pakName;
                    pakEntryCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    pakHeaderSize = 2 + (pakEntryCount << 2);
                    int i = 0;
                    if (pakName.equals("/SFX.pak")) {
                        i = entry;
                        pakEntryCount += entry;
                    }
                    for (; i < pakEntryCount; i++) {
                        pakOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                                | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                        if (i != 0) {
                            pakSizes[i - 1] = pakOffsets[i] - pakOffsets[i - 1];
                        }
                    }
                } else {
                    // With a cached header, the reopened stream still starts at byte 0, so the
                    // header size is added to the distance to skip.
                    skip = pakHeaderSize;
                }
                int remaining = skip + pakOffsets[entry];
                byte[] chunk = new byte[1024];
                // Skips to the entry by reading 1 KB chunks.
                for (; remaining > 1024; remaining -= 1024) {
                    resourceStream.read(chunk, 0, 1024);
                }
                if (remaining > 0) {
                    resourceStream.read(chunk, 0, remaining);
                }
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Entry lengths are 16-bit little-endian, low byte first.
            headLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            tailLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            paletteLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            if (resourceStream.read(buffer, 0, headLength) != headLength) {
                return -1;
            }
            // The tail is read past a gap of paletteLength bytes, so the palette can be inserted
            // between head and tail.
            if (resourceStream.read(buffer, headLength + paletteLength, tailLength) != tailLength) {
                return -1;
            }
            // The stored palette count must be at least paletteIndex; the palettes before the
            // chosen one are skipped.
            if ((resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8) < paletteIndex) {
                return -1;
            }
            if (paletteIndex != 0) {
                resourceStream.skip(paletteIndex * paletteLength);
            }
            if (resourceStream.read(buffer, headLength, paletteLength) != paletteLength) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        try {
            // The assembled head, palette and tail bytes are decoded as one image.
            backBuffer = Image.createImage(buffer, 0, headLength + paletteLength + tailLength);
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    /**
     * Starts a MIDI track from memory when music is on and the track is 0 to 8. A running player
     * is stopped first; the new one is realized, prefetched, given its volume and loop count, and
     * started. Errors are printed, and no track plays.
     */
    private static void playMusic(int track, int loopCount, int volume) {
        if (musicOn && track >= 0 && track <= 8) {
            try {
                controlMusic(true, false);
                ByteArrayInputStream stream;
                musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(musicData[track]), "audio/midi");
                stream.close();
                System.gc();
                musicPlayer.realize();
                musicPlayer.prefetch();
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
                musicTrack = track;
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Stops and releases any player, running or not.
     */
    private static void stopMusic() {
        controlMusic(true, true);
    }

    /**
     * With release set, any player is stopped, deallocated and closed. Otherwise a player is
     * closed only if it is in the STARTED state, so a player that is only realized is left for
     * paint to start again.
     */
    private static void controlMusic(boolean stopPlaying, boolean release) {
        try {
            if (release) {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                return;
            }
            if (musicPlayer != null && musicTrack <= 8) {
                boolean playing = false;
                if (musicPlayer != null) {
                    if (musicPlayer.getState() == Player.STARTED) {
                        playing = true;
                    }
                } else {
                    ((Player) null).getState();
                }
                if (playing) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes one record to store FTG7. Bytes 0-4 hold difficulty, time, assist, music and
     * vibration; 5-68 the eight playerRecords pairs as big-endian ints; 69 tutorialDone, 70
     * unlockPending, 71 smsSentCount, 72 introSeen and 73 bestStage. The first save adds record 1
     * and later saves overwrite it, so loadSettings must read in the same order.
     */
    private static void saveSettings() {
        try {
            int offset = 0;
            // Opened with create set, so the store exists after the first call.
            RecordStore store = RecordStore.openRecordStore("FTG7", true);
            saveBuffer[offset++] = (byte) difficulty;
            saveBuffer[offset++] = (byte) timeSetting;
            saveBuffer[offset++] = assistMode ? (byte) 1 : (byte) 0;
            saveBuffer[offset++] = musicOn ? (byte) 1 : (byte) 0;
            saveBuffer[offset++] = vibrationOn ? (byte) 1 : (byte) 0;
            for (int i = 0; i < playerRecords.length; i++) {
                for (int j = 0; j < 2; j++) {
                    saveBuffer[offset++] = (byte) (playerRecords[i][j] >>> 24);
                    saveBuffer[offset++] = (byte) (playerRecords[i][j] >> 16);
                    saveBuffer[offset++] = (byte) (playerRecords[i][j] >> 8);
                    saveBuffer[offset++] = (byte) playerRecords[i][j];
                }
            }
            saveBuffer[offset++] = tutorialDone ? (byte) 1 : (byte) 0;
            saveBuffer[offset++] = (byte) unlockPending;
            saveBuffer[offset++] = smsSentCount;
            saveBuffer[offset++] = introSeen ? (byte) 1 : (byte) 0;
            saveBuffer[offset] = (byte) bestStage;
            if (store.getNumRecords() == 0) {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("e").append(e.toString()).toString());
        }
        System.gc();
    }

    /**
     * Reads the same layout back; with no record it only sets firstRun. Single bytes are read
     * signed, so bestStage or unlockPending above 127 would come back negative.
     */
    private static void loadSettings() {
        try {
            int offset = 0;
            RecordStore store;
            if ((store = RecordStore.openRecordStore("FTG7", true)).getNumRecords() == 0) {
                firstRun = true;
                store.closeRecordStore();
                return;
            }
            firstRun = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            difficulty = record[offset++];
            timeSetting = record[offset++];
            assistMode = record[offset++] == 1;
            musicOn = record[offset++] == 1;
            vibrationOn = record[offset++] == 1;
            for (int i = 0; i < playerRecords.length; i++) {
                for (int j = 0; j < 2; j++) {
                    // Each byte is masked with 0xff before shifting, so a negative byte does not
                    // spread its sign into the int.
                    playerRecords[i][j] = (record[offset++] & 0xff) << 24 | (record[offset++] & 0xff) << 16
                            | (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                }
            }
            tutorialDone = record[offset++] == 1;
            unlockPending = record[offset++];
            smsSentCount = record[offset++];
            introSeen = record[offset++] == 1;
            bestStage = record[offset];
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Called when the canvas is shown again. It resets timing and input and sends most screens to
     * the resume dialog (21), so play does not jump straight back in. Pause (16), boot (0),
     * purchase (27) and state 29 stay; lastScreenState 3 returns to the menu loader and 35 to the
     * main menu.
     */
    public final void showNotify() {
        frameStartTime = System.currentTimeMillis();
        clearInput();
        if (screenState == 29) {
            screenState = 29;
        } else if (screenState == 16) {
            screenState = 16;
        } else if (screenState != 0 && screenState != 27) {
            confirmChoice = 0;
            if (lastScreenState == 35) {
                screenState = 5;
            } else if (lastScreenState == 3) {
                screenState = lastScreenState;
            } else {
                screenState = 21;
            }
        }
        if (hidden) {
            hidden = false;
        }
        repaint();
    }

    /**
     * Remembers the screen for resumeScreen unless it is already that screen, stops paint from
     * drawing, releases the music player and clears input.
     */
    public final void hideNotify() {
        if (screenState != 21) {
            pausedState = screenState;
        }
        hidden = true;
        controlMusic(true, true);
        clearInput();
    }

    /**
     * Game loop. It repaints and waits for the paint to finish, then yields until 50 ms have
     * passed since the frame began. Exceptions are printed and the loop continues, so it does not
     * return.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    frameStartTime = System.currentTimeMillis();
                    if (!hidden) {
                        repaint();
                        serviceRepaints();
                    }
                    // about 20 frames per second
                    while (System.currentTimeMillis() - frameStartTime < 50L) {
                        Thread.yield();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offer screen. The prompt is wrapped into a 128 px wide block from y 55. Confirm opens the
     * purchase flow with reason 2, and back returns to pause.
     */
    private static void purchasePrompt() {
        // One character width plus 2 px, used to right-align the second label by hand.
        fontWidth = (short) (screenGraphics.getFont().stringWidth("\u6676") + 2);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.setFont(menuFont);
        drawWrappedText(screenGraphics, purchaseText, -1, -16777216, 55, -40, 88, 20, false);
        screenGraphics.drawString("\u786e\u8ba4", 5, 196, 0);
        screenGraphics.drawString("\u8fd4\u56de", 176 - ((fontWidth << 1) + 2), 196, 0);
        if ((keys & ~prevKeys & 0x200000) != 0) {
            purchaseReason = 2;
            screenState = 27;
        }
        if ((keys & ~prevKeys & 0x400000) != 0) {
            screenState = 16;
        }
    }

    /**
     * Purchase flow driven by purchaseStep. Step 0 shows the terms: confirm continues and back
     * returns to the menu loader. Step 2 sets the message text and address and goes to 3, and step
     * 3 sends one text message. Any other error leads to step 5. The count is saved after each
     * send, so progress survives a restart.
     */
    private void purchaseScreen() {
        // The music player is released on every frame of this screen.
        controlMusic(true, true);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.drawImage(bgImages[0], 88, 110, 3);
        // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
        screenGraphics.setFont(Font.getFont(64, 0, 8));
        switch (purchaseStep) {
            case 0:
                drawShadowText("\u539f\u6c41\u539f\u5473\u7684\u4e09\u56fd\u6b66\u5c06", 16777215, 2829099, 88, 11 + animCounter, 17);
                drawShadowText("\u4e00\u6b21\u6027\u8d2d\u4e70\uff0c\u5373\u53ef\u5f00", 16777215, 2829099, 88, 31 + animCounter, 17);
                drawShadowText("\u542f\u6545\u4e8b\u6a21\u5f0f\uff0c\u751f\u5b58\u6a21", 16777215, 2829099, 88, 51 + animCounter, 17);
                drawShadowText("\u5f0f\u548c\u81ea\u7531\u5bf9\u6218\u3002\u6b63\u5f0f", 16777215, 2829099, 88, 71 + animCounter, 17);
                drawShadowText("\u7248\u6fc0\u6d3b\uff0c\u60a8\u5c06\u9009\u62e9\u4f7f", 16777215, 2829099, 88, 91 + animCounter, 17);
                drawShadowText("\u7528\u7531\u793a\u4f8b\u516c\u53f8\u63d0", 16777215, 2829099, 88, 111 + animCounter, 17);
                drawShadowText("\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c", 16777215, 2829099, 88, 131 + animCounter, 17);
                drawShadowText("\u5171\u97004\u5143\uff0c\u53d1\u9001\u77ed\u4fe14", 16777215, 2829099, 88, 151 + animCounter, 17);
                drawShadowText("\u6761\uff0c\u4fe1\u606f\u8d391\u5143/\u6761", 16777215, 2829099, 88, 171 + animCounter, 17);
                drawShadowText("(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u7ee7\u7eed", 16777215, 2829099, 88, 191 + animCounter, 17);
                drawShadowText("\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c", 16777215, 2829099, 88, 211 + animCounter, 17);
                drawShadowText("\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d", 16777215, 2829099, 88, 231 + animCounter, 17);
                drawShadowText("\u7535\u8bdd\uff1a4000000000", 16777215, 2829099, 88, 251 + animCounter, 17);
                drawSoftKeys(0, 1);
                break;
            case 2:
                drawShadowText("\u6b63\u5728\u53d1\u9001...", -16777216, -1, 88, 100, 17);
                break;
            case 3:
                drawShadowText("\u6b63\u5728\u53d1\u9001...", -16777216, -1, 88, 100, 17);
                break;
            case 4:
                drawShadowText("\u606d\u559c\u60a8\uff0c\u53d1\u9001\u6210\u529f", -16777216, -1, 88, 90, 17);
                drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", -16777216, -1, 88, 120, 17);
                break;
            case 5:
                drawShadowText("\u53d1\u9001\u5931\u8d25", -16777216, -1, 88, 90, 17);
                drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", -16777216, -1, 88, 120, 17);
                break;
            case 6:
                // The counter line shows only after at least one message has been sent.
                if (smsSentCount > 0) {
                    drawShadowText(new StringBuffer().append("\u7b2c").append(smsSentCount)
                            .append("\u6761\u5df2\u53d1\u9001\u6210\u529f").toString(), -16777216, -1, 88, 90, 17);
                    drawShadowText(new StringBuffer().append("\u662f\u5426\u53d1\u9001\u7b2c").append(smsSentCount + 1)
                            .append("\u6761\u77ed\u4fe1").toString(), -16777216, -1, 88, 120, 17);
                }
                drawSoftKeys(0, 1);
                break;
            default:
                break;
        }
        switch (purchaseStep) {
            case 0:
                if ((keys & ~prevKeys & 0x200000) != 0) {
                    purchaseStep = 2;
                    return;
                }
                if ((keys & ~prevKeys & 0x400000) != 0) {
                    screenState = 3;
                    return;
                }
                break;
            case 2:
            case 6:
                smsText = "SMS_ORDER_CODE";
                smsAddress = "sms://00000000";
                if (purchaseStep == 6) {
                    if ((keys & ~prevKeys & 0x200000) != 0) {
                        purchaseStep = 3;
                        return;
                    }
                    if ((keys & ~prevKeys & 0x400000) != 0) {
                        screenState = 3;
                        return;
                    }
                    break;
                }
                purchaseStep = 3;
                return;
            case 3: {
                try {
                    // Opens a message connection to the stored address and sends smsText as a
                    // single text message.
                    MessageConnection connection = (MessageConnection) Connector.open(smsAddress);
                    TextMessage message;
                    (message = (TextMessage) connection.newMessage("text")).setPayloadText(smsText);
                    connection.send(message);
                    ((Connection) connection).close();
                    // smsSentCount values 0, 1 and 2 become 1, 2 and 3, and the screen asks for
                    // the next message. From 3 it becomes 4 and the flow completes, so four
                    // messages are sent in all.
                    if (smsSentCount != 3) {
                        smsSentCount++;
                        purchaseStep = 6;
                    } else {
                        smsSentCount = 4;
                        purchaseStep = 4;
                    }
                    saveSettings();
                    return;
                } catch (NumberFormatException e1) {
                    if (smsSentCount != 3) {
                        smsSentCount++;
                        purchaseStep = 6;
                    } else {
                        smsSentCount = 4;
                        purchaseStep = 4;
                    }
                    saveSettings();
                    return;
                } catch (Exception e1) {
                    purchaseStep = 5;
                    errorText = new StringBuffer().append(errorText).append(e1.getMessage()).append(e1.toString()).toString();
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(-65536);
                    screenGraphics.drawString(errorText, 88, 110, 17);
                    return;
                }
            }
            // After success, any new key press returns according to purchaseReason. 1 unfreezes
            // the game and goes to pause; 2 goes to pause; 3 clears both fighters' rounds and
            // restores player one's life before pausing. Other values go to lastScreenState.
            case 4:
                if ((keys & ~prevKeys) != 0) {
                    purchaseStep = 0;
                    switch (purchaseReason) {
                        case 1:
                            gameFrozen = false;
                            screenState = 16;
                            return;
                        case 2:
                            screenState = 16;
                            return;
                        case 3: {
                            playerTwo.roundNumber = 0;
                            playerOne.roundNumber = 0;
                            playerTwo.roundsWon = 0;
                            playerOne.roundsWon = 0;
                            playerOne.life = 100;
                            screenState = 16;
                            return;
                        }
                        default:
                            screenState = lastScreenState;
                            return;
                    }
                }
                break;
            // After failure, reason 3 in mode 1 frees resources and shows the result screen, while
            // reason 3 in other modes only returns to pause. Reasons 1 and 2 act as on success.
            case 5:
                if ((keys & ~prevKeys) != 0) {
                    purchaseStep = 0;
                    switch (purchaseReason) {
                        case 1:
                            gameFrozen = false;
                            screenState = 16;
                            return;
                        case 2:
                            screenState = 16;
                            return;
                        case 3:
                            if (gameMode == 1) {
                                releaseResources();
                                confirmChoice = 0;
                                screenState = 17;
                                return;
                            }
                            screenState = 16;
                            return;
                        default:
                            screenState = lastScreenState;
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
