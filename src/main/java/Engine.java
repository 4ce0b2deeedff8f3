/*
 * Drives the screens around the game as a static state machine: `screen` picks which key handler
 * and which painter runs, and `showScreen` sets `clean` so the next paint redraws everything.
 * `start` must run first. It loads the texts, the sound, the menu row image, the stored progress
 * and the high score table while it advances the loading bar, then asks Game for the first menu.
 * Menu keys go to Game first and then to `handleNavigation`, which walks `menuItems` and skips the
 * ids `isVisible` rejects. `activate` turns the chosen id into a new game, a resume, the table, a
 * sound toggle or an exit. `showResult` and `quitGame` end play, and progress and scores are kept
 * through Gfx records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The screens around the game: loading, the menus, the help pages, play and the result with the
 * high scores. GameCanvas hands it the keys, the ticks and the paints.
 */
public final class Engine {

    // screens; 1, 2 and 51 are the ids that Game.nextMenuScreen returns
    public static final int LOADING = 0;
    public static final int MAIN_MENU = 1;
    public static final int HELP = 2;
    public static final int PLAY = 3;
    public static final int RESULT = 4;
    public static final int STAGE_MENU = 51;

    // the Engine's own menu ids; the game's are 51 to 54
    public static final int NEW_GAME = 1;
    public static final int HIGH_SCORES = 2;
    public static final int SOUND = 3;
    public static final int CONTINUE = 4;
    public static final int EXIT = 5;

    /**
     * The record name for Game's progress bytes: `saveProgress` writes it and `start` reads it
     * back.
     */
    private static final String PROGRESS_RECORD = "progress";

    public static HighScoreTable highScores;
    public static AudioPlayer sound;
    public static TextResources textResources;
    public static TextPaginator messagePanel;
    public static Image menuRowImage;
    public static Font menuFont;
    /**
     * Holds the ids of the current menu, one per byte; `isVisible` hides negative ids, and
     * `selectedIndex` indexes this array directly.
     */
    public static byte[] menuItems = new byte[0];
    public static int menuCount;
    // raw index into menuItems
    public static int selectedIndex;
    /**
     * `keyPressed` clears this before calling `Game.handleMenuKey`, so a nonzero value afterwards
     * means the game took the key and up/down navigation is skipped.
     */
    public static int menuDirty;
    /**
     * Nonzero while a game left by `quitGame` can be continued: it makes CONTINUE visible and is
     * passed to `drawFrame`. `showResult` clears it on game over.
     */
    public static int hasProgress;

    public static int screen = LOADING;
    // set when the canvas is shown again
    public static boolean shown;

    private static Canvas canvas;
    private static MIDlet midlet;
    private static int loadProgress;
    // first visible menu item, counted over the visible items
    private static int menuTop;
    // the score on the result screen (-1: the table alone) and its place in the table
    private static int resultScore = -1;
    private static int resultPlace = -1;
    // the next paint draws the whole screen
    private static boolean clean;

    public static void start(Canvas gameCanvas, MIDlet owner) {
        canvas = gameCanvas;
        midlet = owner;
        screen = LOADING;
        // Set before the first `setLoadProgress`, because every paint passes `menuFont` to
        // `Gfx.setFont`.
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Needs `canvas` already assigned, since `setLoadProgress` repaints it at once.
        setLoadProgress(0);

        textResources = new TextResources();
        messagePanel = new TextPaginator();
        sound = new AudioPlayer(2);
        menuRowImage = Gfx.loadImage("/menu");
        setLoadProgress(20);

        // When no progress record is stored, `Game.loadProgress` is not called.
        byte[] progress = Gfx.loadRecord(PROGRESS_RECORD);
        if (progress != null) {
            Game.loadProgress(new DataInputStream(new ByteArrayInputStream(progress)));
        }
        highScores = new HighScoreTable();
        // `load` returns false both when no table is stored and when reading it fails; either way
        // Game fills the table instead.
        if (!highScores.load()) {
            Game.initHighScores();
        }
        setLoadProgress(40);

        // The screen size is handed over before `startGame`.
        Game.setScreenSize(canvas.getWidth(), canvas.getHeight());
        Game.startGame();
        // Id 54 is passed to `Game.nextMenuScreen` to choose the menu shown; `quitGame` and any
        // key on the result screen make the same call.
        showScreen(Game.nextMenuScreen(54));
    }

