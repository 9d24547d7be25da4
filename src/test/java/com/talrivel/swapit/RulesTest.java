/*
 * Checks the game's rules under Robolectric through a Host that drives the real screens, reading
 * their private fields by name with Host.get. Most gameplay tests save a board with Host.save,
 * resume it as the current game, then launch the held tile with simulated drags and assert on
 * score, held tile, rows and state. The other tests build a ProgressBar, LevelScores, TextLine or
 * the renderer directly and check their numbers. Every save and clear is preceded by the same
 * host.run(5000).
 */
package com.talrivel.swapit;

import static com.talrivel.swapit.Host.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit builds a new RulesTest for each test method, so each test starts with its own Host.
     */
    private final Host host = new Host(false);

    /** Saves the board in the pack, resumes it and returns the level screen. */
    private GameScreen resume(int pack, int stars, int launches, char held, int goal, String... bottom) {
        // Only pack, stars, launches, held tile, goal and the bottom rows vary; the other save
        // arguments are fixed for every resumed board.
        host.run(5000);
        host.save(pack, 4, stars, 0, launches, 0, 3000, Host.board(bottom), held, goal);
        return host.play(true, 0, 0);
    }

    /** Drags the held tile from its rest row to board row 0 (top) to 11 and lets it run. */
    private void launch(GameScreen screen, int row) {
        // Rows sit 59 units apart and y grows upward: the drag ends at (12 - row) * 59 - 16, so
        // row 11 ends at 43 and row 0 at 692.
        int y = (Integer) get(screen, "playerY");
        host.drag(1212, y, (12 - row) * 59 - 16 - y);
        // Gives the tile time to travel and the board time to settle before anything is asserted.
        host.run(1500);
    }

    @Test
    public void pathTurnsAtWallsBlocksAndPortalsAndFallsThroughPortals() {
        // The seven rows given fill board rows 5 to 11, so index 10 and 11 below are the two
        // lowest rows.
        GameScreen screen = resume(2, 0, 10, 'a', 0,
                "....b.....", "..........", "..........", ".....p....", ".....a....", "a....a....", "a....tt...");
        launch(screen, 7);
        assertEquals("down the wall", ".....a....", Host.rows(screen)[10]);
        // The score rises from 400 after the first launch to 900 after the third.
        assertEquals(400, get(screen, "score"));
        launch(screen, 5);
        assertArrayEquals("down from the block, through the portal",
                Host.board("....b.....", "..........", "..........", ".....p....", "..........", "..........", ".....at..."), Host.rows(screen));
        assertEquals('t', get(screen, "heldTile"));
        launch(screen, 8);
        assertEquals("down from the portal", ".....a....", Host.rows(screen)[11]);
        assertEquals(900, get(screen, "score"));
    }

    @Test
    public void runScoresGrowAndTilesFallOntoTheirSupport() {
        GameScreen screen = resume(2, 0, 10, 'a', 0, "...x......", "..tp......", "..x.......", "oaaa......");
        launch(screen, 11);
        // The three a's score 100, 300 and 500, each tile of the run worth 200 more than the one
        // before.
        assertEquals("100 + 300 + 500", 900, get(screen, "score"));
        assertEquals('o', get(screen, "heldTile"));
        assertArrayEquals(Host.board("...x......", "...p......", "..t.......", "a.x......."), Host.rows(screen));
    }

    @Test
    public void wildcardTakesRunOfAnyKindAndMissLeavesBoard() {
        GameScreen screen = resume(2, 0, 10, '*', 0, "x.........", "t.x..oo...");
        // The wildcard held tile takes the run here and x becomes the held tile.
        launch(screen, 11);
        assertEquals('x', get(screen, "heldTile"));
        assertEquals("t.o.......", Host.rows(screen)[11]);
        launch(screen, 11);
        assertEquals("a different first tile: a miss", "t.o.......", Host.rows(screen)[11]);
        assertEquals(400, get(screen, "score"));
        // Ten launches less two gives 8: the miss uses up a launch as the hit does.
        assertEquals(8, get(screen, "timeOrMovesLeft"));
    }

    @Test
    public void clearedCountsBeforeStuckAndLaunchesRunOut() {
        // A goal of 1 with one launch and no move left afterwards must still end as cleared.
        GameScreen screen = resume(2, 0, 10, 'a', 1, "o..aa.....");
        launch(screen, 11);
        assertEquals("cleared though stuck", GameState.LEVEL_CLEARED, get(screen, "gameState"));

        // With a single launch left, the launch ends the level as out of time.
        screen = resume(2, 0, 1, 'a', 0, "o.........", "x.oa......");
        launch(screen, 11);
        assertEquals(GameState.OUT_OF_TIME, get(screen, "gameState"));
        host.run(3500);
        assertEquals(ScreenState.RESTART_SCREEN, get(screen, "screenState"));
        // Losing deletes the saved game, so nothing is offered for resuming.
        assertNull("a lost level is not resumed", host.file("currentGame"));
    }

    @Test
    public void timedPackTradesStarForWildcardElseRestarts() {
        // In pack 1 the launches slot holds 60000, and this board with held a has no move at all
        // as soon as it resumes.
        GameScreen screen = resume(1, 1, 60000, 'a', 0, "o.........");
        assertEquals(GameState.NO_NEXT_MOVE, get(screen, "gameState"));
        host.run(3500);
        // With one star to spend the game gives a wildcard, drops the star to 0 and plays on.
        assertEquals('*', get(screen, "heldTile"));
        assertEquals(0, ((ProgressBar) get(screen, "progressBar")).stars);
        assertEquals(GameState.IDLE, get(screen, "gameState"));

        // With no star to spend the same dead board leads to the restart screen.
        screen = resume(1, 0, 60000, 'a', 0, "o.........");
        host.run(4000);
        assertEquals(ScreenState.RESTART_SCREEN, get(screen, "screenState"));
    }

    @Test
    public void clearingOpensNextLevelAndBonusPackAtExpertFifteen() {
        host.run(5000);
        // Clearing level index 13 of pack 2 opens index 14, level fifteen, with score 0 and
        // unlocks the bonus pack.
        GameScreen screen = host.clearSaved(2, 13, 10);
        host.run(1500);
        host.run(6000);
        LevelScores scores = new LevelScores(host.engine, 2);
        scores.loadScores();
        assertEquals(0, scores.scores[14]);
        assertEquals(ScreenState.LEVEL_PACK_UNLOCKED, get(screen, "screenState"));
        assertEquals(host.activity.getString(R.string.levelPackBonusUnlock),
                ((TextRenderer) get(screen, "levelPackCompletedText")).lines[0].text);
        host.engine.setNextScreen(new LevelPackScene(host.engine));
        host.run(1000);
        // A fresh pack menu shows the bonus button unlocked.
        assertFalse(((MenuItem) get(host.screen(), "bonusButton")).locked);
    }

    @Test
    public void saveFileRoundTripKeepsNegativeProgress() {
        host.run(5000);
        // The -200 shows that the saved progress can be negative and must come back with its sign.
        host.save(3, 7, 2, -200, 45000, 1300, 4000, Host.board("ax.t......", "taxto....."), 'o', 2);
        byte[] saved = host.file("currentGame");
        host.play(true, 0, 0);
        assertEquals(-200, ((ProgressBar) get(host.screen(), "progressBar")).target);
        host.back(1000);
        byte[] again = host.file("currentGame");
        // Bytes 7 to 10 are left out of the comparison, so only they may differ between the first
        // save and the one written on leaving.
        assertArrayEquals(Arrays.copyOfRange(saved, 0, 7), Arrays.copyOfRange(again, 0, 7));
        assertArrayEquals(Arrays.copyOfRange(saved, 11, saved.length), Arrays.copyOfRange(again, 11, again.length));
    }

    @Test
    public void levelScoresSurviveMissingAndShortFiles() throws Exception {
        LevelScores scores = new LevelScores(host.engine, 1);
        scores.loadScores();
        // With no file yet, the first level reads as -1.
        assertEquals(-1, scores.scores[0]);
        try (FileOutputStream out = host.activity.openFileOutput("levels1", 0)) {
            out.write(new byte[] { 4, 1 });
        }
        scores.loadScores();
        // The two bytes 4 and 1 read as 3 and 0, and the third level, past the end of the file,
        // reads as -2.
        assertEquals(3, scores.scores[0]);
        assertEquals(0, scores.scores[1]);
        assertEquals(-2, scores.scores[2]);
    }

    @Test
    public void progressBarEarnsStarsInOrderAndPenaltyTakesOne() {
        ProgressBar bar = new ProgressBar();
        bar.setMaxValue(300);
        // With a maximum of 300, a value of 250 already earns two stars.
        bar.addValue(250);
        assertEquals(2, bar.stars);
        // The target is capped at the maximum of 300, giving three stars.
        bar.addValue(500);
        assertEquals(300, bar.target);
        assertEquals(3, bar.stars);
        // The penalty takes 100 off the target, 300 to 200, and with it one star.
        bar.penalize();
        assertEquals(200, bar.target);
        assertEquals(2, bar.stars);
        // Animating long enough brings the shown value up to the target.
        bar.animate(3000);
        assertEquals(200, bar.value);
    }

    @Test
    public void textWidthAndAlignment() {
        TexturedQuad[] font = TextureAtlas.smallFont;
        int a = font[TextRenderer.TEXT_GLYPHS.indexOf('A')].width;
        int b = font[TextRenderer.TEXT_GLYPHS.indexOf('B')].width;
        int i = font[TextRenderer.unknownGlyph].width;
        // Alignment 0 centres: the offset is A's half width less half the line width, where Á is
        // measured as A and the spacing of -9 is added once between two glyphs.
        TextLine centred = new TextLine(null, font, -9, 0, 0, 0, GameController.WHITE, "ÁB");
        assertEquals(a / 2 - (a + b - 9) / 2, centred.xOffset);
        // Alignment 1 right-aligns; the space takes the unknown glyph's width, and three glyphs
        // add the -9 spacing twice.
        TextLine right = new TextLine(null, font, -9, 0, 0, 1, GameController.WHITE, "A B");
        assertEquals(a / 2 - (a + i + b - 18), right.xOffset);
        TextLine left = new TextLine(null, font, -9, 0, 0, -1, GameController.WHITE, "B");
        assertEquals(b / 2, left.xOffset);
    }

    @Test
    public void letterboxFitsAnySurface() {
        // A 1080 by 1920 surface keeps the full width and a 621 high viewport; the spare 1920 -
        // 621 = 1299 is split, 650 above it.
        host.renderer.onSurfaceChanged(host.gl, 1080, 1920);
        assertEquals(0, get(host.engine, "offsetX"));
        assertEquals(650, get(host.engine, "offsetY"));
        assertEquals(621, get(host.engine, "viewportHeight"));
        // On 1920 by 1080 the full height is kept and the width shrinks to 1878, leaving 42 split
        // as 21 on each side.
        host.renderer.onSurfaceChanged(host.gl, 1920, 1080);
        assertEquals(21, get(host.engine, "offsetX"));
        assertEquals(1878, get(host.engine, "viewportWidth"));
    }

    @Test
    public void everyLevelOfEveryPackStartsWithAMove() throws Exception {
        host.run(5000);
        Method check = GameScreen.class.getDeclaredMethod("checkMoveResult");
        check.setAccessible(true);
        for (int pack = 0; pack < 4; pack++) {
            // Each pack's encoded level table must have exactly as many levels as LevelScores
            // counts for it.
            assertEquals(LevelScores.LEVEL_SIZES[pack], new EncodedTable(pack).table.length);
            for (int level = 0; level < LevelScores.LEVEL_SIZES[pack]; level++) {
                GameScreen screen = new GameScreen(host.engine, false, pack, level);
                // One fade step of 16 runs before the private move check is called by reflection.
                screen.updateFade(16);
                check.invoke(screen);
                String where = "pack " + pack + " level " + (level + 1);
                assertTrue(where, (Boolean) get(screen, "hasMoreMoves"));
                assertEquals(where, GameState.IDLE, get(screen, "gameState"));
            }
        }
    }
}
