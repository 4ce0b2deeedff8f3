/*
 * Runs a block-hopping game on a 10x10 isometric board, plus its help pages and menu hooks, all as
 * static shared state. initLevel unpacks two bytes per row of levels.dat into the cell grid
 * pathGen and drops the player into the parallel amount* actor arrays; handleKey and updateGame
 * then move every actor through a per-tick hop state machine, and drawScreen paints the board, the
 * actors, the particle bits in mapMaskWall and the HUD. showMessage opens a dialog whose id
 * doubles as gameState and freezes the deadline until handleKey closes it. setScreenSize and
 * startGame must run before newGame or resumeGame, because they size the board and allocate the
 * arrays and resources every later call reads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Colour groups passed to Gfx.loadPalettedImage by loadLevelSprites: the ORIGINAL pair goes
     * with particles.png and the LEVEL pair with blocks.png, the first of each for stages whose
     * level % 3 is 1 and the second for level % 3 == 2; stage 0 loads both images unchanged.
     */
    public static short[] ORIGINAL_PALETTE_1 = {255, 96, 0, 255, 224, 0};
    public static short[] ORIGINAL_PALETTE_2 = {255, 96, 0, 96, 224, 255};
    public static short[] LEVEL_PALETTE_1 = {64, 96, 192, 64, 160, 176, 48, 72, 160, 48, 128, 144};
    public static short[] LEVEL_PALETTE_2 = {64, 96, 192, 128, 64, 160, 48, 72, 160, 104, 48, 136};

    /**
     * One generator shared by the seed high scores, lava decoration, enemy spawning, the countdown
     * fire and the random fallback in findPath.
     */
    private static Random rnd = new Random();

    /**
     * Set from the Engine fields in startGame; nothing here creates them, so every method that
     * touches sound or the panel needs startGame to have run.
     */
    private static HighScoreTable highScoreTable;
    private static TextResources textResources;
    private static AudioPlayer sound;
    private static TextPaginator messagePanel;
    /**
     * Screen size from setScreenSize; all layout, culling and centring is computed from these two
     * values.
     */
    private static int preferredWidth;
    private static int preferredHeight;

    public static int tickMsecs = 100;
    // last keys pressed, compared against the cheat codes
    private static byte[] cheatSequence = new byte[11];
    // indicates if a cheat was used during the current level -> no high score
    private static byte cheatUsed = 0;

    private static Image particleImage;
    private static Image headImage, leftHandImage, rightHandImage, grid1Image, grid2Image;
    private static FrameSprite messageSprite, particleSprite;
    private static Image teleportImage;

    private static Image blocksImage;
    private static FrameSprite blockSprite;

    /**
     * Reused buffer for resource names and the stage label; created in startGame, so
     * loadEnemySprites, loadGameImages and getMenuText(53) depend on that call.
     */
    private static StringBuffer sb;

    private static Image bottomImage;
    private static Image grassImage;
    private static int grassHeight, grassWidth;
    private static int bottomHeight, bottomWidth;

    // tile size of the message window frame
    private static int fontSize;

    private static Image logoImage, baseImage, backImage, backgroundImage, messageImage;

    /**
     * Frame counter for the menu fire animation in drawFrame; it only grows, and drawFireRow takes
     * it modulo 5.
     */
    private static int fireCount;
    /**
     * Pixel offset inside the current text line of the final scroll; drawScreen adds 2 per frame
     * and wraps it at the panel line height.
     */
    private static int finalScrollY;
    /**
     * Number of blank lines startFinalPhase puts before the final text so it starts just below the
     * visible panel.
     */
    private static int paddingLines;
    /**
     * Vertical offset that centres the final panel when the free height exceeds 150 pixels;
     * startFinalPhase resets it to 0.
     */
    private static int panelOffsetY;
    /**
     * Logo height minus 4; used in the boardY centring and as the top limit for culling blocks in
     * drawCells.
     */
    private static int logoHeight;
    /**
     * Six lava edge images, chosen in drawCells by the first of the bits 32, 64, 128, 256, 512,
     * 1024 set in mapMaskWall.
     */
    private static Image[] lavaImages;
    /**
     * Five fire frames; loadFireImages fills it and drawFireRow cycles through it, so it must be
     * loaded before drawFrame or the final phase draws.
     */
    private static Image[] fireSteamImages;
    // message window bounds
    private static int msgX, msgY, msgWidth, msgHeight;
    // board origin
    private static int boardY, boardX;
    private static int fontIndex;
    /**
     * Ticks left after catching a type 8 or 9 actor (set to 120); while above zero no enemy spawns
     * and idle actors are not given new moves.
     */
    private static int invincibleCount;
    /**
     * True while the bonus run of a world's first stage is played; initLevel flips it so the same
     * level number is played once as bonus and then as the normal board.
     */
    private static boolean bonusLevel;
    /**
     * Move counter of the automatic bonus run; its low two bits pick the hop direction and world *
     * 100 + bonusStep picks the extra moves and the end.
     */
    private static int bonusStep;
    /**
     * Actor type per slot: 0 is the player, 1/2, 6/7 and 8/9 are walker pairs, 3/4 become the
     * chaser type 5. Up to 10 slots, amountCount of them in use, kept sorted by board cell.
     */
    private static int[] amountType;
    /**
     * Positions in board units, 8 per cell, so amountX / 8 is the column and amountY / 8 the row.
     */
    private static int[] amountX;
    private static int[] amountY;
    /**
     * Height above the board in the same units; hops, drops and falls change it and toScreenY
     * lifts the sprite by 17/8 pixels per unit.
     */
    private static int[] amountHeight;
    /**
     * Actor state: 0 idle, 1 right, 3 left, 5 up, 7 down, 9 teleport, 10 dropping in, 11 falling,
     * 12 waiting to become the chaser, 13 player dying.
     */
    private static int[] amountState;
    /**
     * Steps left in the current state; in state 0 the player keeps the last direction here so
     * drawActor can keep the facing.
     */
    private static int[] amountStateCount;
    /**
     * 1 makes drawCells draw the actor while walking the cells, so later blocks cover it (set for
     * falling actors); 0 draws it after the whole board.
     */
    private static byte[] drawLayer;

    /**
     * Slots in use in the parallel actor arrays; addActor stops at 10.
     */
    private static int amountCount;
    // view offset
    private static int viewPosX = 0;
    /**
     * Screen offset that keeps the player centred; centerView sets both values and every board
     * drawing adds them.
     */
    private static int viewPosY = 0;
    // game states
    private static int gameState = 0;

    /**
     * Level records of 10 rows, 2 bytes per row; record 18 is the bonus board.
     */
    private static byte[] levelData;

    // audio helper var's
    private static int menuSong;
    /**
     * Songs started without the songDelay wait when chosen as pendingSong; as shown both stay -1.
     */
    private static int immediateSong1 = -1;
    private static int gameOverSong = -1;
    private static int immediateSong2 = -1;
    /**
     * pendingSong, songDelay and soundMode form a queue: soundMode 1 makes updateGame count
     * songDelay down and then play pendingSong.
     */
    private static int pendingSong;
    private static int songDelay;
    private static byte soundMode;

    // path generation
    private static byte[] mapMask;
    /**
     * Cell contents by index row * 10 + column: 0 empty, 1 to 5 block stage, 6 teleport gate.
     */
    private static byte[] pathGen;
    /**
     * Particle countdown per cell, started at 8 and lowered once per drawCells call; it indexes
     * the animationOffset rows.
     */
    private static byte[] mapMaskDepth;
    /**
     * Per-cell bit flags: 1 lowers the block one pixel for one frame, 2, 4, 8 and 16 choose
     * particle kinds, and 32 to 1024 choose lava decorations.
     */
    private static int[] mapMaskWall;
    /**
     * Route points for the chaser, filled in initLevel from findPos; findPath walks them from
     * index tileCount - 1 down to 0.
     */
    private static int[] tileX = new int[8];
    private static int[] tileY = new int[8];

    /**
     * Route points still ahead of the chaser; addActor sets it to 8 for types 3 and 4.
     */
    private static int tileCount = 0;

    /**
     * Indexed by count - 1 as a hop counts 5 down to 1: x or y moves 2, 2, 2, 2, 0 (one cell of 8
     * units) and height changes by +3, +1, -1, -3, 0, so it rises 4 and lands back at 0.
     */
    private static byte[] hopStep = new byte[]{0, 2, 2, 2, 2};
    private static byte[] hopDrop = new byte[]{0, 3, 1, -1, -3};

    /**
     * Height changes for counts 2 and 1 at the end of a drop or teleport: -1 then +1, a one-unit
     * bounce.
     */
    private static byte[] landingBounce = new byte[]{
        -1, 1
    };

    /**
     * Global tick counter from updateGame; it drives the stripe scroll, the collectible animation
     * and the countdown rhythm.
     */
    private static int cnt;
    // particle effect offsets per animation frame
    private static byte[][] animationOffsetX = new byte[][]{
        {-8, -7, -6, -5, -4, -3, -2, -1, 0},
        {8, 7, 6, 5, 4, 3, 2, 1, 0},
        {-8, -7, -6, -5, -4, -3, -2, -1, 0},
        {8, 7, 6, 5, 4, 3, 2, 1, 0}
    };
    /**
     * Four particles per cell, indexed by [particle][mapMaskDepth]; as depth counts 8 to 0 the
     * offsets grow from 0 to 8 pixels, two particles moving up-left and up-right and two moving
     * out sideways while dropping up to 4 pixels.
     */
    private static byte[][] animationOffsetY = new byte[][]{
        {-8, -7, -6, -5, -4, -3, -2, -1, 0},
        {-8, -7, -6, -5, -4, -3, -2, -1, 0},
        {4, 3, 3, 2, 2, 1, 1, 0, 0},
        {4, 3, 3, 2, 2, 1, 1, 0, 0}
    };

    /**
     * level / 3, so three stages per world; it selects block frames, stage rules in hitCell and
     * the bonus table.
     */
    private static int world;
    private static int level;
    /**
     * Ticks since the last walker spawn; a new walker appears after 60.
     */
    private static int spawnDelay;
    /**
     * True from the spawn of a type 3 or 4 actor until the chaser reaches a gate; it raises the
     * enemy limit from 2 to 3.
     */
    private static boolean chaserSpawned = false;
    /**
     * Gate cell the chaser heads for after its route, set when the player teleports; -1 when none.
     */
    private static int gateTarget = -1;
    /**
     * Slot of the player; swapActors and removeActor update it whenever slots move.
     */
    private static int playerIndex = 0;
    /**
     * True while a message window is open; gameplay updates stop and keys go to dismissing or
     * scrolling it.
     */
    private static boolean dialogActive;
    /**
     * Blocks not yet at the world's target stage; 0 on a normal level starts the end-of-level
     * countdown.
     */
    private static int remaining;
    private static int backgroundHeight;
    private static int backgroundWidth;
    private static int lifes;
    private static int score;
    /**
     * Deadline in milliseconds since the epoch; pauses push it forward.
     */
    private static long time;
    /**
     * Moment a dialog opened or the game was left, used to extend the deadline.
     */
    private static long pauseTime;
    /**
     * Seconds shown on the HUD; in the countdown state it is spent 5 at a time for points.
     */
    private static int timeLeft;
    /**
     * Forces a full board redraw under an open dialog; cleared once the dialog has been drawn.
     */
    private static boolean fade;
    /**
     * Highest stage reached and stage chosen in the menu; both persisted by saveProgress and
     * loadProgress.
     */
    private static int maxStage = 0;
    private static int startStage = 0;

    // enemy animation library
    private static FrameSprite[][] enemySprite;
    /**
     * Per-animation tables: parts per animation (1 each), frame width for loadEnemySprites, and
     * the bottom-middle anchor used by drawEnemy (DX halved, DY subtracted).
     */
    private static byte[] enemySpriteCount = new byte[]{1, 1, 1, 1, 1, 1, 1};
    private static byte[] enemySpriteWidth = new byte[]{12, 12, 12, 12, 12, 10, 14};
    // relative to bottom middle
    private static byte[] enemySpriteDX = new byte[]{12, 12, 12, 12, 12, 10, 14};
    private static byte[] enemySpriteDY = new byte[]{18, 14, 12, 8, 14, 10, 6};
    /**
     * [animation][frame] arrays of 4 values per part: part index, sprite frame, x offset, y
     * offset, read by drawEnemy.
     */
    private static int[][][] enemySpriteLibrary;

    /**
     * Seed entries for initHighScores; the final empty string also becomes an entry.
     */
    private static final String[] names = {
        "Mira", "Tobi", "Lena", "Karl", "Ines", "Otto", "Rosa", "Finn", "Nora", "Paul", ""
    };

    /**
     * Key sequences matched against the newest entries of cheatSequence in checkCheat.
     */
    private static final byte[][] cheatCodes = {
        {49, 51, 55, 57},
        {57, 55, 51, 49, 48}
    };

    /**
     * Scroll offset drawn last on a help page; -1 forces the next draw to repaint the text.
     */
    private static byte lastScrollOffset = -1;
    /**
     * 1 makes drawHelpPage rebuild the page text and title before drawing.
     */
    private static byte reloadPage = 1;
    private static String pageTitle;
    private static int pageHeaderHeight;
    private static int titleY;
    private static int topPage = 0;
    private static int lineOffset;
    private static int offset;

    private static int titleLeft;
    private static int titleRight;
    /**
     * 1 after the loading text has been shown, so the next drawHelpPage call does the slow page
     * build.
     */
    private static byte loadingShown;

    /**
     * Runs the garbage collector and pauses for a moment.
     */
    private static void pauseBriefly() {
        System.gc();
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Must be called before startGame, which derives the board origin from these values.
     */
    public static void setScreenSize(int width, int height) {
        preferredWidth = width;
        preferredHeight = height;
    }

    /**
     * Adds one entry per names element with a random score from 0 to 7400 in steps of 100:
     * abs(nextInt % 7500) is 0 to 7499 and /100*100 truncates, e.g. 7399 becomes 7300; then saves
     * the table.
     */
    public static void initHighScores() {
        highScoreTable = Engine.highScores;
        for (int i = 0; i < names.length; i++) {
            highScoreTable.add(names[i], Math.abs(rnd.nextInt() % 7500) / 100 * 100);
        }
        highScoreTable.save();
    }

    /**
     * Loads all resources once, reporting progress from 70 to 100 between steps, and allocates the
     * arrays that initLevel and updateGame index without checks.
     */
    public static void startGame() {
        highScoreTable = Engine.highScores;
        sound = Engine.sound;
        textResources = Engine.textResources;
        messagePanel = Engine.messagePanel;

        Engine.setLoadProgress(70);

        sb = new StringBuffer();

        // ----- gameplay resources
        loadEnemyAnimations();
        Engine.setLoadProgress(75);

        levelData = Gfx.loadBytes("/levels.dat");
        Engine.setLoadProgress(80);

        loadEnemySprites();
        Engine.setLoadProgress(85);

        teleportImage = Gfx.loadImage("/teleport");
        fontIndex = Gfx.loadFont("/font2.png");
        Gfx.setFontIndex(fontIndex);
        Engine.setLoadProgress(90);

        // ----- primitive arrays
        boardY = (preferredHeight - 153 - 23) / 2 + logoHeight;
        // Centres a 153 + 23 pixel high board below the logo and places the board origin, e.g.
        // width 240 gives (240 - 447) / 2 + 170 = -103 + 170 = 67.
        boardX = (preferredWidth - 260 - 170 - 17) / 2 + 170;

        // (for available actors)
        amountType = new int[10];
        amountX = new int[10];
        amountY = new int[10];
        amountHeight = new int[10];
        amountState = new int[10];
        amountStateCount = new int[10];
        drawLayer = new byte[10];

        // Each grid has 100 cells, one per square of the 10x10 board, indexed row * 10 + column.
        pathGen = new byte[100];
        mapMaskDepth = new byte[100];
        mapMaskWall = new int[100];
        mapMask = new byte[100];

        // Starts with the menu backdrop loaded, since drawFrame needs the fire frames and
        // backImage.
        loadFireImages((byte) 0);

        Engine.setLoadProgress(95);

        // Registered once here; newGame and resumeGame only queue these ids through pendingSong.
        menuSong = sound.addSource("gm.mid");
        gameOverSong = sound.addSource("/go.mid");

        pauseBriefly();

        Engine.setLoadProgress(100);
    }

    /**
     * Called once the "new game" command is invoked on the main menu.
     */
    public static void newGame() {
        // Swaps the menu backdrop for the board images first, because initLevel ends in
        // showMessage, which lays the text out using msgX, msgY and the tile size computed by
        // loadGameImages.
        releaseFireImages();
        loadGameImages();

        // Clears the cheat flag, so a cheat taints the score only of the run it was used in.
        cheatUsed = 0;

        // start at the stage chosen in the menu
        level = startStage;

        // A new run has five lives and no score; level was taken from the menu stage just above.
        lifes = 5;
        score = 0;

        initLevel(level);

        pauseBriefly();

        // Queues the menu song to start 20 ticks later through the soundMode logic in updateGame.
        songDelay = 20;
        soundMode = 1;
        pendingSong = menuSong;
        // Clears held keys so handlePlayerInput does not chain a hop from a key held when the game
        // started.
        Keys.keysHeld = 0;
    }

    /**
     * Leaves the running game: frees the board images, reloads the menu backdrop, stops the music
     * and records pauseTime so resumeGame can push the deadline; returns -1.
     */
    public static int quitGame() {
        releaseImages((byte) 0);
        loadFireImages((byte) 0);

        if (sound != null) {
            sound.stop();
        }
        // Start of the absence that resumeGame adds to the deadline.
        pauseTime = System.currentTimeMillis();
        return -1;
    }

    /**
     * Reloads the board images and the block and particle sprites for the current stage, since
     * quitGame freed them.
     */
    public static void resumeGame() {
        releaseFireImages();
        loadGameImages();
        loadLevelSprites(level);

        // The shared panel may have been rewritten by the help pages, so an open dialog's text is
        // rebuilt; showMessage also resets pauseTime to now.
        if (dialogActive) {
            showMessage(gameState);
        }
        // Back in the final phase its images and scrolling text are rebuilt; startFinalPhase also
        // queues the game-over song.
        if (gameState == 10) {
            startFinalPhase();
        }

        Keys.keysHeld = 0;

        // State 8 is game over, which keeps its own song instead of the menu song.
        if (gameState != 8) {
            songDelay = 10;
            soundMode = 1;
            pendingSong = menuSong;
        }

        // Pushes the deadline by the time away, measured from pauseTime, which quitGame set unless
        // showMessage above just reset it.
        time += System.currentTimeMillis() - pauseTime;
    }

    /**
     * Builds a fresh board for the given level: bonus toggle, deadline, cell grid from levelData,
     * lava decorations, chaser route points and the player's entry, then opens the intro dialog.
     */
    private static void initLevel(int level) {

        Game.level = level;
        invincibleCount = 0;
        amountCount = 0;
        // Three stages per world, e.g. level 7 is world 2 and stage 7 % 3 + 1 = 2.
        world = Game.level / 3;

        // Reaching a new stage moves the menu's start stage to it, so the stage selector offers
        // the furthest one.
        if (Game.level > maxStage) {
            maxStage = Game.level;
            startStage = maxStage;
        }

        // The first stage of a world is played twice: the first call sets bonusLevel and plays
        // record 18, and when the bonus ends initLevel(level) finds the flag set, clears it and
        // builds the normal board.
        if (Game.level % 3 == 0 && !bonusLevel) {
            bonusLevel = true;
        } else {
            bonusLevel = false;
        }

        // Sprites depend on the stage within the world, so they are reloaded for every level.
        loadLevelSprites(Game.level);

        spawnDelay = 0;
        chaserSpawned = false;
        gateTarget = -1;
        playerIndex = 0;
        dialogActive = false;

        // 180 seconds plus 30 per world, e.g. world 2 gets 240 seconds from now.
        time = 3 * 60 * 1000 + System.currentTimeMillis() + world * 30 * 1000;

        // Clears every grid, so nothing from the previous level survives.
        for (int i = 0; i < 100; i++) {
            pathGen[i] = 0;
            mapMaskDepth[i] = 0;
            mapMaskWall[i] = 0;
            mapMask[i] = 0;
        }

        // The bonus board uses record 18 whatever the level; its blocks are not counted toward
        // remaining since remaining is not checked on bonus levels.
        int record = Game.level;
        remaining = 0;
        if (bonusLevel) {
            record = 18;
        }

        // Row i takes bytes record * 20 + i * 2 and + 1; in each, bit 16 down to bit 1 are five
        // columns, so byte 17 (bits 16 and 1) sets columns 0 and 4 of its half.
        for (int i = 0; i < 10; i++) {
            byte mask = (byte) 16;
            for (int j = 0; j < 5; j++) {
                // In the first byte a set bit in column 0 is a gate and any other set bit is a
                // stage-1 block counted in remaining.
                if ((levelData[record * 10 * 2 + i * 2] & mask) > 0) {
                    if (j == 0) {
                        pathGen[i * 10 + j] = 6;
                    } else {
                        remaining++;
                        pathGen[i * 10 + j] = 1;
                    }
                }
                mask /= 2;
            }
            mask = 16;
            for (int j = 0; j < 5; j++) {
                if ((levelData[record * 10 * 2 + i * 2 + 1] & mask) > 0) {
                    // In the second byte column 9 is a gate and columns 5 to 8 are blocks.
                    if (j == 4) {
                        pathGen[i * 10 + j + 5] = 6;
                    } else {
                        remaining++;
                        pathGen[i * 10 + j + 5] = 1;
                    }
                }
                mask /= 2;
            }
        }

        // random lava decorations on the free block edges
        for (int i = 0; i < 100; i++) {
            // r picks one of two variants, so 128 + r * 128 sets bit 128 or bit 256, and so on for
            // the other pairs.
            int r = Math.abs(rnd.nextInt()) % 2;
            // Blocks with no cell below may get a bottom edge decoration, half the time.
            if (pathGen[i] > 0 && pathGen[i] < 6 && (i + 10 >= pathGen.length || pathGen[i + 10] == 0)
                    && Math.abs(rnd.nextInt()) % 2 == 0) {
                mapMaskWall[i] |= 128 + r * 128;
            }
            // Blocks with an empty right neighbour may get a side decoration; other cells may get
            // the top one. drawCells shows decorations only on block cells and only the first set
            // bit in the order 32 to 1024.
            if (pathGen[i] > 0 && pathGen[i] < 6 && (i + 1 >= pathGen.length || pathGen[i + 1] == 0)) {
                if (Math.abs(rnd.nextInt()) % 2 == 0) {
                    mapMaskWall[i] |= 512 + r * 512;
                }
            } else if (Math.abs(rnd.nextInt()) % 2 == 0) {
                mapMaskWall[i] |= 32 + r * 32;
            }
        }

        // blocks nearest to the board corners and edge centres, packed as (y << 8) + x
        int n = findPos(9, 4);
        // findPos returns the block nearest to a board point packed as (row << 8) + column, e.g.
        // row 7 column 3 gives 1795, whose & 255 is 3 and >> 8 is 7. Indices 7 down to 0 hold
        // right middle, top right, top middle, top left, left middle, bottom left, bottom middle,
        // bottom right, the order the chaser visits them.
        tileX[7] = n & 255;
        tileY[7] = n >> 8;
        n = findPos(9, 0);
        tileX[6] = n & 255;
        tileY[6] = n >> 8;
        n = findPos(4, 0);
        tileX[5] = n & 255;
        tileY[5] = n >> 8;
        n = findPos(0, 0);
        tileX[4] = n & 255;
        tileY[4] = n >> 8;
        n = findPos(0, 4);
        tileX[3] = n & 255;
        tileY[3] = n >> 8;
        n = findPos(0, 9);
        tileX[2] = n & 255;
        tileY[2] = n >> 8;
        n = findPos(4, 9);
        tileX[1] = n & 255;
        tileY[1] = n >> 8;
        n = findPos(9, 9);
        tileX[0] = n & 255;
        tileY[0] = n >> 8;

        // The bonus starts with the player dropping onto the centre cell (4, 4), with two extra
        // gates at cells 43 and 56 set after the route points were taken.
        if (bonusLevel) {
            addActor(0, 4, 4);
            centerView();
            showMessage(5);
            // Set after the actor was placed, so the route points above ignore these two gates.
            pathGen[43] = 6;
            pathGen[56] = 6;
            bonusStep = 0;
        } else {
            // Drops the player onto row 1 in the first column from 1 whose cell is not empty; the
            // loop assumes such a column exists.
            int tmp = 1;
            while (pathGen[tmp + 10] == 0) {
                tmp++;
            }
            addActor(0, tmp, 1);
            centerView();

            showMessage(4);
        }

        pauseBriefly();
    }

    /**
     * Draws two staggered rows of fire frames along the screen bottom; each column uses frame
     * (column + tick) % 5, so the flames ripple sideways as tick grows.
     */
    private static void drawFireRow(Graphics g, int tick) {
        int n = 0;
        for (int x = 0; x < preferredWidth; x += fireSteamImages[0].getWidth()) {
            Gfx.drawImage(g, fireSteamImages[(n + tick) % 5], x - 8,
                    preferredHeight - fireSteamImages[0].getHeight(), 0);
            // The second row is shifted half a frame right and down, filling the gaps of the
            // first.
            Gfx.drawImage(g, fireSteamImages[(n + tick) % 5],
                    x - 8 + fireSteamImages[0].getWidth() / 2,
                    preferredHeight - fireSteamImages[0].getHeight() / 2, 0);
            n++;
        }
    }

    /**
     * Paints the menu backdrop: black fill, background image, fire row, and advances the fire
     * animation; it needs loadFireImages to have run and always returns 0.
     */
    public static int drawFrame(Graphics g, boolean paused) {

        Gfx.setColor(g, 0x000000);
        Gfx.fillRect(g, 0, 0, preferredWidth, preferredHeight);
        Gfx.drawImage(g, backImage, 0, 0, 3);

        // start fire animation
        drawFireRow(g, fireCount);

        // ----
        fireCount++;
        // Resets the clip to the full screen for whatever draws next.
        g.setClip(0, 0, preferredWidth, preferredHeight);

        return 0;
    }

    /**
     * Keeps the last 11 keys as a shift register and checks whether the newest keys end with a
     * stored code; a match marks the run as cheated.
     */
    private static void checkCheat(int key) {

        // Drops the oldest key and appends the new one at the end.
        for (int i = 0; i < cheatSequence.length - 1; i++) {
            cheatSequence[i] = cheatSequence[i + 1];
        }
        cheatSequence[cheatSequence.length - 1] = (byte) key;

        for (int j = 0; j < Game.cheatCodes.length; j++) {
            int c = 0;
            for (int i = 0; i < Game.cheatCodes[j].length; i++) {
                // Compares the code with the last code-length keys, e.g. a four-key code against
                // entries 7 to 10.
                if (Game.cheatCodes[j][i] != Game.cheatSequence[Game.cheatSequence.length - Game.cheatCodes[j].length + i]) {
                    break;
                }
                c++;
            }

            if (c == Game.cheatCodes[j].length) {
                switch (j) {
                    case 0:
                        // Clearing remaining ends the current level on the next update and grants
                        // a life.
                        remaining = 0;
                        lifes++;
                        break;
                    case 1:
                        remaining = 0;
                        lifes++;
                        // With level 17, the countdown that follows reaches startFinalPhase
                        // instead of the next level.
                        level = 17;
                        break;
                    default:
                        break;
                }
                cheatUsed = 1;
            }
        }
    }

    /**
     * Routes a key press: first to dismissing or scrolling an open dialog, then to skipping the
     * bonus run, leaving the final phase, or starting a player hop.
     */
    public static void handleKey(int key) {

        checkCheat(key);

        // Up and down scroll a long dialog; any other key, or any key once all lines are visible,
        // closes it and pushes the deadline by the time it was open.
        if (dialogActive
                && (messagePanel.visibleLines >= messagePanel.lineCount || (!Keys.isUp(key) && !Keys.isDown(key)))) {
            // "continue" on dialog?
            time += (System.currentTimeMillis() - pauseTime);
            // continue game!
            switch (gameState) {
                // After losing a life to an enemy (2) or a fall (3) every actor is removed and the
                // player drops in again at the first usable column of row 1.
                case 2:
                case 3:
                    amountCount = 0;
                    int tmp = 1;
                    while (pathGen[tmp + 10] == 0) {
                        tmp++;
                    }
                    addActor(0, tmp, 1);
                    playerIndex = 0;
                    dialogActive = false;
                    chaserSpawned = false;
                    gateTarget = -1;
                    return;
                // The level intro (4) just closes.
                case 4:
                    break;
                // Closing the bonus intro sets state 1, the bonus run, during which the next key
                // press restarts the level as a normal board below.
                case 5:
                    gameState = 1;
                    break;
                // Closing the level-complete message loads the next level.
                case 6:
                    initLevel(++level);
                    return;
                // Closing message 7 or game over (8) leaves the game with the score.
                case 7:
                case 8: // GAME OVER
                    exitLevel();
                    return;
                // Any other state keeps the dialog open.
                default:
                    return;
            }
            dialogActive = false;
            return;
        }

        // A key during the bonus run skips it: initLevel clears the bonus flag and builds the
        // normal board.
        if (gameState == 1) {
            initLevel(level);
            showMessage(4);
            return;
        }

        // special handling of the fire state
        if (gameState == 10) {
            // In the final phase only fire leaves; other keys do nothing.
            if (Keys.isFire(key)) {
                exitLevel();
            }
            return;
        }

        // A hop can only start from idle, and not during the end-of-level countdown.
        if (amountState[playerIndex] != 0 || gameState == 9) {
            return;
        }

        // Current cell of the player in board columns and rows.
        int x = amountX[playerIndex] / 8;
        int y = amountY[playerIndex] / 8;

        // key press
        if (Keys.isLeft(key) && x > 0) {
            // Each direction starts a five-step hop unless it would leave the board; hitCell
            // decides on landing whether the target cell holds the player.
            amountState[playerIndex] = 3;
            amountStateCount[playerIndex] = hopDrop.length;
            return;
        }
        if (Keys.isRight(key) && x < 9) {
            amountState[playerIndex] = 1;
            amountStateCount[playerIndex] = hopDrop.length;
            return;
        }
        if (Keys.isUp(key) && y > 0) {
            amountState[playerIndex] = 5;
            amountStateCount[playerIndex] = hopDrop.length;
            return;
        }
        if (Keys.isDown(key) && y < 9) {
            amountState[playerIndex] = 7;
            amountStateCount[playerIndex] = hopDrop.length;
        }
    }

    /**
     * Advances one tick: dialog scrolling, queued music, the clock, the end-of-level countdown,
     * collisions, each actor's state machine and enemy spawning, in that order.
     */
    public static void updateGame() {

        if (dialogActive) {
            // Bits 1 and 2 of keysHeld are up and down, the same bits handlePlayerInput reads.
            if ((Keys.keysHeld & 1) > 0) {
                messagePanel.scrollBy(-1);
            } else if ((Keys.keysHeld & 2) > 0) {
                messagePanel.scrollBy(1);
            }
        }

        // delayed song start
        if (soundMode == 1) {
            // Songs other than the immediate ones wait songDelay ticks, then play with 0 for the
            // menu song and 1 otherwise.
            if (pendingSong != immediateSong1 && pendingSong != immediateSong2) {
                if (songDelay > 0) {
                    songDelay--;
                    if (songDelay == 0) {
                        sound.stop();

                        if (pendingSong == menuSong) {
                            sound.play(pendingSong, 0);
                        } else {
                            sound.play(pendingSong, 1);
                        }

                        soundMode = 0;
                    }
                }
            } else {
                // An immediate song is started on the same tick.
                sound.stop();
                sound.play(pendingSong, 1);
                soundMode = 0;
            }
        }

        // tick counter
        cnt++;
        // The final phase only needs the tick count; drawScreen does its scrolling.
        if (gameState == 10) {
            return;
        }

        // Outside the countdown the HUD time comes from the deadline, e.g. 12345 ms left shows 12,
        // and never below 0.
        if (gameState != 9) {
            timeLeft = (int) (time - System.currentTimeMillis()) / 1000;
            timeLeft = Math.max(timeLeft, 0);
        } else if (!dialogActive) {
            if (cnt % 5 == 0) {
                // Burns one actor other than the player: the last slot, or the one before it if
                // that is the player.
                if (amountCount > 1) {
                    // add fire!
                    int actor = amountCount - 1;

                    if (amountCount - 1 == playerIndex) {
                        actor = amountCount - 2;
                    }

                    int n = (amountY[actor] / 8) * 10 + (amountX[actor] / 8);
                    mapMaskWall[n] |= 16;
                    mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                    removeActor(actor);
                    // The actor moved into the freed slot may be out of cell order.
                    sortActorsByY(actor);

                }

                // Flashes six random non-empty cells; an empty pick advances to the next non-empty
                // cell with wrap-around.
                for (int n = 0; n < 6; n++) {
                    int rn = Math.abs(rnd.nextInt()) % 100;
                    while (pathGen[rn] == 0) {
                        rn++;
                        rn %= 100;
                    }
                    mapMaskWall[rn] |= 4;
                    mapMaskDepth[rn] = (byte) (animationOffsetX[0].length - 1);
                }

            }
            // With no time left the level-complete message opens, or after level 17 the final
            // phase starts.
            if (timeLeft <= 0) {
                if (level < 17) {
                    showMessage(6);
                } else {
                    startFinalPhase();
                }
                return;
            }
            timeLeft -= 5;
            score += 50;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
        }

        if (dialogActive) {
            return;
        }
        // On a normal board, finishing every block starts the countdown.
        if (remaining == 0 && !bonusLevel) {

            gameState = 9;
            return;
        }

        // Centres the view before the actors move, so drawing follows the player's position from
        // the last tick.
        centerView();

        if (invincibleCount > 0) {
            invincibleCount--;
        }
        int enemyCount = 0;

        // Dying player (13): height sinks 1 per tick while the count runs down from 8, then a life
        // is lost and message 2 or game over opens.
        if (amountState[playerIndex] == 13) {
            if (amountStateCount[playerIndex] > 0) {
                if (amountHeight[playerIndex] > 0) {
                    amountHeight[playerIndex]--;
                }
                amountStateCount[playerIndex]--;
            } else {
                lifes--;
                if (lifes > 0) {
                    showMessage(2);
                } else {
                    showMessage(8);
                }
            }
        } else {
            // Each slot runs collision against the player and then its own state; types above 0
            // are counted as enemies for the spawn limit.
            for (int i = 0; i < amountCount; i++) {
                if (amountType[i] > 0) {
                    enemyCount++;
                    // collision :)
                    final int dx = amountX[i] - amountX[playerIndex];
                    final int dy = amountY[i] - amountY[playerIndex];
                    // No hit while the player is falling, dropping, dying or teleporting, while
                    // the enemy drops in, or during the countdown.
                    if (dx * dx + dy * dy < 16 && amountState[playerIndex] != 10 && amountState[playerIndex] != 11
                            && amountState[playerIndex] != 13 && amountState[playerIndex] != 9
                            && amountState[i] != 10 && gameState != 9) {
                        final int n = (amountY[playerIndex] / 8) * 10 + amountX[playerIndex] / 8;
                        // Types 8 and 9 are caught for 120 ticks of invincibility; any other enemy
                        // kills: fire on the player's cell, state 13 for 8 ticks and
                        // Effects.play(500).
                        if (amountType[i] != 8 && amountType[i] != 9) {
                            mapMaskWall[n] |= 16;
                            mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                            amountState[playerIndex] = 13;
                            amountStateCount[playerIndex] = animationOffsetX[0].length - 1;
                            sortActorsByY(playerIndex);
                            Effects.play(500);
                        } else {
                            // The last actor moves into slot i and is re-sorted; the loop goes on
                            // with it in slot i.
                            removeActor(i);
                            invincibleCount = 120;
                            sortActorsByY(i);
                            mapMaskWall[n] |= 4;
                            mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                        }
                    }
                }
                switch (amountState[i]) {

                    // Idle actors get nothing new while invincibility runs or during the
                    // countdown.
                    case 0:
                        if (invincibleCount > 0 || gameState == 9) {
                        } else if (bonusLevel) {

                            // The bonus run hops the player right, down, left, up in turn as
                            // bonusStep counts.
                            switch (bonusStep & 3) {
                                case 0:
                                    amountState[i] = 1;
                                    break;
                                case 1:
                                    amountState[i] = 7;
                                    break;
                                case 2:
                                    amountState[i] = 3;
                                    break;
                                case 3:
                                    amountState[i] = 5;
                                    break;
                            }
                            // Every bonus hop has the usual five steps.
                            amountStateCount[i] = hopDrop.length;

                            // Per world a step adds an extra right hop and skips a step, e.g.
                            // world 1 at step 10 hops right and jumps to 12; a later step (113 for
                            // world 1) ends the bonus by rebuilding the level as a normal board.
                            switch (world * 100 + bonusStep) {
                                case 6:
                                case 110:
                                case 206:
                                case 314:
                                case 410:
                                case 514:
                                    amountState[i] = 1;
                                    bonusStep++;
                                    amountStateCount[i] = hopDrop.length;
                                    break;
                                case 9:
                                case 113:
                                case 209:
                                case 317:
                                case 413:
                                case 517:
                                    initLevel(level);
                                    showMessage(4);
                                    break;
                            }
                            // Counts the move just started.
                            bonusStep++;

                        } else {
                            // Walkers go down when the block below is stage 1 to 5; the odd types
                            // 1, 3, 6, 8 otherwise prefer left and turn into their partner when
                            // they must go right.
                            switch (amountType[i]) {

                                case 1:
                                case 6:
                                case 3:
                                case 8: {
                                    // Rows 8 and 9 are the bottom of the board.
                                    final int n = (amountY[i] / 8) * 10 + (amountX[i] / 8);
                                    // bottom rows reached
                                    if (n >= 80) {
                                        // Type 3 at the bottom waits 30 ticks in state 12 to
                                        // become the chaser and mirrors the route left to right:
                                        // bottom corners swap, top corners swap, left and right
                                        // middles swap.
                                        if (amountType[i] == 3) {
                                            amountState[i] = 12;
                                            amountStateCount[i] = 30;

                                            // mirror the corner targets
                                            int tmpX = tileX[0];
                                            tileX[0] = tileX[2];
                                            tileX[2] = tmpX;

                                            tmpX = tileY[0];
                                            tileY[0] = tileY[2];
                                            tileY[2] = tmpX;

                                            tmpX = tileX[4];
                                            tileX[4] = tileX[6];
                                            tileX[6] = tmpX;

                                            tmpX = tileY[4];
                                            tileY[4] = tileY[6];
                                            tileY[6] = tmpX;

                                            tmpX = tileX[3];
                                            tileX[3] = tileX[7];
                                            tileX[7] = tmpX;

                                            tmpX = tileY[3];
                                            tileY[3] = tileY[7];
                                            tileY[7] = tmpX;
                                        } else {
                                            // Other walkers keep hopping down, which takes them
                                            // off the board and into a fall in hitCell.
                                            amountState[i] = 7;
                                            amountStateCount[i] = hopDrop.length;
                                        }
                                        break;
                                    }

                                    // follow the blocks: down, then sideways
                                    if (n + 10 < 100 && pathGen[n + 10] > 0
                                            && pathGen[n + 10] < 6) {
                                        // Down first, then left, then right; a move right also
                                        // switches to the right-leaning partner type.
                                        amountState[i] = 7;
                                        amountStateCount[i] = hopDrop.length;
                                    } else if (n > 0 && pathGen[n - 1] > 0 && pathGen[n - 1] < 6) {
                                        amountState[i] = 3;
                                        amountStateCount[i] = hopDrop.length;
                                    } else if (n < 100 && pathGen[n + 1] > 0 && pathGen[n + 1] < 6) {
                                        amountState[i] = 1;
                                        amountStateCount[i] = hopDrop.length;
                                        amountType[i]++;
                                    }
                                }
                                break;

                                // The even types 2, 4, 7, 9 are the right-leaning mirrors: down
                                // first, then right, then left, switching back to the odd type
                                // when they must go left.
                                case 2:
                                case 4:
                                case 7:
                                case 9: {
                                    final int n = (amountY[i] / 8) * 10 + (amountX[i] / 8);
                                    if (n >= 80) {
                                        // Type 4 turns into the chaser at the bottom without
                                        // mirroring the route.
                                        if (amountType[i] == 4) {
                                            amountState[i] = 12;
                                            amountStateCount[i] = 30;
                                        } else {
                                            amountState[i] = 7;
                                            amountStateCount[i] = hopDrop.length;
                                        }

                                        break;
                                    }

                                    // follow the blocks: down, then sideways
                                    if (n + 10 < 100 && pathGen[n + 10] > 0
                                            && pathGen[n + 10] < 6) {
                                        amountState[i] = 7;
                                        amountStateCount[i] = hopDrop.length;
                                    } else if (n < 100 && pathGen[n + 1] > 0 && pathGen[n + 1] < 6) {
                                        amountState[i] = 1;
                                        amountStateCount[i] = hopDrop.length;
                                    } else if (n > 0 && pathGen[n - 1] > 0 && pathGen[n - 1] < 6) {
                                        amountState[i] = 3;
                                        amountStateCount[i] = hopDrop.length;
                                        // Moving left turns the actor into its left-leaning
                                        // partner.
                                        amountType[i]--;
                                    }

                                }
                                break;

                                // the chasing enemy
                                case 5: {
                                    // The chaser stands on a gate: it hops down off it and clears
                                    // the flags, so a new chaser can be spawned.
                                    final int n = (amountY[i] / 8) * 10 + amountX[i] / 8;
                                    if (pathGen[n] == 6) {
                                        amountState[i] = 7;
                                        chaserSpawned = false;
                                        gateTarget = -1;
                                    } else {
                                        // findPath returns 1 right, 2 left, 3 up or 4 down toward
                                        // its current target: a route point, the gate the player
                                        // used, or the player.
                                        switch (findPath(amountX[i] / 8, amountY[i] / 8, amountX[playerIndex] / 8,
                                                amountY[playerIndex] / 8)) {
                                            case 1:
                                                amountState[i] = 1;
                                                break;
                                            case 2:
                                                amountState[i] = 3;
                                                break;
                                            case 3:
                                                amountState[i] = 5;
                                                break;
                                            case 4:
                                                amountState[i] = 7;
                                                break;
                                        }
                                    }
                                    amountStateCount[i] = hopDrop.length;
                                }
                                break;
                            }
                        }
                        break;

                    // Move to the right:
                    case 1:
                        // One hop step to the right: types 8 and 9 stay flat, others follow
                        // hopDrop; hitCell checks the landing at counts 2 and 1.
                        int tmp2 = amountStateCount[i];
                        int tmp3 = amountType[i];
                        if (tmp2 > 0) {
                            if (tmp3 != 8 && tmp3 != 9) {
                                amountHeight[i] -= hopDrop[tmp2 - 1];
                            }
                            amountX[i] += hopStep[tmp2 - 1];
                            hitCell(i, tmp2);
                            amountStateCount[i]--;
                        } else {
                            // if the player
                            if (i == playerIndex) {
                                // When the hop ends, the player chains the next hop from held
                                // keys; other actors go idle so their AI picks a move next tick.
                                handlePlayerInput();
                            } else {
                                amountState[i] = 0;
                            }
                        }
                        break;

                    case 3:
                        tmp2 = amountStateCount[i];
                        tmp3 = amountType[i];
                        if (tmp2 > 0) {
                            if (tmp3 != 8 && tmp3 != 9) {
                                amountHeight[i] -= hopDrop[tmp2 - 1];
                            }
                            amountX[i] -= hopStep[tmp2 - 1];
                            hitCell(i, tmp2);
                            amountStateCount[i]--;
                        } else {
                            if (i == playerIndex) {
                                handlePlayerInput();
                            } else {
                                amountState[i] = 0;
                            }
                        }
                        break;

                    case 5:
                        tmp2 = amountStateCount[i];
                        tmp3 = amountType[i];
                        if (tmp2 > 0) {
                            if (tmp3 != 8 && tmp3 != 9) {
                                amountHeight[i] -= hopDrop[tmp2 - 1];
                            }
                            amountY[i] -= hopStep[tmp2 - 1];
                            hitCell(i, tmp2);
                            amountStateCount[i]--;
                        } else {
                            if (i == playerIndex) {
                                handlePlayerInput();
                            } else {
                                amountState[i] = 0;
                            }
                        }
                        break;

                    case 7:
                        tmp2 = amountStateCount[i];
                        tmp3 = amountType[i];
                        if (tmp2 > 0) {
                            if (tmp3 != 8 && tmp3 != 9) {
                                amountHeight[i] -= hopDrop[tmp2 - 1];
                            }
                            amountY[i] += hopStep[tmp2 - 1];
                            hitCell(i, tmp2);
                            amountStateCount[i]--;
                        } else {
                            if (i == playerIndex) {
                                handlePlayerInput();
                            } else {
                                amountState[i] = 0;
                            }
                        }
                        break;

                    // teleport to the next gate
                    case 9:
                        // Teleport: counts 8 to 3 wait, 2 and 1 bounce, and at 0 the actor moves
                        // to the next gate.
                        final int mode = amountStateCount[i];
                        if (mode > 2) {
                            amountStateCount[i]--;
                        } else if (mode > 0) {
                            amountHeight[i] -= landingBounce[mode - 1];
                            amountStateCount[i]--;
                        } else {
                            int tmp = (amountY[i] / 8) * 10 + (amountX[i] / 8);
                            // Searches forward from the cell after the current one and wraps at
                            // the end, e.g. a gate at 40 with another at 49 lands on 49; with only
                            // one gate the search returns to the same cell.
                            tmp = (tmp + 1) % pathGen.length;
                            while (pathGen[tmp] != 6) {
                                tmp++;
                                if (tmp == pathGen.length) {
                                    tmp = 0;
                                }
                            }
                            amountY[i] = (tmp / 10) * 8;
                            amountX[i] = (tmp % 10) * 8;
                            amountState[i] = 0;
                            // The arrival gate is pressed and flashes.
                            mapMaskWall[tmp] |= 1;
                            mapMaskWall[tmp] |= 4;
                            mapMaskDepth[tmp] = (byte) (animationOffsetX[0].length - 1);
                        }
                        break;

                    case 10:
                        final int b;
                        // Dropping in: from height 14 and count 9, counts 9 to 3 lower by 2 (14 -
                        // 7 * 2 = 0), then counts 2 and 1 bounce and the landing presses the cell
                        // with particle bit 8.
                        if ((b = amountStateCount[i]) > 2) {
                            amountHeight[i] -= 2;
                            amountStateCount[i]--;
                        } else if (b > 0) {
                            amountHeight[i] -= landingBounce[b - 1];
                            amountStateCount[i]--;
                            if (b == 1) {
                                int n = (amountY[i] / 8) * 10 + (amountX[i] / 8);
                                mapMaskWall[n] |= 1;
                                mapMaskWall[n] |= 8;
                                mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                            }
                        } else {
                            amountState[i] = 0;
                        }
                        break;

                    case 11:
                        // Falling: height drops 2 per tick for the 7 ticks hitCell gave; at the
                        // end the player loses a life and the update stops, while an enemy is
                        // removed.
                        if (amountStateCount[i] == 0) {
                            if (i == playerIndex) {
                                lifes--;
                                Effects.play(500);
                                if (lifes > 0) {
                                    showMessage(3);
                                } else {
                                    showMessage(8);
                                }
                                return;
                            }
                            removeActor(i);
                            sortActorsByY(i);
                            // Stepping back lets the loop process the actor moved into slot i on
                            // this pass; in slot 0 it waits until the next tick.
                            if (i > 0) {
                                i--;
                            }
                        } else {
                            amountHeight[i] -= 2;
                            amountStateCount[i]--;
                        }
                        break;

                    // After the 30-tick wait the actor becomes the chaser with a flash and chases
                    // the route or player, with no gate target.
                    case 12:
                        amountStateCount[i]--;
                        if (amountStateCount[i] == 0) {
                            int n = (amountY[i] / 8) * 10 + (amountX[i] / 8);
                            mapMaskWall[n] |= 4;
                            mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                            amountType[i] = 5;
                            amountState[i] = 0;
                            gateTarget = -1;
                        }
                        break;

                }

                // Moving an actor can change its cell, and drawCells needs the slots in cell
                // order.
                sortActorsByY(i);

            }
        }

        // enemy spawning
        if (!bonusLevel && gameState != 9) {
            // Column of the player; new enemies never start there.
            final int hp = amountX[playerIndex] / 8;

            // invincible?
            if (invincibleCount == 0) {

                // Walkers spawn while fewer than 2 enemies are present, or fewer than 3 once a
                // chaser exists, one every 60 ticks.
                if ((enemyCount < 2 && !chaserSpawned) || (enemyCount < 3 && chaserSpawned)) {
                    if (spawnDelay < 60) {
                        spawnDelay++;
                        return;
                    }
                    spawnDelay = 0;

                    // enemies are not created in the column of the player
                    int tile = (Math.abs(rnd.nextInt()) % 8) + 1;
                    // Random column 1 to 8 whose row-1 cell is not empty, skipping the player's
                    // column and wrapping from 8 to 1.
                    while (pathGen[tile + 10] == 0 || tile == hp) {
                        tile++;
                        if (tile >= 9) {
                            tile = 1;
                        }
                    }

                    // The range shrinks with the stage: 25 for stage 0, 20 for stage 1, 15 for
                    // stage 2, so r < 5 picks a collectible 8 or 9 with chance 5/25 up to 5/15 and
                    // r == 5 picks a block-lowering 6 or 7.
                    int r = Math.abs(rnd.nextInt()) % (15 + 5 * (2 - (level % 3)));
                    // Columns 5 to 8 get the right-leaning even types and columns 1 to 4 the
                    // left-leaning odd types.
                    if (tile >= 5) {
                        if (r < 5) {
                            addActor(9, tile, 1);
                        } else if (r == 5) {
                            addActor(7, tile, 1);
                        } else {
                            addActor(2, tile, 1);
                        }
                    } else if (r < 5) {
                        addActor(8, tile, 1);
                    } else if (r == 5) {
                        addActor(6, tile, 1);
                    } else {
                        addActor(1, tile, 1);
                    }

                    // addActor appends to the end, so the new actor is sorted into cell order.
                    sortActorsByY(amountCount - 1);
                } else {
                    // With the walker limit reached and no chaser yet, a chaser precursor spawns
                    // at once.
                    if (!chaserSpawned) {
                        int tile = (Math.abs(rnd.nextInt()) % 8) + 1;
                        while (pathGen[tile + 10] == 0 || tile == hp) {
                            tile++;
                            if (tile >= 9) {
                                tile = 1;
                            }
                        }

                        if (tile >= 5) {
                            addActor(4, tile, 1);
                        } else {
                            addActor(3, tile, 1);
                        }

                        sortActorsByY(amountCount - 1);
                        chaserSpawned = true;
                    }

                    // The spawn timer restarts whenever the walker limit is reached.
                    spawnDelay = 0;
                }
            }
        }
    }

    /**
     * Draws the play screen: board, parallax layers and HUD when no dialog is open or a redraw is
     * forced, the dialog window on top, or the final phase's scrolling panel; always returns true.
     */
    public static boolean drawScreen(Graphics g, boolean clean) {

        // A clean request forces the full board redraw under a dialog.
        if (clean) {
            fade = true;
        }

        if (gameState != 10) {
            // Under an open dialog the board is drawn once per fade and then left, so only the
            // window is repainted.
            if (!dialogActive || (dialogActive && fade)) {

                int p = 0;

                // Resetting cnt under a dialog holds the stripe scroll at one place.
                if (dialogActive) {
                    cnt = 0;
                }

                // draw background stripes
                for (int y = boardY + viewPosY + 17 - 8; y < boardY + viewPosY + 17 + 153; y += backgroundHeight) {
                    // Stripe rows start 8 pixels above the board top; each row is shifted 30 more
                    // pixels and all scroll with cnt / 2 and the view, wrapped by the image width.
                    for (int x = (cnt / 2 + viewPosX + p) % backgroundWidth - backgroundWidth; x < preferredWidth; x += backgroundWidth) {
                        Gfx.drawImage(g, backgroundImage, x, y, 0);
                    }
                    p += 30;
                }
                // Top of the grass strip, just above the board.
                int y1 = boardY + viewPosY + 17 - grassHeight;

                // sky gradient
                Gfx.setColor(g, 0);
                int dx = 0, i = 0;

                // Bands of 8 pixels from the grass line up to the top, each with larger
                // setRgbColor arguments than the one below.
                for (int y = y1; y > -8; y -= 8) {
                    dx += 9;
                    i++;
                    Gfx.setRgbColor(g, dx, i, 0);
                    Gfx.fillRect(g, 0, y, preferredWidth, 8);
                }

                // Grass moves at a quarter of the view speed and the bottom strip at double,
                // giving depth.
                for (int x = viewPosX / 4 % grassWidth - grassWidth; x < preferredWidth; x += grassWidth) {
                    Gfx.drawImage(g, grassImage, x, y1, 0);
                }

                Gfx.setColor(g, 0);

                // Blocks, particles and actors come between the grass and the bottom strip.
                drawCells(g);

                int y2 = boardY + viewPosY + 17 + 153 - 8;
                for (int x = viewPosX * 2 % bottomWidth - bottomWidth; x < preferredWidth; x += bottomWidth) {
                    Gfx.drawImage(g, bottomImage, x, y2, 0);
                }

                Gfx.setColor(g, 0);
                // Blacks out everything below the bottom strip.
                Gfx.fillRect(g, 0, y2 + bottomHeight, preferredWidth, preferredHeight - y2);

                // HUD values sit at fixed offsets inside the centred logo: lives, time, remaining
                // blocks and score.
                int x = (preferredWidth - logoImage.getWidth()) / 2;

                Gfx.drawImage(g, logoImage, x, 0, 0);

                Gfx.setFontIndex(0);
                Gfx.drawText(g, lifes + "", 16 + x, 15, 0);

                // Time and remaining are hidden in the bonus intro (5) and the bonus run (1).
                if (gameState != 1 && gameState != 5) {
                    Gfx.drawText(g, timeLeft + "", 56 + x, 15, 0);
                    Gfx.drawText(g, remaining + "", 100 + x, 15, 0);
                }
                Gfx.drawText(g, score + "", 142 + x, 15, 0);
                Gfx.setFontIndex(fontIndex);
            }

            if (dialogActive) {
                drawBorder(
                        g,
                        msgX,
                        msgY,
                        msgWidth,
                        msgHeight,
                        (byte) 1);

                Gfx.setColor(g, 0xFFBA00);
                // The panel's last argument is true while the text is longer than the window.
                messagePanel.paint(g, true, (messagePanel.visibleLines < messagePanel.lineCount));
                Gfx.drawImage(g, baseImage, 0, preferredHeight - baseImage.getHeight(), 0);
                // The next frames repaint only the dialog over the board already drawn.
                fade = false;
            }
        } else { // final phase
            // Final phase: panel width 150 rounded down to whole tiles, e.g. tile 8 gives 144.
            int margin = 150;

            margin = margin / fontSize * fontSize;

            int x = (preferredWidth - margin) / 2;

            int height;
            // Free height below the head minus half a fire frame, in whole tiles; above 150 the
            // panel is centred in it and capped, e.g. 240 gives panelOffsetY 45 and height 144.
            if ((height = (preferredHeight - headImage.getHeight() - fireSteamImages[0].getHeight() / 2) / fontSize * fontSize) > 150) {
                panelOffsetY = (height - 150) / 2;
                height = 150 / fontSize * fontSize;
            }
            int y = headImage.getHeight() + panelOffsetY;

            Gfx.setColor(g, 0x443311);
            Gfx.fillRect(g, x - fontSize / 2 + fontSize, y - fontSize / 2 + fontSize, margin - fontSize, height - fontSize);

            // Shifting the text up by finalScrollY scrolls it smoothly between whole-line scrolls.
            messagePanel.offsetY = -finalScrollY;
            Gfx.setColor(g, 0xFFBA00);
            messagePanel.paint(g, true, false);

            // cover the area around the panel
            Gfx.setColor(g, 0);
            // Four black bands around the panel hide text that scrolled past its edges.
            Gfx.fillRect(g, 0, 0, preferredWidth, y + fontSize / 2);
            Gfx.fillRect(g, 0, y + height - fontSize / 2, preferredWidth, preferredHeight - y - height + fontSize / 2);
            Gfx.fillRect(g, 0, y, x + fontSize / 2, height);
            Gfx.fillRect(g, x + margin - fontSize / 2, y, preferredWidth - x - margin + fontSize / 2, height);

            drawBorder(g, x, y, margin, height, (byte) 0);

            // Head, hands and grids frame the panel; the hands are placed 2 and 3 tiles below the
            // head.
            Gfx.drawImage(g, headImage, 0, 3 + panelOffsetY, 1);
            Gfx.drawImage(g, rightHandImage, x - 6 - 2, headImage.getHeight() + 2 * fontSize + panelOffsetY, 0);
            Gfx.drawImage(g, leftHandImage, x + margin - 9 - 2, headImage.getHeight() + 3 * fontSize + panelOffsetY, 0);

            for (int i = 0; i < margin - 2 * fontSize; i += grid1Image.getWidth()) {
                Gfx.drawImage(g, grid1Image, x + fontSize + i, y + 3, 0);
                Gfx.drawImage(g, grid2Image, x + fontSize + i, height + y - 3 - grid2Image.getHeight(), 0);
            }
            drawFireRow(g, cnt);

            // 2 pixels per frame; past a line height the remainder is kept and the panel scrolls a
            // line, e.g. line height 10 after 6 frames gives offset 2 and one line.
            finalScrollY += 2;

            if (finalScrollY > messagePanel.lineHeight) {
                finalScrollY = finalScrollY % messagePanel.lineHeight;
                messagePanel.scrollBy(+1);
            }
            // Reaching the bottom restarts the text, so the final scroll repeats until fire is
            // pressed.
            if (messagePanel.isAtBottom()) {
                messagePanel.scrollToTop();
            }
        }
        return true;
    }

    /**
     * Repaint only matters with a dialog open, and then the board is redrawn under it.
     */
    public static void paint(Graphics g) {
        if (dialogActive) {
            drawScreen(g, true);
        }
    }

    /**
     * Draws one of eight help pages: a page change first shows a loading text for one call, then
     * builds the page text and title, then each call repaints only what changed plus the animated
     * arrows and illustration.
     */
    public static void drawHelpPage(Graphics gfx, boolean clean) {
        if (reloadPage == 1) {
            // Returning after the loading text lets it be shown before the page text is built on
            // the next call.
            if (loadingShown == 0) { // show a loading text first
                loadingShown = 1;
                Gfx.setColor(gfx, 0x880000);
                gfx.fillRect(0, 0, preferredWidth, preferredHeight);
                Gfx.setColor(gfx, 0xFFBA00);
                String screenInfo = TextResources.getText("loading");
                Gfx.drawText(gfx, screenInfo, (preferredWidth - Gfx.stringWidth(Gfx.getFont(gfx), screenInfo)) / 2, (preferredHeight - Gfx.getFontHeight(Gfx.getFont(gfx))) / 2, 128);
                return;
            } else {
                loadingShown = 0;
                // Header height is 1.5 font heights, with the title centred in it; computed only
                // on the first build.
                if (pageHeaderHeight == 0) {
                    pageHeaderHeight = Gfx.getFontHeight(Gfx.getFont(gfx));
                    pageHeaderHeight = pageHeaderHeight * 3 / 2;
                    titleY = (pageHeaderHeight - Gfx.getFontHeight(Gfx.getFont(gfx))) / 2;
                }

                // Pages 2 to 7 reserve 28 pixels above the text for an illustration.
                if (topPage > 1) {
                    lineOffset = 28;
                } else {
                    lineOffset = 0;
                }

                // lastScrollOffset -1 makes the first draw repaint the new text.
                reloadPage = 0;
                lastScrollOffset = -1;
                messagePanel.clear();
                // Page 0 starts with a title and credits block before its help text.
                if (topPage == 0) {
                    messagePanel.appendText("%bDevil on the Run%b\n\n(c) 2011\n\nExample Studio\n\nv1.2.4");
                }
                messagePanel.appendText(TextResources.getText("help" + topPage));

                pageTitle = TextResources.getText("title" + topPage);
                titleLeft = (preferredWidth - Gfx.stringWidth(Gfx.getFont(gfx), pageTitle)) / 2;
                titleRight = titleLeft + Gfx.stringWidth(Gfx.getFont(gfx), pageTitle);
                // Text area starts below the header and the illustration space.
                layoutPanel(messagePanel, pageHeaderHeight + lineOffset, preferredWidth, preferredHeight);
            }
        }

        Gfx.setColor(gfx, 0x880000);
        // Without a scroll change only a zero-height fill is drawn, so the old text stays on
        // screen.
        if (!clean && lastScrollOffset == messagePanel.scrollOffset) {
            // if the page flag is the same, nothing changed
            gfx.fillRect(0, 0, preferredWidth, 0);
        } else {
            // Remembers the offset drawn, so unchanged frames skip the repaint.
            lastScrollOffset = (byte) messagePanel.scrollOffset;
            gfx.fillRect(0, 0, preferredWidth, preferredHeight);
            Gfx.setColor(gfx, 0xFFBA00);
            messagePanel.paint(gfx, true, true);
        }

        Gfx.setColor(gfx, 0x880000);
        // Clears the title line before redrawing it and the moving arrows.
        gfx.fillRect(0, titleY, preferredWidth, Gfx.getFontHeight(Gfx.getFont(gfx)));
        Gfx.setColor(gfx, 0xFFBA00);

        Gfx.drawText(gfx, pageTitle, 0, titleY, 129);
        // Arrows appear only when there is a page in that direction, pages 0 to 7.
        if (topPage > 0) {
            Gfx.drawChar(gfx, '<', titleLeft - Gfx.charWidth(Engine.menuFont, '<') - 3 - offset, titleY, 128);
        }
        if (topPage < 7) {
            Gfx.drawChar(gfx, '>', titleRight + 3 + offset, titleY, 128);
        }

        // The arrows drift outward by offset and snap back after one character width.
        if (offset++ >= Gfx.charWidth(Engine.menuFont, '>')) {
            offset = 0;
        }

        // Page 7 shows the gate, page 4 the two layered chaser animations, and other pages
        // animation topPage - 1, e.g. page 2 the walker.
        if (lineOffset > 0) {
            if (topPage == 7) {
                Gfx.drawImage(gfx, teleportImage, preferredWidth / 2 - 19, titleY + lineOffset + 16 - 23 + 0, 0);
            } else if (topPage == 4) {
                drawEnemy(gfx, topPage - 2, 0, preferredWidth / 2, titleY + lineOffset + 16 + 10);
                drawEnemy(gfx, topPage - 1, 0, preferredWidth / 2, titleY + lineOffset + 16 + 10);
            } else {
                drawEnemy(gfx, topPage - 1, 1, preferredWidth / 2, titleY + lineOffset + 16);
            }
        }
    }

    /**
     * Up and down scroll two lines; left and right change page within 0 to 7 and force a rebuild;
     * any other key clears the panel and leaves help.
     */
    public static void handleHelpKey(int key) {
        if (Keys.isUp(key)) {
            messagePanel.scrollBy(-2);
        } else if (Keys.isDown(key)) {
            messagePanel.scrollBy(+2);
        } else {
            if (Keys.isLeft(key)) {
                if (topPage > 0) {
                    reloadPage = 1;
                    topPage--;
                }
            } else if (Keys.isRight(key)) {
                if (topPage < 7) {
                    reloadPage = 1;
                    topPage++;
                }
            } else {
                messagePanel.clear();
                pauseBriefly();
                Engine.quitGame();
                // Leaving marks the page for rebuilding, so the next visit starts with the loading
                // step.
                reloadPage = 1;
            }
        }
    }

    /**
     * Ends the run: frees the board images, reloads the menu backdrop, stops the music and reports
     * the score to Engine.
     */
    private static void exitLevel() {
        releaseImages((byte) 0);
        loadFireImages((byte) 0);
        sound.stop();

        // A cheated run reports 0 instead of its score.
        if (cheatUsed == 1) {
            Engine.showResult(true, 0);
        } else {
            Engine.showResult(true, score);
        }
    }

    /**
     * Reads the start stage and the highest stage in the order saveProgress writes them; an
     * exception leaves whatever was read.
     */
    public static final void loadProgress(DataInputStream is) {
        try {
            startStage = is.readInt();
            maxStage = is.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the two stage values; loadProgress reads them in the same order.
     */
    public static final void saveProgress(DataOutputStream os) {
        try {
            os.writeInt(startStage);
            os.writeInt(maxStage);
        } catch (Exception e) {
        }
    }

    /**
     * Draws one actor if its drawLayer matches the pass: a shadow at board level, then the
     * animation frame chosen from its state and hop progress.
     */
    private static final void drawActor(Graphics g, int idx, int offsetX, int offsetY, byte pass) {
        int x = toScreenX(amountX[idx], amountY[idx]) + offsetX;
        int y = toScreenY(amountY[idx], amountHeight[idx]) + offsetY;

        // drawCells calls with pass 1 while walking the cells and pass 0 after the board.
        if (drawLayer[idx] == pass) {
            // Teleporting actors are not drawn until they reappear at the next gate.
            if (amountState[idx] == 9) {
                return;
            }
            // shadow
            if (amountState[idx] != 11) {
                // The shadow stays on the board: adding height * 17 / 8 cancels the lift in
                // toScreenY. Falling actors get none.
                enemySprite[6][0].setFrame(0);
                enemySprite[6][0].setPosition(viewPosX + boardX + x - 7,
                        viewPosY + boardY + y + amountHeight[idx] * 17 / 8);
                enemySprite[6][0].draw(g);
            }

            int counter = 0;
            int c, state;
            // An idle actor keeps the facing of its last hop, which the player keeps in the count.
            if ((state = amountState[idx]) == 0) {
                c = amountStateCount[idx];
            } else {
                c = state;
            }

            switch (c) {

                // Walk to the right
                case 1:
                    // Frames for each direction start at 12 right, 18 left, 6 up and 0 down;
                    // during a hop the step is added, e.g. right with count 3 gives 12 + 5 - 3 =
                    // 14.
                    counter = hopStep.length * 2 + 2;
                    if (state != 0) {
                        counter += hopStep.length - amountStateCount[idx];
                    }
                    break;

                // Walk to the left
                case 3:
                    counter = hopStep.length * 3 + 3;
                    if (state != 0) {
                        counter += hopStep.length - amountStateCount[idx];
                    }
                    break;

                // Move upwards
                case 5:
                    counter = hopStep.length + 1;
                    if (state != 0) {
                        counter += hopStep.length - amountStateCount[idx];
                    }
                    break;

                case 7:
                    if (state != 0) {
                        counter = hopStep.length - amountStateCount[idx];
                    }
                    break;

                // While dropping in, the player uses frame 4, types 3 and 4 frame 2, other types
                // frame 0.
                case 10:
                    if (amountStateCount[idx] > 1) {
                        if (idx == playerIndex) {
                            counter = 4;
                        } else if (amountType[idx] == 4 || amountType[idx] == 3) {
                            counter = 2;
                        } else {
                            counter = 0;
                        }
                    }
                    break;

                case 12:
                    counter = 2;
                    break;
            }
            // Type to animation: player 0, walkers 1/2 use 1, 3/4 use 2, the chaser 5 draws 2 and
            // 3 layered, 6/7 use 4.
            if (amountType[idx] == 0) {
                drawEnemy(g, 0, counter, viewPosX + boardX + x, viewPosY + boardY + y);
            } else if (amountType[idx] == 4 || amountType[idx] == 3) {
                drawEnemy(g, 2, counter, viewPosX + boardX + x, viewPosY + boardY + y);
            } else if (amountType[idx] == 5) {
                drawEnemy(g, 2, counter, viewPosX + boardX + x, viewPosY + boardY + y);
                drawEnemy(g, 3, counter, viewPosX + boardX + x, viewPosY + boardY + y);
            } else if (amountType[idx] == 1 || amountType[idx] == 2) {
                drawEnemy(g, 1, counter, viewPosX + boardX + x, viewPosY + boardY + y);
            } else if (amountType[idx] == 8 || amountType[idx] == 9) {
                // Collectibles loop frames on the tick counter whatever their state.
                drawEnemy(g, 5, cnt % 4, viewPosX + boardX + x, viewPosY + boardY + y);
            } else if (amountType[idx] == 6 || amountType[idx] == 7) {
                drawEnemy(g, 4, counter, viewPosX + boardX + x, viewPosY + boardY + y);
            }
        }

    }

    /**
     * Isometric x: 26 pixels right per column and 17 left per row, 8 units per cell, e.g. (16, 24)
     * gives 52 - 51 + 17 = 18; drawCells steps by the same amounts.
     */
    private static int toScreenX(int x, int y) {
        return x * 26 / 8 - y * 17 / 8 + 19 - 2;
    }

    /**
     * Isometric y: 17 pixels per row, lifted 17/8 pixels per height unit, e.g. y 24 and height 14
     * give 51 - 29 + 8 = 30.
     */
    private static int toScreenY(int y, int height) {
        return y * 17 / 8 - height * 17 / 8 + 11 - 3;
    }

    /**
     * Moves the actor at the given index through the list, one swap at a time,
     * until the actors are ordered by their map cell again.
     */
    private static void sortActorsByY(int i) {
        // Sorting key is the cell index row * 10 + column; an index outside the used slots does
        // nothing.
        if (i >= amountCount) {
            return;
        }

        // Moves actor i left while its key is smaller than its neighbour's, otherwise right while
        // larger, e.g. keys 12, 40, 35 with i = 2 become 12, 35, 40. The rest of the list is
        // assumed already sorted.
        int i2 = i;
        int i3;
        if ((i2 = i) - 1 >= 0
                && amountY[i2] / 8 * 10 + amountX[i2] / 8 < amountY[i3 = i2 - 1] / 8 * 10 + amountX[i3]
                / 8) {
            int n = i2;
            int n2 = i2 - 1;
            while (n2 >= 0
                    && amountY[n] / 8 * 10 + amountX[n] / 8 < amountY[n2] / 8 * 10 + amountX[n2] / 8) {
                swapActors(n, n2);
                n--;
                n2--;
            }
        } else if ((i2 = i) + 1 < amountCount
                && amountY[i2] / 8 * 10 + amountX[i2] / 8 > amountY[i3 = i2 + 1] / 8 * 10 + amountX[i3]
                / 8) {
            // Same walk to the right for an actor whose cell grew.
            int n = i;
            int n2 = i + 1;
            while (n2 < amountCount
                    && amountY[n] / 8 * 10 + amountX[n] / 8 > amountY[n2] / 8 * 10 + amountX[n2] / 8) {
                swapActors(n, n2);
                n++;
                n2++;
            }
        }
    }

    /**
     * Swaps two slots across all seven parallel arrays.
     */
    private static void swapActors(int first, int second) {
        // keep track of the player
        if (first == playerIndex) {
            // playerIndex follows the player to its new slot.
            playerIndex = second;
        } else if (second == playerIndex) {
            playerIndex = first;
        }
        int itmp = amountType[first];
        amountType[first] = amountType[second];
        amountType[second] = itmp;

        itmp = amountX[first];
        amountX[first] = amountX[second];
        amountX[second] = itmp;

        itmp = amountY[first];
        amountY[first] = amountY[second];
        amountY[second] = itmp;

        itmp = amountHeight[first];
        amountHeight[first] = amountHeight[second];
        amountHeight[second] = itmp;

        itmp = amountState[first];
        amountState[first] = amountState[second];
        amountState[second] = itmp;

        itmp = amountStateCount[first];
        amountStateCount[first] = amountStateCount[second];
        amountStateCount[second] = itmp;

        final byte btmp = drawLayer[first];
        drawLayer[first] = drawLayer[second];
        drawLayer[second] = btmp;
    }

    /**
     * Appends an actor at a board cell; a full table of 10 ignores the call.
     */
    private static void addActor(int state, int x, int y) {
        if (amountCount < 10) {
            amountType[amountCount] = state;
            amountX[amountCount] = x * 8;
            amountY[amountCount] = y * 8;
            amountHeight[amountCount] = 0;
            amountState[amountCount] = 0;
            amountStateCount[amountCount] = 0;
            drawLayer[amountCount] = 0;
            // Every listed type starts dropping in from height 14 with count 9; any other type
            // starts idle on the board.
            if (state == 8 || state == 9 || state == 6 || state == 7
                    || state == 1 || state == 2 || state == 0 || state == 3 || state == 4) {
                amountState[amountCount] = 10;
                amountStateCount[amountCount] = 9;
                amountHeight[amountCount] = 14;
            }
            // A chaser precursor restarts the route at the last route point.
            if (state == 3 || state == 4) {
                tileCount = 8;
            }
            amountCount++;
        }
    }

    /**
     * Removes slot i by moving the last slot into it, so the order can break and callers re-sort
     * slot i.
     */
    private static void removeActor(int i) {
        amountCount--;
        // the last actor moves into the freed slot
        if (playerIndex == amountCount) {
            // If the player was the last slot it now lives in slot i.
            playerIndex = i;
        }

        amountType[i] = amountType[amountCount];
        amountX[i] = amountX[amountCount];
        amountY[i] = amountY[amountCount];
        amountHeight[i] = amountHeight[amountCount];
        amountState[i] = amountState[amountCount];
        amountStateCount[i] = amountStateCount[amountCount];
        drawLayer[i] = drawLayer[amountCount];
    }

    /**
     * Draws the board in two passes: blocks and decorations row by row from the back with matching
     * pass-1 actors, then the particles, then all pass-0 actors on top.
     */
    private static void drawCells(Graphics g) {
        int xIso = boardX + viewPosX;
        int yIso = boardY + viewPosY;
        int k = 0;
        int actor = 0;
        int actorX = (amountX[0] / 8);
        int actorY = (amountY[0] / 8);

        int x2 = 0;
        int y2 = 0;
        int oddTile = 0;
        // Row-major order draws back rows first so front blocks cover them.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                int pressOffset = 0;
                // The press bit lowers the block by one pixel for a single frame.
                if ((mapMaskWall[k] & 1) > 0) {
                    pressOffset = 1;
                    mapMaskWall[k] &= ~1;
                }
                // Alternating frames 0 and 4 give the checkerboard; stage offsets are added to the
                // frame below.
                if (oddTile == 0) {
                    oddTile = 1;
                    blockSprite.setFrame(0);
                } else {
                    oddTile = 0;
                    blockSprite.setFrame(4);
                }
                // Skips tiles of 39x23 fully outside the screen or above the logo area.
                if (xIso > -39 && xIso < preferredWidth && yIso > -23 + logoHeight && yIso < preferredHeight) {
                    // Blocks only; gates are drawn as the gate image.
                    if (pathGen[k] > 0 && pathGen[k] < 6) {

                        // The world's target stage uses frame + 3, other stages frame + stage - 1;
                        // in worlds 0 and 2 only stage 2 changes the frame.
                        switch (world) {

                            case 0:
                                if (pathGen[k] == 2) {
                                    blockSprite.setFrame(blockSprite.currentFrame + 3);
                                }
                                break;
                            case 1:
                                if (pathGen[k] == 3) {
                                    blockSprite.setFrame(blockSprite.currentFrame + 3);
                                } else {
                                    blockSprite.setFrame(blockSprite.currentFrame + pathGen[k] - 1);
                                }
                                break;
                            case 2:
                                if (pathGen[k] == 2) {
                                    blockSprite.setFrame(blockSprite.currentFrame + 3);
                                }
                                break;
                            case 3:
                                if (pathGen[k] == 4) {
                                    blockSprite.setFrame(blockSprite.currentFrame + 3);
                                } else {
                                    blockSprite.setFrame(blockSprite.currentFrame + pathGen[k] - 1);
                                }
                                break;
                            case 4:
                                if (pathGen[k] == 3) {
                                    blockSprite.setFrame(blockSprite.currentFrame + 3);
                                } else {
                                    blockSprite.setFrame(blockSprite.currentFrame + pathGen[k] - 1);
                                }
                                break;
                            case 5:
                                if (pathGen[k] == 4) {
                                    blockSprite.setFrame(blockSprite.currentFrame + 3);
                                } else {
                                    blockSprite.setFrame(blockSprite.currentFrame + pathGen[k] - 1);
                                }
                                break;
                        }
                        blockSprite.setPosition(xIso, yIso + pressOffset);
                        blockSprite.draw(g);
                        // Only the first set decoration bit is drawn.
                        if ((mapMaskWall[k] & 32) > 0) {
                            Gfx.drawImage(g, lavaImages[0], xIso + 5, yIso + 10 - 5 + pressOffset, 0);
                        } else if ((mapMaskWall[k] & 64) > 0) {
                            Gfx.drawImage(g, lavaImages[1], xIso + 5 + 6, yIso + 10 - 10 + pressOffset, 0);
                        } else if ((mapMaskWall[k] & 128) > 0) {
                            Gfx.drawImage(g, lavaImages[2], xIso + 5 + 2, yIso + 10 - 2 + pressOffset, 0);
                        } else if ((mapMaskWall[k] & 256) > 0) {
                            Gfx.drawImage(g, lavaImages[3], xIso + 5 + 3, yIso + 10 + pressOffset, 0);
                        } else if ((mapMaskWall[k] & 512) > 0) {
                            Gfx.drawImage(g, lavaImages[4], xIso + 20 - 12, yIso + 5 + 2 + pressOffset, 0);
                        } else if ((mapMaskWall[k] & 1024) > 0) {
                            Gfx.drawImage(g, lavaImages[5], xIso + 20 + 4, yIso + 5 - 5 + pressOffset, 0);
                        }

                    } else if (pathGen[k] == 6) // draw teleport
                    {
                        Gfx.drawImage(g, teleportImage, xIso, yIso + pressOffset, 0);
                    }
                }

                // Draws the pass-1 actors standing on this cell; the slots are in cell order, so
                // they come in sequence.
                while (actor < amountCount && x2 == actorX && y2 == actorY) {
                    drawActor(g, actor, 0, 0, (byte) 1);
                    actor++;
                    actorX = (amountX[actor] / 8);
                    actorY = (amountY[actor] / 8);
                }

                xIso += 26;
                k++;
                x2++;
            }

            // Next row starts 17 pixels down and, after undoing ten 26-pixel steps, 17 pixels
            // left.
            yIso += 17;
            xIso -= 26 * 10 + 17;

            // alternate the tile frames like a checkerboard
            if (oddTile == 1) {
                // Ten tiles per row leave the parity unchanged, so an extra flip makes rows
                // alternate.
                oddTile = 0;
            } else {
                oddTile = 1;
            }
            y2++;
            x2 = 0;
        }

        // particleOffset alternates per cell like the checkerboard and picks one of two frame sets
        // for the player's press particles.
        boolean particleOffset = false;
        xIso = boardX + viewPosX;
        yIso = boardY + viewPosY;
        k = 0;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // particle effects
                if ((mapMaskWall[k] & 30) > 0) {
                    // Mask 30 covers the four particle bits 2, 4, 8 and 16.
                    Gfx.setColor(g, 0xFF0000);

                    for (int m = 0; m < animationOffsetX.length; m++) {

                        // Bit 16 (fire) uses frames 9 to 11 and bit 4 (flash) frames 6 to 8, depth
                        // / 3 giving 2, 1, 0 as depth falls from 8.
                        if ((mapMaskWall[k] & 16) > 0) {
                            particleSprite.setFrame(mapMaskDepth[k] / 3 + 9);
                        } else if ((mapMaskWall[k] & 4) > 0) {
                            particleSprite.setFrame(mapMaskDepth[k] / 3 + 6);
                        } else {
                            // Bit 8 (enemy landing) uses fixed frame 0 or 3; bit 2 (player press)
                            // steps through frames 0 to 2 or 3 to 5.
                            if (!particleOffset) {
                                if ((mapMaskWall[k] & 8) > 0) {
                                    particleSprite.setFrame(0);
                                } else {
                                    particleSprite.setFrame(Math.max(mapMaskDepth[k] / 3, 0));
                                }
                            } else {
                                if ((mapMaskWall[k] & 8) > 0) {
                                    particleSprite.setFrame(3);
                                } else {
                                    particleSprite.setFrame(Math.max(mapMaskDepth[k] / 3, 0) + 3);
                                }
                            }
                        }

                        // Particle positions come from the cell's centre plus the offset for its
                        // current depth.
                        particleSprite.setPosition(19 + xIso + animationOffsetX[m][mapMaskDepth[k]],
                                11 + yIso + animationOffsetY[m][mapMaskDepth[k]]);
                        particleSprite.draw(g);
                    }

                    // Depth falls once per drawn frame; reaching -1 clears the particle bits in
                    // the same frame, so -1 is never used as an index.
                    mapMaskDepth[k]--;
                    if (mapMaskDepth[k] < 0) {
                        mapMaskWall[k] &= ~2;
                        mapMaskWall[k] &= ~4;
                        mapMaskWall[k] &= ~16;
                        mapMaskWall[k] &= ~8;
                    }
                }
                // Flips per cell for the checkerboard of particle frames.
                if (particleOffset == true) {
                    particleOffset = false;
                } else {
                    particleOffset = true;
                }
                xIso += 26;
                k++;
            }
            if (particleOffset == true) {
                particleOffset = false;
            } else {
                particleOffset = true;
            }
            yIso += 17;
            xIso -= 26 * 10 + 17;
        }
        // Actors on layer 0 are drawn over the whole board.
        for (int i = 0; i < amountCount; i++) {
            drawActor(g, i, 0, 0, (byte) 0);
        }
    }

    /**
     * Ends a player hop: a held direction starts the next hop at once, in the priority left,
     * right, up, down; without one the player goes idle.
     */
    private static void handlePlayerInput() {
        // During the countdown nothing is chosen, so the player stays in its hop state with count
        // 0 and this runs each tick.
        if (gameState != 9) {
            final int x = amountX[playerIndex] / 8;
            final int y = amountY[playerIndex] / 8;

            // keysHeld bit 4 is left, 8 right, 1 up, 2 down, checked against the board edges like
            // handleKey.
            if ((Keys.keysHeld & 4) > 0 && x > 0) {
                amountState[playerIndex] = 3;
                amountStateCount[playerIndex] = hopDrop.length;
                return;
            }
            if ((Keys.keysHeld & 8) > 0 && x < 9) {
                amountState[playerIndex] = 1;
                amountStateCount[playerIndex] = hopDrop.length;
                return;
            }
            if ((Keys.keysHeld & 1) > 0 && y > 0) {
                amountState[playerIndex] = 5;
                amountStateCount[playerIndex] = hopDrop.length;
                return;
            }
            if ((Keys.keysHeld & 2) > 0 && y < 9) {
                amountState[playerIndex] = 7;
                amountStateCount[playerIndex] = hopDrop.length;
                return;
            }
            // use state count to remember the last direction
            amountStateCount[playerIndex] = amountState[playerIndex];
            // The finished direction is kept in the count for drawActor's facing.
            amountState[playerIndex] = 0;
        }
    }

    /**
     * Checks an actor's landing: at count 2 it has moved a full cell and either falls off or
     * presses the block; at count 1 the player changes the block stage or enters a gate and a type
     * 6 or 7 lowers a stage.
     */
    private static void hitCell(int i, int stepsLeft) {
        int n = (amountY[i] / 8) * 10 + (amountX[i] / 8);

        if (stepsLeft == 2) {
            // An empty cell or a cell past the last row starts a fall of 7 ticks, drawn among the
            // blocks so cells in front cover it.
            if (n >= pathGen.length || pathGen[n] == 0) {
                // start falling
                amountState[i] = 11;
                amountStateCount[i] = 7;
                drawLayer[i] = 1;
                return;

            } else if (pathGen[n] > 0) {

                // The player's press uses particle bit 2 and an enemy's bit 8.
                if (i == playerIndex) {
                    mapMaskWall[n] |= 1;
                    mapMaskWall[n] |= 2;
                    mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                } else {
                    mapMaskWall[n] |= 1;
                    mapMaskWall[n] |= 8;
                    mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                }
            }
        } else if (stepsLeft == 1) {
            if (i == playerIndex) {
                // Target stage per world: 2, 3, 2, 4, 3, 4. Worlds 0, 1 and 3 stop at the target;
                // worlds 2, 4 and 5 send a target block back to 1 when hit again, adding it back
                // to remaining, e.g. world 2: 1 to 2 subtracts one, 2 to 1 adds one.
                final byte cell = pathGen[n];
                if (cell < 6) {
                    switch (world) {
                        case 0:
                            if (cell == 1) {
                                remaining--;
                            }
                            pathGen[n] = (byte) Math.min(2, cell + 1);
                            break;

                        case 1:
                            if (cell == 2) {
                                remaining--;
                            }
                            pathGen[n] = (byte) Math.min(3, cell + 1);
                            break;
                        case 2:
                            if (cell == 1) {
                                remaining--;
                            } else if (cell == 2) {
                                remaining++;
                            }
                            pathGen[n]++;
                            if (cell == 2) {
                                pathGen[n] = 1;
                            }
                            break;
                        case 3:
                            if (cell == 3) {
                                remaining--;
                            }
                            pathGen[n] = (byte) Math.min(4, cell + 1);
                            break;
                        case 4:
                            if (cell == 2) {
                                remaining--;
                            } else if (cell == 3) {
                                remaining++;
                            }
                            pathGen[n]++;
                            if (cell == 3) {
                                pathGen[n] = 1;
                            }
                            break;
                        case 5:
                            if (cell == 3) {
                                remaining--;
                            } else if (cell == 4) {
                                remaining++;
                            }
                            pathGen[n]++;
                            if (cell == 4) {
                                pathGen[n] = 1;
                            }
                            break;
                    }

                } else if (pathGen[n] == 6) {
                    // A teleport while a chaser exists tells it to head for this gate.
                    if (chaserSpawned) {
                        gateTarget = n;
                    }
                    // The teleport state runs its 8-count wait and bounce before moving to the
                    // next gate.
                    amountState[i] = 9;
                    amountStateCount[i] = animationOffsetX[0].length - 1;
                    mapMaskWall[n] |= 1;
                    mapMaskWall[n] |= 4;
                    mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
                    sortActorsByY(playerIndex);
                }
            } else if ((amountType[i] == 6 || amountType[i] == 7) && pathGen[n] > 1 && pathGen[n] < 6) {
                // A type 6 or 7 lowers a block above stage 1 by one; if it was at the target stage
                // remaining grows again.
                switch (world) {
                    case 0:
                        if (pathGen[n] == 2) {
                            remaining++;
                        }
                        break;

                    case 1:
                        if (pathGen[n] == 3) {
                            remaining++;
                        }
                        break;
                    case 2:
                        if (pathGen[n] == 2) {
                            remaining++;
                        }
                        break;
                    case 3:
                        if (pathGen[n] == 4) {
                            remaining++;
                        }
                        break;
                    case 4:
                        if (pathGen[n] == 3) {
                            remaining++;
                        }
                        break;
                    case 5:
                        if (pathGen[n] == 4) {
                            remaining++;
                        }
                        break;
                }

                pathGen[n]--;
                mapMaskWall[n] |= 4;
                mapMaskDepth[n] = (byte) (animationOffsetX[0].length - 1);
            }

            // A player landing that leaves the block at stage 1, e.g. a toggle back, shows flash
            // bit 4 instead of the press particles.
            if (i == playerIndex && pathGen[n] == 1) {
                mapMaskWall[n] |= 1;
                mapMaskWall[n] &= ~2;
                mapMaskWall[n] |= 4;
            }
        }
    }

    /**
     * Picks the first move of a short path from (x, y) to the target by depth-limited backtracking
     * over non-empty cells, or a random open direction when none is found. Returns 1 right, 2
     * left, 3 up, 4 down.
     */
    private static int findPath(int x, int y, int hx, int hy) {
        // mapMask records the move that entered each cell of the current path, so the search never
        // revisits a cell on it.
        for (int i = 0; i < 100; i++) {
            mapMask[i] = 0;
        }

        // i tracks the cell index of (x, y) as the search moves.
        int i = y * 10 + x;

        // head for the next corner target or the teleport
        if (tileCount > 0) {
            // With route points left the target is the next one, and standing on it moves on to
            // the one after; then the gate target, else the player passed in.
            hx = tileX[tileCount - 1];
            hy = tileY[tileCount - 1];
            if (x == tileX[tileCount - 1] && y == tileY[tileCount - 1]) {
                tileCount--;
            }
        } else if (gateTarget > -1) {
            hx = gateTarget % 10;
            hy = gateTarget / 10;
        }

        // START FINDING PATH
        mapMask[i] = 5;
        // lastStep counts 1 to 4 through the moves tried from the current cell; values past 4 mean
        // all were tried and the search steps back.
        byte lastStep = 0;
        int startHp = i;
        int j = 0;
        // Depth limit: paths of 10 moves or more are ignored, and each path found lowers the limit
        // to its length, so later paths must be shorter.
        int startDist = 10;

        // First move of the shortest path found so far; 0 while none.
        int bestStep = 0;
        byte status = 0;
        // status is the move being tried at the start cell; the search ends once all four have
        // been explored there.
        while (status < 5) {

            boolean first = true;
            boolean b = true;
            // re-seek new block until end was found/reached
            while ((x != hx || y != hy || first) && b == true) {
                // first forces one pass even when standing on the target, so the search backs out
                // of it and goes on.
                first = false;
                boolean doNotEnd = true;

                // entry seek point for new move possibility
                while (doNotEnd == true) {

                    lastStep++;

                    // Each move tried from the start cell is recorded as the first move of the
                    // path being built.
                    if (i == startHp) {
                        status = lastStep;
                    }

                    switch (lastStep) {
                        case 1:  // RIGHT
                            // A move is taken when the depth allows, it stays on the board, the
                            // cell is not on the path and the cell is not empty.
                            if (startDist > j && x < 9 && mapMask[i + 1] == 0 && pathGen[i + 1] > 0) {
                                mapMask[i + 1] = lastStep;
                                lastStep = 0;
                                i++;
                                doNotEnd = false;
                                j++;
                                x++;
                            }

                            break;
                        case 2: // LEFT
                            if (startDist > j && x > 0 && mapMask[i - 1] == 0 && pathGen[i - 1] > 0) {
                                mapMask[i - 1] = lastStep;
                                lastStep = 0;
                                i--;
                                doNotEnd = false;
                                j++;
                                x--;
                            }
                            break;
                        case 3: // UP
                            if (startDist > j && y > 0 && mapMask[i - 10] == 0 && pathGen[i - 10] > 0) {
                                mapMask[i - 10] = lastStep;
                                lastStep = 0;
                                i -= 10;
                                doNotEnd = false;
                                j++;
                                y--;
                            }
                            break;
                        case 4: // DOWN
                            if (startDist > j && y < 9 && mapMask[i + 10] == 0 && pathGen[i + 10] > 0) {
                                mapMask[i + 10] = lastStep;
                                lastStep = 0;
                                i += 10;
                                doNotEnd = false;
                                j++;
                                y++;
                            }
                            break;
                        default:

                            // Backtracking: reads the move that entered this cell and undoes it;
                            // the start cell keeps its mark of 5.
                            lastStep = mapMask[i];

                            if (i != startHp) {
                                mapMask[i] = 0;
                            }

                            // mark deadend
                            if (i == startHp && lastStep > 4) {
                                // Back at the start with every move tried ends the search.
                                doNotEnd = false;
                                b = false;
                            }
                            switch (lastStep) {
                                case 1:
                                    // LEFT
                                    i--;
                                    x--;
                                    break;
                                case 2:
                                    // RIGHT
                                    i++;
                                    x++;
                                    break;
                                case 3:
                                    // DOWN
                                    i += 10;
                                    y++;
                                    break;
                                case 4:
                                    // UP
                                    i -= 10;
                                    y--;
                                    break;
                            }
                            // step back
                            j--;
                    }
                }
            }
            // A shorter non-empty path replaces the best first move.
            if (startDist > j && j > 0) {
                bestStep = status;
                startDist = j;
            }
        }

        boolean fin = false;
        int hp;
        while (!fin) {
            // No path: random directions are tried until one leads to a non-empty cell inside the
            // array.
            if (!(bestStep < 1 || bestStep > 4)) {
                fin = true;
            } else {
                hp = y * 10 + x;

                bestStep = Math.abs(rnd.nextInt()) % 4 + 1;
                switch (bestStep) {
                    case 1: // prevent empty block selection
                        if (hp + 1 >= pathGen.length || pathGen[hp + 1] == 0) {
                            bestStep = 0;
                        }
                        break;

                    case 2:
                        if (hp < 1
                                || pathGen[hp - 1] == 0) {
                            bestStep = 0;
                        }
                        break;

                    case 3:
                        if (hp < 10
                                || pathGen[hp - 10] == 0) {
                            bestStep = 0;
                        }
                        break;

                    case 4:
                        if (hp + 10 >= pathGen.length
                                || pathGen[hp + 10] == 0) {
                            bestStep = 0;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        return bestStep;
    }

    /**
     * Draws a window frame from fontSize-square tiles of messageSprite: four corners, repeated
     * edges, and a two-tile notch centred on the top and bottom.
     */
    private static final void drawBorder(Graphics g, int ox, int oy, int ow, int oh, byte clearBackground) {

        // clear background
        if (clearBackground == 1) {
            // The fill is inset half a tile, e.g. tile 8 and box 10, 20, 96 x 64 fill from 14, 24
            // at 88 x 56.
            Gfx.setColor(g, 0x443311);
            Gfx.fillRect(g, ox - fontSize / 2 + fontSize, oy - fontSize / 2 + fontSize, ow
                    - fontSize, oh - fontSize);
        }

        // draw left upper corner (animation frame 0)
        messageSprite.setFrame(0);
        messageSprite.setPosition(ox, oy);
        messageSprite.draw(g);

        // draw right upper corner (animation frame 4)
        messageSprite.setFrame(4);
        messageSprite.setPosition(ox + ow - fontSize, oy);
        messageSprite.draw(g);

        // draw left bottom corner (animation frame 7)
        messageSprite.setFrame(7);
        messageSprite.setPosition(ox, oy + oh - fontSize);
        messageSprite.draw(g);

        // draw right bottom corner  (animation frame 11)
        messageSprite.setFrame(11);
        messageSprite.setPosition(ox + ow - fontSize, oy + oh - fontSize);
        messageSprite.draw(g);

        // draw lines (top and bottom)
        for (int xp = fontSize; xp < ow - fontSize; xp += fontSize) {
            // Edges repeat between the corners; a size that is not a tile multiple leaves the last
            // edge tile under the corner.
            messageSprite.setFrame(1);
            messageSprite.setPosition(xp + ox, oy);
            messageSprite.draw(g);
            messageSprite.setFrame(8);
            messageSprite.setPosition(xp + ox, oy + oh - fontSize);
            messageSprite.draw(g);
        }

        // draw columns (left and right)
        for (int yp = fontSize; yp < oh - fontSize; yp += fontSize) {
            messageSprite.setFrame(5);
            messageSprite.setPosition(ox, oy + yp);
            messageSprite.draw(g);

            messageSprite.setFrame(6);
            messageSprite.setPosition(ox + ow - fontSize, oy + yp);
            messageSprite.draw(g);
        }

        // render notch frame
        final int nx = ox, noy = ow / 2;
        // The notch pairs sit either side of the centre, ow / 2 from the left.
        messageSprite.setFrame(3);
        messageSprite.setPosition(nx + noy, oy);
        messageSprite.draw(g);

        messageSprite.setFrame(2);
        messageSprite.setPosition(nx + noy - fontSize, oy);
        messageSprite.draw(g);

        // draw notch bottom
        messageSprite.setFrame(10);
        // The bottom notch mirrors the top one.
        messageSprite.setPosition(nx + noy, oy + oh - fontSize);
        messageSprite.draw(g);

        messageSprite.setFrame(9);
        messageSprite.setPosition(nx + noy - fontSize, oy + oh - fontSize);
        messageSprite.draw(g);

    }

    /**
     * Opens a dialog with the text for id; the id also becomes gameState, which handleKey uses to
     * decide what closing it does.
     */
    private static final void showMessage(int id) {
        messagePanel.clear();
        switch (id) {
            case 2:
                messagePanel.appendText(TextResources.getText("msg1"));
                break;
            case 3:
                messagePanel.appendText(TextResources.getText("msg2"));
                break;
            case 4:
                // Level intro lists world and stage, e.g. level 7 shows world 3 and stage 2.
                messagePanel.appendText(TextResources.getText("msg5"));
                messagePanel.appendText(TextResources.getText("msg3") + " " + (world + 1));
                messagePanel.appendText(TextResources.getText("msg4") + " " + ((level % 3) + 1));
                break;
            case 5:
                // bonus level
                messagePanel.appendText(TextResources.getText("msg3") + " " + (world + 1));
                messagePanel.appendText(TextResources.getText("msg7"));
                break;
            case 6:
                messagePanel.appendText(TextResources.getText("msg6"));
                break;
            case 7: // unused
                messagePanel.appendText(TextResources.getText("msg6"));
                messagePanel.appendText(TextResources.getText("msg8"));
                break;
            case 8:
                // Game over replaces the music with the game-over song after 5 ticks.
                sound.stop();
                soundMode = 1;
                pendingSong = gameOverSong;
                songDelay = 5;
                messagePanel.appendText(TextResources.getText("msg8"));

                break;
        }

        // Text is laid out one tile inside the window that loadGameImages sized, so that must have
        // run.
        messagePanel.layout(msgX + fontSize, msgY + fontSize, msgWidth + msgX - fontSize * 3 / 2,
                msgHeight + msgY - fontSize, 0);
        gameState = id;
        dialogActive = true;
        fade = true;
        // handleKey adds the time since this moment to the deadline when the dialog closes.
        pauseTime = System.currentTimeMillis();
    }

    /**
     * Draws the menu rows centred in the lower half: a third of the rows that fit, at least 3 and
     * at most menuCount, e.g. height 320 with 20-pixel rows shows 5 starting at 160 + (160 - 100)
     * / 2 = 190; returns false.
     */
    public static boolean drawMenu(Graphics g) {

        int visibleItems = Math.max(preferredHeight / (Engine.menuRowImage.getHeight() + 1) / 3, 3);
        visibleItems = Math.min(visibleItems, Engine.menuCount);

        Engine.drawMenuItems(
                g,
                Engine.menuItems,
                0,
                Math.min(preferredHeight / 2, preferredHeight - visibleItems
                * (Engine.menuRowImage.getHeight() + 1))
                + (preferredHeight / 2
                - visibleItems * (Engine.menuRowImage.getHeight() + 1))
                / 2,
                preferredWidth,
                visibleItems * (Engine.menuRowImage.getHeight() + 1),
                1,
                0xFFBA00,
                0xEFEFAF,
                Engine.menuCount);

        return false;
    }

    public static int handleMenuKey(int key) {
        // The stage selector (53) uses fire and up to step forward and down to step back through 0
        // to maxStage, wrapping at both ends; other keys navigate.
        if (Engine.menuItems[Engine.selectedIndex] == 53) {
            if (Keys.isFire(key) || Keys.isUp(key)) {
                startStage++;
                if (startStage > maxStage) {
                    startStage = 0;
                }
                Engine.menuDirty = 1;
            } else if (Keys.isDown(key)) {
                startStage--;
                if (startStage < 0) {
                    startStage = maxStage;
                }
                Engine.menuDirty = 1;
            } else {
                Engine.handleNavigation(key, Engine.menuItems, (byte) 1);
            }
        } else if (!Keys.isDown(key) && !Keys.isUp(key)) {
            // On other items up and down are not forwarded here; every other key is.
            Engine.handleNavigation(key, Engine.menuItems, (byte) 1);
        }

        return -1;
    }

    /**
     * Maps menu ids to text; unknown ids give a placeholder.
     */
    public static String getMenuText(int id) {
        switch (id) {
            case -1:
                return "";
            case 51:
                return TextResources.getText("menu1");
            case 52:
                return TextResources.getText("menu2");
            case 53:
                // Stage label shows world-stage, e.g. startStage 4 gives 2-2.
                sb.setLength(0);
                sb.append("< ");
                sb.append(TextResources.getText("menu3"));
                sb.append(startStage / 3 + 1);
                sb.append("-");
                sb.append(startStage % 3 + 1);
                sb.append(" >");
                return sb.toString();
            case 54:
                return TextResources.getText("menu4");
        }
        return "MISSING";
    }

    /**
     * 51 opens the stage menu with the selector, start and back items, selecting the start item;
     * 54 returns to the main menu selecting its third item.
     */
    public static int nextMenuScreen(int id) {
        switch (id) {
            case 51:
                setMenuItems(new byte[]{53, 1, 54});
                Engine.selectedIndex = 1;
                return Engine.STAGE_MENU;

            case 52:
                return Engine.HELP;

            case 53:
                return Engine.STAGE_MENU;

            case 54:
                setMenuItems(new byte[]{4, 1, 51, 52, 2, 3, 5});
                Engine.selectedIndex = 2;
                return Engine.MAIN_MENU;

            default:
                return Engine.MAIN_MENU;
        }
    }

    /**
     * Counts the items shown, skipping negative ids, continue without saved progress and item 12
     * when there is only one text page; the array keeps every item.
     */
    private static void setMenuItems(byte[] data) {
        Engine.menuItems = data;
        Engine.menuCount = 0;
        for (int i = 0; i < Engine.menuItems.length; i++) {
            if (Engine.menuItems[i] < 0) {
                continue;
            }
            if (Engine.menuItems[i] == Engine.CONTINUE && Engine.hasProgress == 0) {
                continue;
            }
            if (Engine.menuItems[i] == 12 && TextResources.getPageCount() <= 1) {
                continue;
            }
            Engine.menuCount++;
        }
    }

    /**
     * Loads the enemy animation frames.
     */
    private static void loadEnemyAnimations() {
        // Format: a type count, then per type a frame count, an entry count and frames * entries *
        // 4 signed bytes, so offsets may be negative.
        byte[] data = Gfx.loadBytes("/anim.dat");

        int pos = 0;
        enemySpriteLibrary = new int[data[pos++]][][];
        for (int type = 0; type < enemySpriteLibrary.length; type++) {
            int frameCount, entryCount;
            frameCount = data[pos++];
            entryCount = data[pos++];
            enemySpriteLibrary[type] = new int[frameCount][];
            for (int frame = 0; frame < frameCount; frame++) {
                enemySpriteLibrary[type][frame] = new int[entryCount * 4];
                for (int entry = 0; entry < entryCount * 4; entry++) {
                    enemySpriteLibrary[type][frame][entry] = data[pos++];
                }
            }
        }
    }

    /**
     * Sets the view so the player's screen point lands at the centre; each branch yields
     * preferredWidth / 2 - toScreenX - boardX horizontally, e.g. 120 - 18 - 67 = 35.
     */
    private static final void centerView() {

        // centre the view on the player's isometric position
        if (preferredWidth / 2 - toScreenX(amountX[playerIndex], amountY[playerIndex]) - boardX > 0) {
            viewPosX = preferredWidth / 2 - 0 - toScreenX(amountX[playerIndex], amountY[playerIndex]) - boardX;
        } else if (preferredWidth / 2 - toScreenX(amountX[playerIndex], amountY[playerIndex]) - boardX < 0) {
            viewPosX = -((toScreenX(amountX[playerIndex], amountY[playerIndex]) - 0) - preferredWidth / 2 + boardX);
        } else {
            viewPosX = 0;
        }

        // Vertically only the row counts, not the height, so hops do not shake the view.
        if (preferredHeight / 2 - (amountY[playerIndex] * 17 / 8) - boardY > 0) {
            viewPosY = preferredHeight / 2 - 0 - (amountY[playerIndex] * 17 / 8) - boardY;
        } else if (preferredHeight / 2 - (amountY[playerIndex] * 17 / 8) - boardY < 0) {
            viewPosY = -((amountY[playerIndex] * 17 / 8) - 0 - preferredHeight / 2 + boardY);
        } else {
            viewPosY = 0;
        }

    }

    /**
     * Chooses the text margins from the screen size: no margin at 100 pixels or less, 8 pixels
     * otherwise, with last argument 8, 0 or 16 by size band.
     */
    private static void layoutPanel(TextPaginator panel, int top, int width, int height) {
        if (height > 100 && width > 100) {
            if (height > 120 && width > 120) {
                if (height > 230 && width > 230) {
                    panel.layout(8, 8 + top, width - 8, height -
                            8, 16);
                } else {
                    panel.layout(8, 8 + top, width - 8, height -
                            8, 0);
                }
            } else {
                panel.layout(8, 8 + top, width - 8, height -
                        8, 8);
            }
        } else {
            panel.layout(0, 0 + top, width - 8, height -
                    1, 8);
        }
    }

    /**
     * Loads the five fire frames; type 0 also loads the menu background, type 1 (final phase) does
     * not.
     */
    private static void loadFireImages(byte type) {
        fireSteamImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            fireSteamImages[i] = Gfx.loadImage("/fire" + i);
        }

        if (type == 0) {
            backImage = Gfx.loadImage("/back");
        }
        System.gc();
    }

    /**
     * Drops the menu backdrop so the board images have room.
     */
    private static void releaseFireImages() {
        fireSteamImages = null;
        backImage = null;
        System.gc();
    }

    /**
     * Loads the board images and sizes the message window from them; showMessage depends on these
     * values.
     */
    private static void loadGameImages() {
        logoImage = Gfx.loadImage("/belka");
        // Logo height minus 4 is the top limit for block culling.
        logoHeight = logoImage.getHeight() - 4;
        baseImage = Gfx.loadImage("/base");
        grassImage = Gfx.loadImage("/grass");
        bottomImage = Gfx.loadImage("/down");

        // ----- primitive resources
        grassHeight = grassImage.getHeight();
        grassWidth = grassImage.getWidth();

        bottomHeight = bottomImage.getHeight();
        bottomWidth = bottomImage.getWidth();

        backgroundImage = Gfx.loadImage("/background");
        backgroundWidth = backgroundImage.getWidth();
        backgroundHeight = backgroundImage.getHeight();

        messageImage = Gfx.loadImage("/msg");

        // The message tile is square with the height of the msg image.
        fontSize = messageImage.getHeight();
        messageSprite = new FrameSprite(messageImage, fontSize, fontSize);

        // ----- gameplay resources
        lavaImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            sb.setLength(0);
            sb.append("/lava");
            sb.append(i);
            lavaImages[i] = Gfx.loadImage(sb.toString());
        }
        // ----- primitive values (proportional direct layout)
        msgHeight = Math.min(((preferredHeight - 8 - baseImage.getHeight() + baseImage.getHeight() / 8) / fontSize - 2)
                * fontSize + 2 * fontSize, (100 / fontSize - 2) * fontSize + 2 * fontSize);

        // Window height fits above the base image in whole tiles, capped near 100 pixels; e.g.
        // tile 8, height 320, base 40 gives min(272, 96) = 96 and msgY = 320 - 96 - 40 + 5 = 189.
        msgY = preferredHeight - msgHeight - baseImage.getHeight() + baseImage.getHeight() / 8;

        // Width is an even number of tiles so the notch is centred, e.g. width 240 and tile 8 give
        // 12 * 16 + 32 = 224 and msgX 8.
        msgWidth = (((preferredWidth - 8) / 2 / fontSize - 2) * fontSize * 2 + 4 * fontSize);

        msgX = (preferredWidth - msgWidth) / 2;

        System.gc();
    }

    /**
     * Drops the board images; mode 0 also drops the dialog frame, the fire frames and the
     * final-phase images, mode 1 keeps the dialog frame for the final panel.
     */
    private static void releaseImages(byte mode) {
        blocksImage = null;
        logoImage = null;
        baseImage = null;
        grassImage = null;
        bottomImage = null;

        if (mode == 0) {
            messageImage = null;
            messageSprite = null;
            fireSteamImages = null;

            headImage = null;
            leftHandImage = null;
            rightHandImage = null;
            grid1Image = null;
            grid2Image = null;
        }

        backgroundImage = null;
        lavaImages = null;

        blocksImage = null;
        blockSprite = null;
        particleImage = null;

        particleSprite = null;

        System.gc();
    }

    /**
     * Switches to the closing scroll: music, state 10, images, and a padded text that scrolls in
     * from below and out at the top.
     */
    private static final void startFinalPhase() {
        sound.stop();

        // The game-over song is queued for 5 ticks later.
        soundMode = 1;
        pendingSong = gameOverSong;
        songDelay = 5;

        gameState = 10;

        // unload unused resources
        releaseImages((byte) 1);

        // use FIRE resources as base
        loadFireImages((byte) 1);

        // Head, hands and grids frame the final panel in drawScreen.
        headImage = Gfx.loadImage("/glowa");
        leftHandImage = Gfx.loadImage("/left_hand");
        rightHandImage = Gfx.loadImage("/right_hand");

        grid1Image = Gfx.loadImage("/grid1");
        grid2Image = Gfx.loadImage("/grid2");

        // Same panel geometry as the final branch of drawScreen, so the text lines up with the
        // drawn frame.
        panelOffsetY = 0;
        int margin = 150;
        margin = margin / fontSize * fontSize;
        int x = (preferredWidth - margin) / 2;
        int height;
        if ((height = (preferredHeight - headImage.getHeight() - fireSteamImages[0].getHeight() / 2) / fontSize * fontSize) > 150) {
            panelOffsetY = (height - 150) / 2;
            height = 150 / fontSize * fontSize;
        }
        int y = headImage.getHeight() + panelOffsetY;

        // Lays out one text to learn how many lines the panel shows, then rebuilds it.
        messagePanel.clear();
        messagePanel.appendText(TextResources.getText("msg1"));
        messagePanel.layout(x + fontSize, y, margin + x - fontSize, height + y, 0);
        paddingLines = messagePanel.visibleLines;
        messagePanel.clear();
        // Blank lines before the text start it just below the panel; three more than a panel after
        // let it scroll fully out before restarting.
        for (int i = 0; i < paddingLines; i++) {
            messagePanel.appendText(" ");
        }
        messagePanel.appendText(TextResources.getText("final"));
        for (int i = 0; i < paddingLines + 3; i++) {
            messagePanel.appendText(" ");
        }
        messagePanel.layout(x + fontSize, y + fontSize, margin + x - fontSize, height + y + fontSize, 0);
        finalScrollY = 0;
    }

    /**
     * Loads the block and particle sheets for the stage within the world, recoloured for stages 1
     * and 2.
     */
    private static final void loadLevelSprites(int lvl) {
        switch (lvl % 3) {
            case 0:
                blocksImage = Gfx.loadPalettedImage("/blocks.png", null);
                particleImage = Gfx.loadPalettedImage("/particles.png", null);
                break;

            case 1:
                blocksImage = Gfx.loadPalettedImage("/blocks.png", LEVEL_PALETTE_1);
                particleImage = Gfx.loadPalettedImage("/particles.png", ORIGINAL_PALETTE_1);
                break;

            case 2:
                blocksImage = Gfx.loadPalettedImage("/blocks.png", LEVEL_PALETTE_2);
                particleImage = Gfx.loadPalettedImage("/particles.png", ORIGINAL_PALETTE_2);
                break;
        }

        // Block tiles are 39x23, the size drawCells culls against.
        blockSprite = new FrameSprite(blocksImage, 39, 23);

        // Particles are 10x10 frames anchored at their centre.
        particleSprite = new FrameSprite(particleImage, 10, 10);
        particleSprite.setAnchor(5, 5);
    }

    /**
     * Loads one image per animation part, named enemy plus type and part number; frame width comes
     * from enemySpriteWidth in order and frame height is the whole image.
     */
    private static void loadEnemySprites() {
        int lookup = 0;

        enemySprite = new FrameSprite[enemySpriteCount.length][];

        for (int type = 0; type < enemySpriteCount.length; type++) {
            enemySprite[type] = new FrameSprite[enemySpriteCount[type]];
            for (int part = 0; part < enemySprite[type].length; part++) {
                sb.setLength(0);
                sb.append("enemy");
                sb.append(type);
                sb.append(part);

                Image im = Gfx.loadImage(sb.toString());
                // lookup steps through the widths once per loaded part.
                enemySprite[type][part] = new FrameSprite(im, enemySpriteWidth[lookup++],
                        im.getHeight());
            }
        }
    }

    /**
     * Draws an animation frame as its parts: each entry gives part index, frame and offsets from
     * the bottom-middle anchor.
     */
    private static void drawEnemy(Graphics g, int animationType, int counter, int x, int y) {
        final FrameSprite[] library = enemySprite[animationType];
        final int[] sequence = enemySpriteLibrary[animationType][counter];
        int n = 0;
        for (int i = 0; i < enemySpriteCount[animationType]; i++) {
            int id = sequence[n++];
            library[id].setFrame(sequence[n++]);
            // DX / 2 and DY move the anchor to bottom middle, e.g. animation 0 draws at x - 6 and
            // y - 18 plus the entry offsets.
            library[id].setPosition(x + sequence[n++] - enemySpriteDX[animationType] / 2, y
                    + sequence[n++] - enemySpriteDY[animationType]);
            library[id].draw(g);
        }
    }

    /**
     * Finds the block (stage 1 to 5) nearest to column cx, row cy by squared distance and returns
     * (row << 8) + column.
     */
    private static int findPos(int cx, int cy) {
        int x = 0;
        int y = 0;
        // Larger than any board distance (at most 81 + 81), so the first block always wins at
        // first; with no block the result is 0, column 0 row 0.
        int max = 3200;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                // Column-major scan; on a tie the first block found, with the smallest column, is
                // kept.
                if (pathGen[j * 10 + i] > 0 && pathGen[j * 10 + i] < 6) {
                    int tmp;
                    if (max > (tmp = ((cx - i) * (cx - i) + (cy - j) * (cy - j)))) {
                        x = i;
                        y = j;
                        max = tmp;
                    }
                }
            }
        }

        // e.g. row 7 column 3 gives 7 * 256 + 3 = 1795.
        return (y << 8) + x;
    }
}
