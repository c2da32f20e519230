package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import c.GMIDlet;

/**
 * The play of one level. A level is a tile map (FrameData.maps[level]) walked one tile per key
 * with the direction keys: walls block, entering water or meeting a walking guard loses, and
 * reaching the goal wins. GameCanvas creates one engine per level and drives it from its game
 * loop, which calls isDone() over and over; each call is one frame of play.
 */
public final class GameEngine {

    public GameEngine(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Called once after loading: screen size and level count, and the tick rate of the saved
     * speed setting (the canvas sets it again when the setting changes).
     */
    public static final void init(int width, int height, int levels) {
        screenWidth = width;
        screenHeight = height;
        tipShown = new boolean[levels];
        // Setting 96 gives 2, 4 or 8 ticks per second; any value other than 1 or 2 gives 2.
        if (GMIDlet.getSetting(96) == 2) {
            tickRate = 8;
        } else if (GMIDlet.getSetting(96) == 1) {
            tickRate = 4;
        } else {
            tickRate = 2;
        }
    }

    /**
     * Reads a level map: byte width, byte height, then the tiles row by row, one character each
     * ('#' wall, '~' water, 'S' start, 'G' goal, 'E' a guard on floor, anything else floor).
     * Index -1 only drops the loaded level.
     */
    public static final void loadLevel(DataInputStream in, int level) throws IOException {
        // isDone, keyPressed and release take the same lock, so none of them sees a half-loaded
        // level.
        synchronized (lock) {
            tiles = null;
            guardX = null;
            won = false;
            lost = false;
            loadedLevel = level;
            if (level < 0) {
                return;
            }
            mapWidth = in.readByte();
            mapHeight = in.readByte();
            byte[] map = new byte[mapWidth * mapHeight];
            in.readFully(map);
            // The first pass counts the guards to size their arrays, and the second places them.
            int guards = 0;
            for (int i = 0; i < map.length; i++) {
                if (map[i] == 'E') {
                    guards++;
                }
            }
            guardX = new int[guards];
            guardY = new int[guards];
            guardStep = new int[guards];
            // Without an 'S' tile the player starts at 0, 0.
            playerX = 0;
            playerY = 0;
            guards = 0;
            for (int i = 0; i < map.length; i++) {
                if (map[i] == 'S') {
                    playerX = i % mapWidth;
                    playerY = i / mapWidth;
                    // The start tile is stored as floor.
                    map[i] = '.';
                } else if (map[i] == 'E') {
                    // Guards start walking right. The tile under them is floor.
                    guardX[guards] = i % mapWidth;
                    guardY[guards] = i / mapWidth;
                    guardStep[guards++] = 1;
                    map[i] = '.';
                }
            }
            tiles = map;
        }
    }

    /**
     * Loads the level the canvas is starting, from its start.
     */
    public final void activate() {
        // A read failure is ignored. loadLevel has already set tiles to null, so move and
        // walkGuards do nothing.
        try {
            loadLevel(new DataInputStream(new ByteArrayInputStream(FrameData.maps[GameCanvas.levelIndex])),
                    GameCanvas.levelIndex);
        } catch (IOException e) {
        }
        lostAt = 0L;
        heldKey = -1;
    }

    /**
     * Called by the game loop before play: the level's number, shown by the canvas, stays up for
     * bannerTime before play comes on screen.
     */
    public final void start() {
        bannerUntil = System.currentTimeMillis() + bannerTime;
        // 0 lets the first frame run without sleeping.
        nextFrame = 0L;
    }

    /**
     * One frame of play, paced to frameTime. Returns true once the goal was reached and the win
     * tune is over.
     */
    public final boolean isDone() {
        long now = System.currentTimeMillis();
        if (now < nextFrame) {
            try {
                Thread.sleep(nextFrame - now);
            } catch (InterruptedException e) {
            }
            now = System.currentTimeMillis();
        }
        // The next frame is timed from now rather than from the last target, so a slow frame does
        // not cause a burst of catch-up frames. At 50 ms that is at most 20 frames a second.
        nextFrame = now + frameTime;
        // After a win only the win tune moves on; the map no longer changes.
        if (won) {
            playTune(0);
            canvas.repaint();
            return !isTuneUnfinished(tune(0));
        }
        if (!shown) {
            // The banner waits out bannerTime unless the canvas is already in state 1.
            if (canvas.screenState != 1 && now < bannerUntil) {
                return false;
            }
            shown = true;
            if (canvas.screenState != 1) {
                canvas.showMenu(null);
            }
            showTip();
        }
        if (canvas.screenState != 1) {
            return false;
        }
        synchronized (lock) {
            if (speedChanged) {
                speedChanged = false;
                // The next tick is timed with the new rate.
                nextTick = now + 1000 / tickRate;
            }
            // After a loss only the lose tune moves on.
            if (lost) {
                playTune(1);
            } else if (!GameCanvas.pausedFlag) {
                // A held direction key repeats at the tick rate, and the guards walk one tile per
                // tick unless frozen by cheatFreeze.
                if (heldKey >= 0 && now >= repeatAt) {
                    // At 4 ticks a second a held key repeats every 250 ms.
                    repeatAt = now + 1000 / tickRate;
                    move(heldKey);
                }
                if (now >= nextTick) {
                    // The next tick is timed from now, so ticks missed during a long frame are
                    // dropped, not replayed.
                    nextTick = now + 1000 / tickRate;
                    if (cheatFreeze == 0) {
                        walkGuards();
                    }
                }
            }
        }
        canvas.repaint();
        // Waits for the paint to finish before the next frame.
        canvas.serviceRepaints();
        return false;
    }

    /**
     * A level with a tip opens with it as a prompt: its lines are the level's segment of
     * tipStrings. The first time in a session play waits for fire; when the level is played
     * again, play goes on under the prompt (autoStart).
     */
    private final void showTip() {
        int level = loadedLevel;
        if (segmentLengths == null || level < 0 || level >= segmentLengths.length || segmentLengths[level] <= 0
                || GameCanvas.tipStrings == null) {
            return;
        }
        tipLines = new String[segmentLengths[level]];
        for (int i = 0; i < tipLines.length; i++) {
            tipLines[i] = GameCanvas.tipStrings[segmentOffsets[level] + i];
        }
        // A level's tip pauses play only the first time it is shown in a session.
        autoStart = tipShown != null && tipShown[level];
        if (tipShown != null) {
            tipShown[level] = true;
        }
        GameCanvas.waitingInput = true;
        if (!autoStart) {
            GameCanvas.pausedFlag = true;
        }
    }

    /**
     * Fire on the tip prompt: play starts with a fresh tick (the canvas clears the prompt).
     */
    public final void confirm() {
        // Timed from now, so the guards do not step at once after the prompt.
        nextTick = System.currentTimeMillis() + 1000 / tickRate;
    }

    /**
     * Play comes on screen (after the level's number or a menu): the clock starts again, so no
     * time has passed for the guards while a menu was up.
     */
    public final void resume() {
        nextTick = System.currentTimeMillis() + 1000 / tickRate;
        heldKey = -1;
        canvas.repaint();
    }

    /**
     * The canvas is hidden or paused: a key held now will not be seen released.
     */
    public final void hide() {
        heldKey = -1;
    }

    public final void keyPressed(int keyCode) {
        int dir = direction(keyCode);
        if (dir < 0) {
            return;
        }
        synchronized (lock) {
            heldKey = dir;
            // The first repeat comes one tick after the press.
            repeatAt = System.currentTimeMillis() + 1000 / tickRate;
            // The held key is still recorded while paused or off screen, but no move is made.
            if (canvas.screenState == 1 && !GameCanvas.pausedFlag) {
                move(dir);
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing a direction other than the held one keeps the held one.
        if (direction(keyCode) == heldKey) {
            heldKey = -1;
        }
    }

    /**
     * Direction 0 up, 1 right, 2 down, 3 left, from the key table (arrows, or the digits 2, 6, 8,
     * 4); -1 for any other key.
     */
    private static final int direction(int keyCode) {
        for (int i = 0; i < 4; i++) {
            // The first direction that matches wins.
            if (keyCode == GMIDlet.keys[arrowKeys[i]] || keyCode == GMIDlet.keys[digitKeys[i]]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the player one tile. The map's edge and walls refuse the move (cheatWalls walks
     * through walls); water loses unless cheatWater, a guard on the tile loses unless cheatGuards,
     * the goal wins.
     */
    final boolean move(int dir) {
        if (tiles == null || won || lost) {
            return false;
        }
        int x = playerX + stepX[dir];
        int y = playerY + stepY[dir];
        // The map's edge blocks even with cheatWalls.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return false;
        }
        byte tile = tiles[y * mapWidth + x];
        if (tile == '#' && cheatWalls == 0) {
            return false;
        }
        // With cheatWalls or cheatWater the player stands on a wall or water tile.
        playerX = x;
        playerY = y;
        if (tile == '~' && cheatWater == 0) {
            lose();
        } else if (tile == 'G') {
            // Reaching the goal wins without checking for guards on it.
            finishLevel();
        } else {
            meetGuards();
        }
        return true;
    }

    /**
     * Each guard walks one tile along its row and turns where a wall, water, the goal or the
     * map's edge is in its way.
     */
    final void walkGuards() {
        if (tiles == null || won || lost) {
            return;
        }
        for (int i = 0; i < guardX.length; i++) {
            // A guard walks only along its row, one tile at a time. Guards pass through each other
            // and the player.
            int x = guardX[i] + guardStep[i];
            if (x < 0 || x >= mapWidth || tiles[guardY[i] * mapWidth + x] == '#'
                    || tiles[guardY[i] * mapWidth + x] == '~' || tiles[guardY[i] * mapWidth + x] == 'G') {
                // A turn uses up the tick: the guard stays put and moves the other way on the next
                // tick.
                guardStep[i] = -guardStep[i];
            } else {
                guardX[i] = x;
            }
        }
        // Checked once after every guard has stepped.
        meetGuards();
    }

    private final void meetGuards() {
        for (int i = 0; i < guardX.length; i++) {
            if (guardX[i] == playerX && guardY[i] == playerY && cheatGuards == 0) {
                lose();
                return;
            }
        }
    }

    /**
     * The level is lost: play stops and lostAt is set, so the canvas pauses a second later. A
     * standing tip prompt is dropped, as it would hold the pause back.
     */
    private final void lose() {
        lost = true;
        heldKey = -1;
        lostAt = System.currentTimeMillis();
        tipLines = null;
        GameCanvas.waitingInput = false;
        // The lose tune restarts from its first note on every loss.
        resetTune(1, null);
        playTune(1);
    }

    /**
     * The level is won (the goal is reached, or cheat 56): the win tune starts and the game loop
     * is let run again, so isDone() reports the level done once the tune is over.
     */
    public static final void finishLevel() {
        won = true;
        lost = false;
        // The win clears lostAt on the canvas's current engine.
        if (GameCanvas.engine != null) {
            GameCanvas.engine.lostAt = 0L;
        }
        tipLines = null;
        GameCanvas.waitingInput = false;
        // The pause is lifted so the game loop keeps calling isDone until the tune ends.
        GameCanvas.pausedFlag = false;
        resetTune(0, null);
        playTune(0);
        GameCanvas.gameState = 5;
    }

    /**
     * Play of the level ends (done, quit or restarted): the game loop leaves play for the menus
     * (startLevel moves it on to the next level's start), and no prompt or pause of the engine's
     * stays.
     */
    public static final void cancelLevel() {
        GameCanvas.gameState = 3;
        won = false;
        lost = false;
        tipLines = null;
        GameCanvas.waitingInput = false;
        GameCanvas.pausedFlag = false;
    }

    /**
     * The engine is dropped: the level's map goes with it.
     */
    public final void release() {
        heldKey = -1;
        synchronized (lock) {
            tiles = null;
            guardX = null;
        }
    }

    /**
     * Tune slot starts again from its beginning; replacement, when given, replaces its notes.
     */
    public static final void resetTune(int slot, short[] replacement) {
        if (replacement != null) {
            tunes[slot] = replacement;
        }
        short[] notes = tune(slot);
        if (notes != null) {
            // Index 0 is the state, index 1 the next note's index, and index 2 is cleared too. The
            // notes begin at index 3.
            notes[0] = 0;
            notes[1] = 0;
            notes[2] = 0;
        }
    }

    /**
     * Plays tune slot: the first call starts it, later calls move on to the notes whose time has
     * come. A tune is pairs of shorts from index 3, a MIDI note (-1 rest) and its length in ms.
     * Slot 0 holds 0 before the start, 1 while playing, 2 when over; slot 1 the next note; the
     * end time of the sounding note is kept in noteEnds. Notes sound only with sound on, but
     * the tune keeps its time either way.
     */
    public static final void playTune(int slot) {
        short[] notes = tune(slot);
        if (notes == null || notes[0] == 2) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] noteEnd;
        if (notes[0] == 0) {
            notes[0] = 1;
            notes[1] = 3;
            // The first note starts now.
            noteEnd = new long[]{now};
            noteEnds[slot] = noteEnd;
        } else {
            noteEnd = (long[]) noteEnds[slot];
        }
        // Catches up on every note whose time has passed. Notes already over when reached are
        // skipped, not played late.
        while (now >= noteEnd[0]) {
            // A note needs both its shorts, so a stray last short ends the tune.
            if (notes[1] + 1 >= notes.length) {
                notes[0] = 2;
                return;
            }
            int note = notes[notes[1]];
            noteEnd[0] += notes[notes[1] + 1];
            notes[1] += 2;
            // A late note sounds only for what is left of its length. The volume is the sound
            // setting times 33, so setting 3 gives 99.
            if (note >= 0 && noteEnd[0] > now && GMIDlet.getSetting(3) > 0) {
                try {
                    Manager.playTone(note, (int) (noteEnd[0] - now), GMIDlet.getSetting(3) * 33);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True while a tune has not yet ended.
     */
    public static final boolean isTuneUnfinished(short[] notes) {
        return notes != null && notes[0] != 2;
    }

    private static final short[] tune(int slot) {
        // An unknown slot, or no tunes at all, counts as no tune.
        if (tunes == null || slot >= tunes.length) {
            return null;
        }
        return tunes[slot];
    }

    public final void paint() {
        Graphics g = GMIDlet.graphics;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x202020);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int top = font.getHeight() + 4;
        // The level's number within its group, counted as the canvas's level lists count it.
        int number = loadedLevel;
        // Levels from levelMilestone on count from it. Levels above levelMilestone - milestoneGap
        // - 1 then move down by levelMilestone - milestoneGap. With 20 and 5, both level 17 and
        // level 22 show as 3.
        if (number >= GameCanvas.levelMilestone) {
            number -= GameCanvas.levelMilestone;
        }
        if (number > GameCanvas.levelMilestone - GameCanvas.milestoneGap - 1) {
            number -= GameCanvas.levelMilestone - GameCanvas.milestoneGap;
        }
        g.setColor(0xffffff);
        g.drawString(GameCanvas.textTable[28] + " " + (number + 1), 4, 2, Graphics.LEFT | Graphics.TOP);
        // The fields are read once, since loadLevel and release can set them to null during the
        // paint.
        byte[] map = tiles;
        int[] guardsX = guardX;
        int[] guardsY = guardY;
        if (map == null || guardsX == null) {
            return;
        }
        // The tile size fits the map in both directions. For example, 176 by 208 with top 16 and
        // an 11 by 12 map gives min(16, 16) = 16.
        int size = Math.min(screenWidth / mapWidth, (screenHeight - top) / mapHeight);
        int left = (screenWidth - size * mapWidth) >> 1;
        top += (screenHeight - top - size * mapHeight) >> 1;
        for (int i = 0; i < map.length; i++) {
            int x = left + (i % mapWidth) * size;
            int y = top + (i / mapWidth) * size;
            g.setColor(map[i] == '#' ? 0x6b4a2b : map[i] == '~' ? 0x2a5cc8 : 0xd8c890);
            g.fillRect(x, y, size, size);
            if (map[i] == 'G') {
                // the goal's flag: a pole and a red pennant
                g.setColor(0);
                g.fillRect(x + size / 4, y + 2, 2, size - 4);
                g.setColor(0xe02020);
                g.fillTriangle(x + size / 4 + 2, y + 2, x + size - 3, y + size / 4 + 1, x + size / 4 + 2, y + size / 2);
                drawSprite(goalSprite, x, y, size);
            }
        }
        for (int i = 0; i < guardsX.length; i++) {
            g.setColor(0xc02020);
            g.fillArc(left + guardsX[i] * size + 2, top + guardsY[i] * size + 2, size - 4, size - 4, 0, 360);
        }
        g.setColor(0x20a040);
        g.fillArc(left + playerX * size + 2, top + playerY * size + 2, size - 4, size - 4, 0, 360);
        drawSprite(iconSprite, left + playerX * size, top + playerY * size, size);
        // The win or loss box comes before any tip, and the tip box gets dialogStrings[2] as its
        // last line.
        if (won || lost) {
            drawBox(g, font, new String[]{GameCanvas.dialogStrings[won ? 1 : 0]});
        } else if (tipLines != null) {
            String[] lines = tipLines;
            String[] box = new String[lines.length + 1];
            System.arraycopy(lines, 0, box, 0, lines.length);
            box[lines.length] = GameCanvas.dialogStrings[2];
            drawBox(g, font, box);
        }
    }

    /**
     * Draws a sprite centred on the tile at x, y.
     */
    private static final void drawSprite(Sprite sprite, int x, int y, int size) {
        if (sprite != null) {
            // The sprite is measured before its size is read for centring.
            sprite.measure();
            sprite.x = x + ((size - sprite.getWidth()) >> 1);
            sprite.y = y + ((size - sprite.getHeight()) >> 1);
            sprite.begin();
            sprite.draw(0, 0);
        }
    }

    /**
     * A white box in the middle of the screen with the lines wrapped to its width.
     */
    private final void drawBox(Graphics g, Font font, String[] texts) {
        int width = screenWidth - 16;
        String[] lines = new String[0];
        for (int i = 0; i < texts.length; i++) {
            // Four pixels of padding are kept on each side of the text inside the box.
            String[] wrapped = wrap(font, texts[i], width - 8);
            String[] all = new String[lines.length + wrapped.length];
            System.arraycopy(lines, 0, all, 0, lines.length);
            System.arraycopy(wrapped, 0, all, lines.length, wrapped.length);
            lines = all;
        }
        int height = lines.length * font.getHeight() + 8;
        int y = (screenHeight - height) >> 1;
        g.setColor(0xffffff);
        g.fillRect(8, y, width, height);
        g.setColor(0);
        g.drawRect(8, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], screenWidth >> 1, y + 4 + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static final String[] wrap(Font font, String text, int width) {
        String[] lines = new String[0];
        while (text.length() > 0) {
            int end = text.length();
            // Words are taken off the end until the rest fits; one word too long stays whole.
            while (font.stringWidth(text.substring(0, end)) > width && text.lastIndexOf(' ', end - 1) > 0) {
                end = text.lastIndexOf(' ', end - 1);
            }
            String[] all = new String[lines.length + 1];
            System.arraycopy(lines, 0, all, 0, lines.length);
            all[lines.length] = text.substring(0, end);
            lines = all;
            // The space at the break is dropped.
            text = text.substring(end).trim();
        }
        return lines;
    }

    /**
     * The tunes of /a/s, three leading slots of each kept for their play state (see playTune).
     */
    public static short[][] tunes;
    /**
     * For each slot, a one-element long[] that holds the sounding note's end time.
     */
    public static Object[] noteEnds;
    /**
     * Guard ticks and key repeats per second, from the speed setting.
     */
    public static int tickRate = 4;
    public static boolean speedChanged;
    /**
     * True while play goes on under a standing tip prompt, so the canvas leaves pausedFlag alone.
     */
    public static boolean autoStart;
    /**
     * The lines of the standing tip prompt, null without one.
     */
    public static String[] tipLines;
    public static Sprite iconSprite;
    public static Sprite goalSprite;
    /**
     * Per level, its tip's lines in tipStrings: their count and the first one.
     */
    public static byte[] segmentLengths;
    public static byte[] segmentOffsets;

    /**
     * When the level was lost, 0 while it is not.
     */
    public long lostAt;
    /**
     * Each cheat is on when it is not 0.
     */
    public int cheatWalls;
    public int cheatWater;
    public int cheatFreeze;
    public int cheatGuards;

    private static final int frameTime = 50;
    private static final int bannerTime = 1500;
    /**
     * Indexed by direction: 0 up, 1 right, 2 down, 3 left; y grows downward.
     */
    private static final int[] stepX = {0, 1, 0, -1};
    private static final int[] stepY = {-1, 0, 1, 0};
    /**
     * Where the key table holds the arrow keys and the digits of the four directions.
     */
    private static final int[] arrowKeys = {3, 10, 4, 9};
    private static final int[] digitKeys = {5, 8, 6, 7};
    private static final Object lock = new Object();
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Per level: whether its tip was shown in this session.
     */
    private static boolean[] tipShown;
    static int loadedLevel = -1;
    static byte[] tiles;
    static int mapWidth;
    static int mapHeight;
    static int playerX;
    static int playerY;
    static int[] guardX;
    static int[] guardY;
    /**
     * +1 walking right, -1 walking left.
     */
    static int[] guardStep;
    static boolean won;
    static boolean lost;

    private GameCanvas canvas;
    private boolean shown;
    private int heldKey = -1;
    private long bannerUntil;
    private long nextFrame;
    private long nextTick;
    private long repeatAt;
}
