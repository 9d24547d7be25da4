/*
 * Drives the whole app under Robolectric through Host, one test per feature the player can reach:
 * taps and drags use the 1280x736 picture coordinates that Host maps onto the surface, waits are
 * host.run calls, and each result is read from private fields by reflection through Host.get. The
 * field names passed to get must therefore match the app's fields exactly. State passes between
 * screens through the stored files: LevelScores for each pack and the currentGame save, which
 * several tests write first and then read back. Only pauseHoldsUpdateLoopAndMusic lets the app's
 * own UpdateThread run.
 */
package com.talrivel.swapit;

import static com.talrivel.swapit.Host.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test for each job the game offers, each through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * JUnit builds a new JobsTest for each test, so each test gets its own activity and engine;
     * with false the UpdateThread is stopped, so game state moves only inside host.run, 16 ms per
     * frame.
     */
    private final Host host = new Host(false);

    /**
     * 5000 ms is enough to pass the intro: startShowsIntroThenMenuWithMusicAndAds still sees it at
     * 3000 ms and the menu without it at 5000 ms.
     */
    private Host atMenu() {
        host.run(5000);
        return host;
    }

    /**
     * Overwrites only the first scores.length entries of the pack and leaves the rest as the
     * LevelScores constructor set them; for example, writeScores(0, 3, 0, -1) stores 3, 0 and -1
     * for the first three levels of pack 0.
     */
    private void writeScores(int pack, int... scores) {
        LevelScores levelScores = new LevelScores(host.engine, pack);
        System.arraycopy(scores, 0, levelScores.scores, 0, scores.length);
        levelScores.saveScores();
    }

    @Test
    public void startShowsIntroThenMenuWithMusicAndAds() {
        host.run(3000);
        assertTrue(TextureAtlas.loaded);
        assertTrue((Boolean) get(host.screen(), "intro"));
        host.run(2000);
        assertTrue(host.screen() instanceof MenuScene);
        assertFalse((Boolean) get(host.screen(), "intro"));
        assertTrue(host.engine.music.isPlaying());
        assertTrue(((InterstitialAd) get(host.activity, "interstitialAd")).isLoaded());
    }

    @Test
    public void menuPlayStartsTutorialUntilPlayedThenPacks() {
        // (640, 370) is Continue; with no currentGame file written it leaves the menu in place.
        atMenu().tap(640, 370, 1000);
        assertTrue("Continue without a save does nothing", host.screen() instanceof MenuScene);
        // (640, 243) is Play; with no scores written it goes straight into pack 0.
        host.tap(640, 243, 2000);
        assertTrue(host.screen() instanceof GameScreen);
        assertEquals(0, get(host.screen(), "levelPackIndex"));

        // With pack 0 scores written, the same Play tap below leads to the pack screen; the first
        // back shows the restart screen and the second returns to the menu.
        writeScores(0, 3, 0, -1);
        host.back(1000);
        host.back(2000);
        assertTrue(host.screen() instanceof MenuScene);
        host.tap(640, 243, 2000);
        assertTrue(host.screen() instanceof LevelPackScene);
    }

    @Test
    public void menuExitFinishesActivity() {
        // y 116 is Exit's row, and x 900 lies beside the button.
        atMenu().tap(900, 116, 1000);
        assertFalse("a tap beside Exit", host.activity.isFinishing());
        host.tap(640, 116, 1000);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void musicAndSoundSwitches() {
        // (60, 60) toggles music and (160, 60) toggles sound; a disabled sound player answers
        // playSound with -1.
        atMenu().tap(60, 60, 100);
        assertFalse(host.engine.musicEnabled);
        assertFalse(host.engine.music.isPlaying());
        host.tap(60, 60, 100);
        assertTrue(host.engine.music.isPlaying());
        host.tap(160, 60, 100);
        assertFalse(host.engine.sounds.enabled);
        assertEquals(-1, host.engine.sounds.playSound(0));
    }

    @Test
    public void creditsPagesChangeAndBackCloses() {
        // (1220, 60) opens the credits; after 4200 ms more the first line has moved on to the next
        // page.
        atMenu().tap(1220, 60, 1000);
        TextRenderer text = (TextRenderer) get(host.screen(), "creditsText");
        assertEquals(2, get(host.screen(), "phase"));
        assertEquals("PROGRAMMING", text.lines[0].text);
        host.run(4200);
        assertEquals("GRAPHICS", text.lines[0].text);
        host.back(1000);
        assertEquals(0, get(host.screen(), "phase"));
        assertTrue(host.screen() instanceof MenuScene);
    }

    @Test
    public void levelPacksLockAndOpen() {
        // Three full scores in pack 0 open Classic but not Expert; y 245 is Expert, y 293
        // dismisses its message and y 368 is Classic.
        writeScores(0, 3, 3, 3);
        atMenu().tap(640, 243, 2000);
        LevelPackScene packs = (LevelPackScene) host.screen();
        host.tap(640, 245, 1000);
        assertEquals("locked Expert shows its message", 2, get(packs, "unlockStage"));
        host.tap(640, 293, 1000);
        assertEquals(0, get(packs, "unlockStage"));
        host.tap(640, 368, 1000);
        assertTrue("first entry starts level 1", host.screen() instanceof GameScreen);
        assertEquals(1, get(host.screen(), "levelPackIndex"));

        int[] classic = new int[10];
        // Ten zero entries for pack 1 open Expert, and after them Classic leads to level selection
        // instead of straight into level 1.
        writeScores(1, classic);
        // A new LevelPackScene is built after the scores are written, so it sees them.
        host.engine.setNextScreen(new LevelPackScene(host.engine));
        host.run(1000);
        host.tap(640, 245, 1000);
        assertTrue("Expert opens with classic level 10", host.screen() instanceof GameScreen);
        assertEquals(2, get(host.screen(), "levelPackIndex"));
        host.engine.setNextScreen(new LevelPackScene(host.engine));
        host.run(1000);
        host.tap(640, 368, 1000);
        assertTrue(host.screen() instanceof LevelSelectScene);
    }

    @Test
    public void levelSelectStartsOpenLevelsOnly() {
        // Only the first two classic levels have entries other than -1; the badge at x 456 belongs
        // to a locked level and the one at x 336 to level index 1.
        writeScores(1, 3, 1, -1);
        // atMenu runs before scores(1) by Java's left-to-right argument order, so the scene is
        // built only after the intro is over.
        host.engine.setNextScreen(new LevelSelectScene(atMenu().engine, scores(1)));
        host.run(1000);
        host.tap(456, 516, 1000);
        assertTrue("a locked badge", host.screen() instanceof LevelSelectScene);
        host.tap(336, 516, 1000);
        assertTrue(host.screen() instanceof GameScreen);
        assertEquals(1, get(host.screen(), "levelIndex"));
        host.engine.setNextScreen(new LevelSelectScene(host.engine, scores(1)));
        host.run(1000);
        host.back(1000);
        assertTrue(host.screen() instanceof LevelPackScene);
    }

    private LevelScores scores(int pack) {
        LevelScores levelScores = new LevelScores(host.engine, pack);
        levelScores.loadScores();
        return levelScores;
    }

    @Test
    public void levelIntroWaitsForTapAndShowsAdEveryTwoMinutes() {
        InterstitialAd ad = (InterstitialAd) get(atMenu().activity, "interstitialAd");
        // Level index 4 is shown as "LEVEL 5".
        host.engine.setNextScreen(new GameScreen(host.engine, false, 1, 4));
        host.run(3000);
        GameScreen screen = (GameScreen) host.screen();
        assertEquals(ScreenState.INTRODUCING_LEVEL, get(screen, "screenState"));
        assertEquals("LEVEL 5", ((TextRenderer) get(screen, "frameText")).lines[0].text);
        // The ad is still loaded, so none was shown, since the app started less than two minutes
        // ago.
        assertTrue("no ad within two minutes", ad.isLoaded());
        host.tap(640, 368, 1500);
        assertEquals(ScreenState.PLAYING_LEVEL, get(screen, "screenState"));

        // Only the looper clock moves here; no engine.update runs, so two minutes pass for the
        // activity's ad timing while the level stands still.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        long before = (Long) get(host.activity, "lastAdTime");
        host.engine.setNextScreen(new GameScreen(host.engine, false, 1, 5));
        host.run(200);
        assertTrue("the ad showed", (Long) get(host.activity, "lastAdTime") > before);
        assertTrue("and the next one was requested", ad.isLoaded());
        assertFalse(host.engine.paused);
    }

    @Test
    public void moveCollectsRunSwapsAndTilesFall() {
        atMenu().tap(640, 243, 2000);
        GameScreen screen = (GameScreen) host.screen();
        host.tap(640, 368, 1500);
        // Grabs the launcher at (1212, 338) and drags it 295 pixels down to y 43, which launches a
        // tile.
        host.drag(1212, 338, 43 - 338);
        host.run(200);
        assertEquals("first tutorial pause", GameState.PAUSE, get(screen, "gameState"));
        // Two taps on the tutorial text step past the pause before the move completes.
        host.tap(640, 600, 200);
        host.tap(640, 600, 2000);
        assertEquals(400, get(screen, "score"));
        assertEquals(7, get(screen, "boardTileCount"));
        assertEquals('o', get(screen, "heldTile"));
        // Rows 8 to 11 are the bottom four rows of the 12, top first.
        assertArrayEquals(new String[] { "t.........", "x.........", "o.o.......", "axa......." },
                java.util.Arrays.copyOfRange(Host.rows(screen), 8, 12));
        assertEquals(GameState.IDLE, get(screen, "gameState"));
    }

    @Test
    public void timedPacksRunAClockOthersCountLaunches() {
        GameScreen timed = atMenu().play(false, 1, 0);
        int tiles = (Integer) get(timed, "boardTileCount");
        assertNotNull(get(timed, "timerGauge"));
        // A timed level starts with less than 3000 per board tile on its clock.
        assertTrue((Integer) get(timed, "timeOrMovesLeft") < tiles * 3000);
        GameScreen counted = host.play(false, 2, 0);
        assertNull(get(counted, "timerGauge"));
        int launches = (Integer) get(counted, "timeOrMovesLeft");
        // A counted level gives three launches fewer than its tiles, so a board of 20 tiles allows
        // 17 launches.
        assertEquals((Integer) get(counted, "boardTileCount") - 3, launches);
        // A drag with dy 0 still counts as a launch.
        host.drag(1212, 338, 0);
        assertEquals(launches - 1, get(counted, "timeOrMovesLeft"));
    }

    @Test
    public void clearedLevelSavesStarsAndIntroducesNext() {
        atMenu();
        // Resumes pack 1 level index 2 from a save with 60000 on the clock, whose single launch
        // clears the board.
        GameScreen screen = host.clearSaved(1, 2, 60000);
        host.run(1500);
        assertEquals(GameState.LEVEL_CLEARED, get(screen, "gameState"));
        host.run(6000);
        // The cleared level stores 2 stars and the next level's entry reads 0.
        assertEquals(2, scores(1).scores[2]);
        assertEquals(0, scores(1).scores[3]);
        assertEquals(3, get(screen, "levelIndex"));
        assertEquals(ScreenState.INTRODUCING_LEVEL, get(screen, "screenState"));
    }

    @Test
    public void packUnlockedAndTutorialEndLeadOn() {
        atMenu();
        // Level index 8 is the one whose clearing shows LEVEL_PACK_UNLOCKED before the intro of
        // level index 9.
        GameScreen screen = host.clearSaved(1, 8, 60000);
        host.run(7000);
        assertEquals(ScreenState.LEVEL_PACK_UNLOCKED, get(screen, "screenState"));
        host.run(1000);
        assertTrue(host.engine.music.isPlaying());
        host.run(9000);
        assertEquals(ScreenState.INTRODUCING_LEVEL, get(screen, "screenState"));
        assertEquals(9, get(screen, "levelIndex"));

        // A saved tutorial level index 2 with 5 launches; clearing it moves on to pack 1.
        host.clearSaved(0, 2, 5);
        host.run(8000);
        assertEquals("the tutorial leads into classic level 1", 1, get(host.screen(), "levelPackIndex"));
        assertEquals(0, get(host.screen(), "levelIndex"));
    }

    @Test
    public void tutorialPausesTwiceOnFirstLaunch() {
        GameScreen screen = atMenu().play(false, 0, 0);
        TextRenderer text = (TextRenderer) get(screen, "tutorialText");
        assertEquals(host.activity.getString(R.string.tutorialPart011), text.lines[0].text);
        host.drag(1212, 338, 43 - 338);
        host.run(300);
        assertEquals(host.activity.getString(R.string.tutorialPart021), text.lines[0].text);
        // Columns are 59 pixels wide from x 445, so a playerX of 799 gives (799 - 445) / 59 = 6.
        assertEquals("paused at path step 3, column 6", 6, Math.round(((Integer) get(screen, "playerX") - 445) / 59f));
        host.run(10000);
        assertEquals(GameState.PAUSE, get(screen, "gameState"));
        assertEquals(host.activity.getString(R.string.tutorialPart031), text.lines[0].text);
        host.tap(640, 600, 2000);
        assertEquals(GameState.IDLE, get(screen, "gameState"));
        assertNull("the tutorial is never saved", host.file("currentGame"));
    }

    @Test
    public void backKeyWalksBackThroughScreens() {
        GameScreen screen = atMenu().play(false, 2, 0);
        // The first back on a level writes currentGame and offers a restart; the second leaves to
        // the menu.
        host.back(1000);
        assertNotNull("saved", host.file("currentGame"));
        assertEquals(ScreenState.RESTART_SCREEN, get(screen, "screenState"));
        host.back(1000);
        assertTrue(host.screen() instanceof MenuScene);
        host.engine.setNextScreen(new LevelPackScene(host.engine));
        host.run(1000);
        host.back(1000);
        assertTrue(host.screen() instanceof MenuScene);
        // Back on the menu finishes the activity.
        host.back(1000);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void continueResumesSavedLevelAndScoresPersist() {
        GameScreen screen = atMenu().play(false, 2, 3);
        host.drag(1212, 338, 0);
        host.run(2000);
        int score = (Integer) get(screen, "score");
        String[] rows = Host.rows(screen);
        host.back(1000);
        host.back(1000);
        // A new MenuScene is set so that it is built after the save was written.
        MenuScene menu = new MenuScene(host.engine, false);
        host.engine.setNextScreen(menu);
        host.run(1000);
        host.tap(640, 370, 2500);
        GameScreen resumed = (GameScreen) host.screen();
        assertEquals(2, get(resumed, "levelPackIndex"));
        assertEquals(3, get(resumed, "levelIndex"));
        assertEquals(score, get(resumed, "score"));
        assertArrayEquals(rows, Host.rows(resumed));

        // Writing pack 3 leaves pack 2's first entry at -1, so each pack keeps its own scores.
        writeScores(3, 2, 0);
        assertEquals(2, scores(3).scores[0]);
        assertEquals(-1, scores(2).scores[0]);
    }

    @Test
    public void pauseHoldsUpdateLoopAndMusic() throws Exception {
        // With true the app's UpdateThread advances the game and run only sleeps 2 ms each frame,
        // so only the pause flag can hold timer still.
        Host live = new Host(true);
        live.run(1000);
        live.activity.onPause();
        assertTrue(live.engine.paused);
        // Gives the running UpdateThread time to notice the pause before timer is read.
        Thread.sleep(200);
        int timer = (Integer) get(live.screen(), "timer");
        live.run(3000);
        assertEquals(timer, get(live.screen(), "timer"));
        live.activity.onResume();
        live.run(5000);
        assertFalse(live.engine.paused);
        assertTrue(live.engine.music.isPlaying());
        live.activity.onPause();
        assertFalse(live.engine.music.isPlaying());
        live.activity.onResume();
        assertTrue(live.engine.music.isPlaying());
    }

    @Test
    public void musicFadesOutAndGameMusicStarts() {
        // Sounds start enabled, so playSound returns a value other than -1.
        assertTrue(atMenu().engine.sounds.playSound(4) != -1);
        host.tap(640, 243, 2000);
        assertFalse("menu music faded out", host.engine.music.isPlaying());
        host.tap(640, 368, 1500);
        assertTrue(host.engine.music.isPlaying());
        assertTrue((Boolean) get(host.screen(), "musicPlaying"));
    }

    @Test
    public void touchesMapThroughTheLetterbox() {
        // At 1280x800 the 1280x736 picture fills the width and leaves 32-pixel bars above and
        // below, and picture y counts from the bottom; so picture y 243, the Play button, lies at
        // surface y 32 + 736 - 243 = 525.
        atMenu().renderer.onSurfaceChanged(host.gl, 1280, 800);
        host.touch(android.view.MotionEvent.ACTION_DOWN, 640, 32 + 736 - 243);
        host.touch(android.view.MotionEvent.ACTION_UP, 640, 32 + 736 - 243);
        host.run(1000);
        assertTrue(host.screen() instanceof GameScreen);
    }
}