    /**
     * `repaint` followed by `serviceRepaints` paints the bar now. `start` runs on the game thread
     * before the tick loop, so the bar moves between loading steps.
     */
    public static void setLoadProgress(int percent) {
        loadProgress = percent;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * The next paint sees `clean` and draws the whole new screen rather than only the changes.
     */
    private static void showScreen(int id) {
        screen = id;
        clean = true;
    }

    /**
     * Only PLAY advances with time; the menus, help and result screens change only on keys.
     */
    public static void tick() {
        if (screen == PLAY) {
            Game.updateGame();
        }
    }

    public static void keyPressed(int key) {
        switch (screen) {
            case MAIN_MENU:
            case STAGE_MENU:
                menuDirty = 0;
                Game.handleMenuKey(key);
                // up and down move the selection unless the game used them
                if (menuDirty == 0 && (Keys.isUp(key) || Keys.isDown(key))) {
                    handleNavigation(key, menuItems, (byte) 1);
                }
                break;
            case HELP:
                Game.handleHelpKey(key);
                break;
            case PLAY:
                // the soft keys leave the game for the menu
                if (key == -6 || key == -7) {
                    quitGame();
                } else {
                    Game.handleKey(key);
                }
                break;
            case RESULT:
                // Any key leaves the result screen for the menu.
                showScreen(Game.nextMenuScreen(54));
                break;
        }
    }

    /**
     * Example: with `hasProgress` 0, CONTINUE (4) is hidden; id 12 shows only when `TextResources`
     * reports more than one page; any negative id is hidden.
     */
    private static boolean isVisible(int id) {
        return id >= 0 && (id != CONTINUE || hasProgress != 0) && (id != 12 || TextResources.getPageCount() > 1);
    }

    /**
     * Left and up move to the previous visible item, right and down to the next; fire activates
     * the selected one.
     */
    public static void handleNavigation(int key, byte[] items, byte step) {
        if (Keys.isFire(key)) {
            // `selectedIndex` is a raw index into `items`, so it can point at the item directly.
            activate(items[selectedIndex]);
            return;
        }
        int dir;
        if (Keys.isLeft(key) || Keys.isUp(key)) {
            // `keyPressed` passes a step of 1, so `dir` is -1 or +1 there.
            dir = -step;
        } else if (Keys.isRight(key) || Keys.isDown(key)) {
            dir = step;
        } else {
            return;
        }
        // Searches from the neighbour outwards and stops at either end without wrapping; if no
        // visible item lies that way, the selection stays. Example: items {1, 4, 3}, `hasProgress`
        // 0, `selectedIndex` 0, down: i=1 is CONTINUE and hidden, i=2 is visible, so
        // `selectedIndex` becomes 2.
        for (int i = selectedIndex + dir; i >= 0 && i < items.length; i += dir) {
            if (isVisible(items[i])) {
                selectedIndex = i;
                return;
            }
        }
    }

    /**
     * Ids without a case, such as the game's own 51 to 54, go to `Game.nextMenuScreen`, which
     * picks the screen.
     */
    private static void activate(int id) {
        switch (id) {
            case NEW_GAME:
                Game.newGame();
                showScreen(PLAY);
                break;
            case CONTINUE:
                Game.resumeGame();
                showScreen(PLAY);
                break;
            case HIGH_SCORES:
                // Both -1 make `drawResult` show the table alone, with no score line and no
                // highlighted row.
                resultScore = -1;
                resultPlace = -1;
                showScreen(RESULT);
                break;
            case SOUND:
                // `getMenuText` reads `sound.muted`, so the item's label follows the toggle.
                sound.setMuted(!sound.muted);
                break;
            case EXIT:
                // Progress is saved before the MIDlet is destroyed. Clearing `GameCanvas.active`
                // ends the tick loop in `run`.
                saveProgress();
                GameCanvas.active = false;
                midlet.notifyDestroyed();
                break;
            case 12:
                // one page of texts ships, so there is nothing to choose
                break;
            default:
                showScreen(Game.nextMenuScreen(id));
        }
    }

    /**
     * Leaves the help pages or the game for the main menu; a game left this way can be continued.
     */
    public static void quitGame() {
        // Only a game in progress is quit and marked as continuable; from HELP this just returns
        // to the menu.
        if (screen == PLAY) {
            Game.quitGame();
            hasProgress = 1;
        }
        showScreen(Game.nextMenuScreen(54));
    }

    /**
     * Ends the game: the score enters the table when it makes it, and the progress is saved.
     */
    public static void showResult(boolean gameOver, int score) {
        if (gameOver) {
            // A lost game cannot be continued, so CONTINUE disappears; otherwise `hasProgress`
            // keeps its value.
            hasProgress = 0;
        }
        resultScore = score;
        // `add` returns -1 when the score misses the table; the table is written only when it
        // changed, and `drawResult` highlights `resultPlace`.
        resultPlace = highScores.add(TextResources.getText("name"), score);
        if (resultPlace >= 0) {
            highScores.save();
        }
        saveProgress();
        showScreen(RESULT);
    }

    /**
     * Game writes into an in-memory stream, and those bytes replace the record that `start` reads
     * on the next launch.
     */
    private static void saveProgress() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Game.saveProgress(new DataOutputStream(bos));
        Gfx.saveRecord(PROGRESS_RECORD, bos.toByteArray());
    }

