/*
 * Drives GameEngine directly on small hand-built maps. One GameCanvas is built for the whole
 * class, and the engine's and canvas's static tables are replaced before every test. Each test
 * makes a fresh engine through play, which follows the canvas's start order, then feeds keys and
 * polls isDone in a busy loop through run, so the timing asserts depend on the wall clock.
 * Positions, guards, tunes and level flow are read back from static fields, which is why end puts
 * the tunes, the engine slot and the settings byte back.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import c.GMIDlet;
import wrapper.Host;

/**
 * The engine driven as GameCanvas drives it: created per level, activated, started, then isDone()
 * called over and over while keys come in.
 */
public class GameEngineTest {
    private static GameCanvas canvas;
    private static byte settings;
    private GameEngine engine;

    /**
     * Builds a map as width, height, then one byte per cell, row by row. The height is the integer
     * quotient, so rows must hold a whole number of width-long rows; map(5, a 15-character string)
     * gives 17 bytes starting 5, 3.
     */
    private static byte[] map(int width, String rows) {
        byte[] data = new byte[2 + rows.length()];
        data[0] = (byte) width;
        data[1] = (byte) (rows.length() / width);
        for (int i = 0; i < rows.length(); i++) {
            data[2 + i] = (byte) rows.charAt(i);
        }
        return data;
    }

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        canvas = new GameCanvas(null);
        // Kept so end can restore the shared settings byte after level has changed it through
        // setSetting.
        settings = GMIDlet.settings;
    }

    /** The canvas loads the tunes only while none are loaded: other tests get the real ones. */
    @AfterClass
    public static void end() {
        GameEngine.cancelLevel();
        GameEngine.tunes = null;
        GameCanvas.engine = null;
        GMIDlet.settings = settings;
    }

    @Before
    public void level() {
        System.arraycopy(new byte[]{-5, -7, -6, -1, -2, 50, 56, 52, 54, -3, -4}, 0, GMIDlet.keys, 0, 11);
        GameCanvas.textTable = new String[50];
        GameCanvas.textTable[28] = "Level";
        GameCanvas.dialogStrings = new String[]{"Level lost", "Goal!", "Fire: go on"};
        GameCanvas.tipStrings = new String[]{"Walk to the flag.", "Water loses."};
        GameEngine.segmentLengths = new byte[]{0, 0, 2};
        GameEngine.segmentOffsets = new byte[]{0, 0, 0};
        // Level 0 has S and G two cells apart in one row. Level 1 puts water at x 3 between S (x
        // 1) and G (x 5), with a guard E at x 1 of the row below. Level 2 puts G right beside S.
        FrameData.maps = new byte[][]{
            map(5, "#####" + "#S.G#" + "#####"),
            map(7, "#######" + "#S.~.G#" + "#E....#" + "#######"),
            map(4, "####" + "#SG#" + "####")};
        GameEngine.tunes = new short[12][];
        GameEngine.noteEnds = new Object[12];
        for (int i = 0; i < 12; i++) {
            GameEngine.tunes[i] = new short[]{0, 0, 0, 60, 100};
        }
        // Field 3 is cleared before init reads the settings; the tune test relies on this to run
        // with sound off.
        GMIDlet.setSetting(3, 0);
        GameEngine.init(176, 220, 3);
        // Overrides whatever pace init derived, so every test except speedSettingSetsThePace runs
        // at rate 4.
        GameEngine.tickRate = 4;
        // cancelLevel drops gameState to 3, as the first test checks, so the play state 5 is set
        // again after it.
        GameEngine.cancelLevel();
        GameCanvas.gameState = 5;
        canvas.screenState = 1;
    }

    /** What GameCanvas.startLevel and its game loop's state 4 do. */
    private GameEngine play(int level) {
        GameCanvas.levelIndex = level;
        engine = new GameEngine(canvas);
        GameCanvas.engine = engine;
        // activate comes before start, as in the canvas. A second play replaces the engine and
        // puts the level back to its map's start positions.
        engine.activate();
        engine.start();
        return engine;
    }

    /** Runs the game loop for the given time; true if the engine reported the level done. */
    private boolean run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Busy loop: isDone is polled as fast as possible, and its first true ends the wait early.
        while (System.currentTimeMillis() < end) {
            if (engine.isDone()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelShowsItsNumberThenPlaysAndIsWonAtTheGoal() {
        // While screen state 2 shows, the engine must never report done, and it may return to 1
        // only after at least 1400 ms.
        canvas.screenState = 2;
        play(0);
        long begin = System.currentTimeMillis();
        while (canvas.screenState != 1 && System.currentTimeMillis() - begin < 3000) {
            assertFalse(engine.isDone());
        }
        assertEquals(1, canvas.screenState);
        assertTrue(System.currentTimeMillis() - begin >= 1400);
        // A press and release alone does not finish the level within 200 ms; a second press, left
        // held, does.
        engine.keyPressed(Canvas.KEY_NUM6);
        engine.keyReleased(Canvas.KEY_NUM6);
        assertFalse(run(200));
        engine.keyPressed(Canvas.KEY_NUM6);
        assertTrue(run(1000));
        // lostAt stays 0 on a win; a loss sets it to a non-zero time.
        assertEquals(0L, engine.lostAt);
        // the canvas's completion flow: play ends and its loop goes back to the menus
        GameEngine.cancelLevel();
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void waterLosesWithTimeoutAndRestartBeginsAgain() {
        play(1);
        // Two steps right from x 1 land on the water at x 3, which sets lostAt at once.
        engine.keyPressed(Canvas.KEY_NUM6);
        engine.keyPressed(Canvas.KEY_NUM6);
        assertTrue(engine.lostAt != 0L);
        // A lost level is not reported done within 300 ms.
        assertFalse(run(300));
        // lost: keys move nothing, guards stand
        int guard = GameEngine.guardX[0];
        engine.keyPressed(Canvas.KEY_NUM4);
        assertEquals(3, GameEngine.playerX);
        assertEquals(guard, GameEngine.guardX[0]);
        // The new engine has lostAt cleared, the player back on S at x 1 and the guard back on E
        // at x 1.
        play(1);
        assertEquals(0L, engine.lostAt);
        assertEquals(1, GameEngine.playerX);
        assertEquals(1, GameEngine.guardX[0]);
    }

    @Test
    public void pauseKeepsThePlayAndStopsAHeldKey() {
        play(1);
        // Lets the guard walk away from x 1 before the player steps down into its row.
        run(300);
        engine.keyPressed(Canvas.KEY_NUM8);
        engine.hide();
        int guard = GameEngine.guardX[0];
        int guardStep = GameEngine.guardStep[0];
        // paused: the game loop does not call isDone; resume shows play again
        engine.resume();
        assertEquals(guard, GameEngine.guardX[0]);
        assertFalse(run(100));
        assertEquals(guard, GameEngine.guardX[0]);
        assertEquals(guardStep, GameEngine.guardStep[0]);
        assertEquals(2, GameEngine.playerY);
        assertEquals(1, GameEngine.playerX);
        // quit: the level is cancelled and released
        GameEngine.cancelLevel();
        // release clears the static tiles.
        engine.release();
        assertNull(GameEngine.tiles);
    }

    private int guardSteps(int rate, long millis) {
        GameEngine.tickRate = rate;
        GameEngine.speedChanged = true;
        play(1);
        int steps = 0;
        int last = GameEngine.guardX[0];
        long end = System.currentTimeMillis() + millis;
        // Counts each change of the first guard's x as one step, stopping early if the player is
        // caught.
        while (System.currentTimeMillis() < end && engine.lostAt == 0L) {
            engine.isDone();
            if (GameEngine.guardX[0] != last) {
                steps++;
                last = GameEngine.guardX[0];
            }
        }
        return steps;
    }

    @Test
    public void speedSettingSetsThePace() {
        // At rate 2 the guard makes one to three steps in 1.1 s and at rate 8 at least five, so
        // the rate sets the pace.
        int slow = guardSteps(2, 1100);
        int fast = guardSteps(8, 1100);
        assertTrue(slow + " " + fast, slow >= 1 && slow <= 3);
        assertTrue(slow + " " + fast, fast >= 5);
        // With field 96 at 0, init picks rate 2, the value the slow run used.
        GMIDlet.setSetting(96, 0);
        GameEngine.init(176, 220, 3);
        assertEquals(2, GameEngine.tickRate);
    }

    @Test
    public void cheatsFinishTheLevelAndLiftTheRules() {
        play(1);
        // From state 3, finishLevel must set gameState back to 5 and make the level report done
        // within a second.
        GameCanvas.gameState = 3;
        GameEngine.finishLevel();
        assertEquals(5, GameCanvas.gameState);
        assertTrue(run(1000));
        play(1);
        // With every cheat at 9, the player may step up into the wall row (y 0). The guard stays
        // at x 1 even when the player stands on its cell at (1, 2). The water at x 3 does not
        // lose, and two more steps right reach G at x 5.
        engine.cheatWalls = 9;
        engine.cheatWater = 9;
        engine.cheatFreeze = 9;
        engine.cheatGuards = 9;
        engine.keyPressed(Canvas.KEY_NUM2);
        assertEquals(0, GameEngine.playerY);
        engine.keyPressed(Canvas.KEY_NUM8);
        engine.keyPressed(Canvas.KEY_NUM8);
        assertEquals(1, GameEngine.guardX[0]);
        engine.keyPressed(Canvas.KEY_NUM2);
        engine.keyPressed(Canvas.KEY_NUM6);
        engine.keyPressed(Canvas.KEY_NUM6);
        assertFalse(run(400));
        assertEquals(1, GameEngine.guardX[0]);
        assertEquals(0L, engine.lostAt);
        engine.keyPressed(Canvas.KEY_NUM6);
        engine.keyPressed(Canvas.KEY_NUM6);
        assertTrue(run(1000));
    }

    @Test
    public void sceneTuneEndsWhenItsTimeIsOverWithSoundOff() throws Exception {
        // With sound off the tune in slot 7 still counts as unfinished until its time has passed,
        // here between 400 and 800 ms of polling.
        GameEngine.resetTune(7, new short[]{0, 0, 0, 60, 150, -1, 100, 64, 150});
        long begin = System.currentTimeMillis();
        while (GameEngine.isTuneUnfinished(GameEngine.tunes[7])) {
            GameEngine.playTune(7);
            Thread.sleep(10);
        }
        long took = System.currentTimeMillis() - begin;
        assertTrue("" + took, took >= 400 && took < 800);
        GameEngine.playTune(7);
        assertFalse(GameEngine.isTuneUnfinished(GameEngine.tunes[7]));
        // After resetTune with null, the slot reads unfinished again.
        GameEngine.resetTune(7, null);
        assertTrue(GameEngine.isTuneUnfinished(GameEngine.tunes[7]));
    }

    @Test
    public void edgesAndWallsRefuseMovesAndGuardsCatch() {
        play(1);
        // Neither direction 0 nor 3 is open from the start cell (1, 1), so both moves return false
        // and leave the player in place.
        assertFalse(engine.move(0));
        assertFalse(engine.move(3));
        assertEquals(1, GameEngine.playerX);
        assertEquals(1, GameEngine.playerY);
        // the guard walks off, turns at the wall and walks back into the player
        engine.walkGuards();
        engine.keyPressed(Canvas.KEY_NUM8);
        assertEquals(2, GameEngine.playerY);
        for (int i = 0; i < 12 && engine.lostAt == 0L; i++) {
            engine.walkGuards();
        }
        assertTrue(engine.lostAt != 0L);
        assertEquals(1, GameEngine.guardX[0]);
        assertEquals(-1, GameEngine.guardStep[0]);
    }

    @Test
    public void tipPromptHoldsPlayTheFirstTimeOnly() {
        play(2);
        // The first play of level 2 holds at a tip prompt: the tip lines are set, input is
        // awaited, play is paused and a right key does not move the player.
        assertFalse(engine.isDone());
        assertArrayEquals(GameCanvas.tipStrings, GameEngine.tipLines);
        assertTrue(GameCanvas.waitingInput);
        assertTrue(GameCanvas.pausedFlag);
        assertFalse(GameEngine.autoStart);
        engine.keyPressed(Canvas.KEY_NUM6);
        assertEquals(1, GameEngine.playerX);
        // fire, as the canvas handles it
        engine.confirm();
        GameCanvas.waitingInput = false;
        GameCanvas.pausedFlag = false;
        GameEngine.tipLines = null;
        play(2);
        engine.isDone();
        assertTrue(GameEngine.autoStart);
        assertFalse(GameCanvas.pausedFlag);
        engine.keyPressed(Canvas.KEY_NUM6);
        assertTrue(run(1000));
    }
}