    public static void paint(Graphics g) {
        // `clean` is read and cleared together, so only the first paint after `showScreen` gets
        // `all` as true.
        boolean all = clean;
        clean = false;
        Gfx.setFont(g, menuFont);
        switch (screen) {
            case LOADING:
                drawLoading(g);
                break;
            case MAIN_MENU:
            case STAGE_MENU:
                Game.drawFrame(g, hasProgress != 0);
                Game.drawMenu(g);
                break;
            case HELP:
                Game.drawHelpPage(g, all);
                break;
            case PLAY:
                // `shown` is set by `GameCanvas.showNotify`; the first paint after the canvas
                // reappears calls `Game.paint` instead of the partial `drawScreen`.
                if (shown) {
                    shown = false;
                    Game.paint(g);
                } else {
                    Game.drawScreen(g, all);
                }
                break;
            case RESULT:
                Game.drawFrame(g, hasProgress != 0);
                drawResult(g);
                break;
        }
    }

    private static void drawLoading(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Gfx.setColor(g, 0);
        Gfx.fillRect(g, 0, 0, w, h);
        Gfx.setColor(g, 0xFFBA00);
        Gfx.drawRect(g, w / 6, h / 2 - 5, w * 2 / 3, 10);
        // The fill sits 2 pixels inside the frame and is scaled by the percentage, multiplying
        // before dividing. Example: w=240 gives a frame 160 wide at x=40, and at 40% the fill is
        // 156*40/100 = 62 pixels.
        Gfx.fillRect(g, w / 6 + 2, h / 2 - 3, (w * 2 / 3 - 4) * loadProgress / 100, 6);
    }

    private static String getMenuText(int id) {
        switch (id) {
            case NEW_GAME:
                // The same item reads "start" on the stage menu and "new" on the main menu.
                return TextResources.getText(screen == STAGE_MENU ? "start" : "new");
            case HIGH_SCORES:
                return TextResources.getText("scores");
            case SOUND:
                return TextResources.getText(sound.muted ? "soundOff" : "soundOn");
            case CONTINUE:
                return TextResources.getText("continue");
            case EXIT:
                return TextResources.getText("exit");
            default:
                // The game's own ids get their text from Game.
                return Game.getMenuText(id);
        }
    }

    /**
     * Draws the visible items as rows of the row image, the selected one in selectedColor,
     * scrolled so that the selection stays inside the box.
     */
    public static void drawMenuItems(Graphics g, byte[] items, int x, int y, int w, int h, int anchor,
            int color, int selectedColor, int count) {
        // The extra pixel leaves a one-pixel gap between rows.
        int rowHeight = menuRowImage.getHeight() + 1;
        // At least one row is shown, even when the box is shorter than a row.
        int rows = Math.max(h / rowHeight, 1);
        // Turns the raw `selectedIndex` into a position among visible items by counting the
        // visible items before it.
        int selected = 0;
        for (int i = 0; i < selectedIndex; i++) {
            if (isVisible(items[i])) {
                selected++;
            }
        }
        // Scrolls only as far as needed. Example: 3 rows, `menuTop` 0, selection at visible
        // position 4: the else branch sets `menuTop` to 4-3+1 = 2.
        if (selected < menuTop) {
            menuTop = selected;
        } else if (selected >= menuTop + rows) {
            menuTop = selected - rows + 1;
        }
        // Clamps so that the last page is full and the top is never negative. Example: `count` 5
        // and 3 rows allow `menuTop` up to 2; with fewer items than rows it is 0.
        menuTop = Math.max(0, Math.min(menuTop, count - rows));

        // Centres the text vertically inside the row image.
        int textOffset = (menuRowImage.getHeight() - Gfx.getFontHeight(Gfx.getFont(g))) / 2;
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (!isVisible(items[i])) {
                continue;
            }
            if (n >= menuTop && n < menuTop + rows) {
                int rowY = y + (n - menuTop) * rowHeight;
                Gfx.drawImage(g, menuRowImage, x + w / 2, rowY, anchor);
                Gfx.setColor(g, i == selectedIndex ? selectedColor : color);
                Gfx.drawText(g, getMenuText(items[i]), x + w / 2, rowY + textOffset, anchor);
            }
            n++;
        }
    }

    private static void drawResult(Graphics g) {
        int w = canvas.getWidth();
        int lineHeight = Gfx.getFontHeight(menuFont);
        int y = lineHeight / 2;
        Gfx.setColor(g, 0xFFBA00);
        Gfx.drawText(g, TextResources.getText("scores"), 0, y, 129);
        y += lineHeight * 3 / 2;
        if (resultScore >= 0) {
            Gfx.drawText(g, TextResources.getText("score") + " " + resultScore, 0, y, 129);
            y += lineHeight * 3 / 2;
        }
        for (int i = 0; i < highScores.count; i++) {
            // Highlights the entry just added; a `resultPlace` of -1 highlights none.
            Gfx.setColor(g, i == resultPlace ? 0xEFEFAF : 0xFFBA00);
            Gfx.drawText(g, (i + 1) + ". " + highScores.names[i], w / 8, y, 128);
            String points = "" + highScores.scores[i];
            // The points are right-aligned by placing their left edge one string width before 7/8
            // of the screen width.
            Gfx.drawText(g, points, w * 7 / 8 - Gfx.stringWidth(menuFont, points), y, 128);
            y += lineHeight;
        }
    }
}
