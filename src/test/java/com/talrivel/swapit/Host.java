package com.talrivel.swapit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GL10StandIn;

/**
 * Does the host's part for the app: Robolectric builds GameActivity, this plays the GL thread with
 * the GL10 stand-in on a 1920x1080 surface, runs what the app posts to the UI thread and delivers
 * touches and Back. With ownLoop the app's UpdateThread runs; otherwise each frame calls update.
 */
class Host {
    static final int FRAME = 16;
    final GameActivity activity;
    final GameController engine;
    final GameRenderer renderer;
    final GL10 gl = GL10StandIn.create();
    final View view;
    private final boolean ownLoop;

    Host(boolean ownLoop) {
        this.ownLoop = ownLoop;
        // A phone's decoder plays the music assets; Robolectric refuses unknown data sources. They
        // are given ten minutes, as Robolectric's looping multiplies its completion events.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
        engine = activity.engine;
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = new GameRenderer(engine);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1920, 1080);
        if (!ownLoop) {
            engine.updateThread.stopRequested = true;
            try {
                engine.updateThread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Advances the app's clock by ms, a frame at a time. */
    void run(int ms) {
        for (int t = 0; t < ms; t += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
            if (ownLoop) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else if (!engine.paused) {
                engine.update(FRAME);
            }
            renderer.onDrawFrame(gl);
        }
    }

    Screen screen() {
        return engine.currentScreen;
    }

    /** A touch at surface pixels x, y. */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Surface x of a point of the 1280x736 picture (the letterbox of a 1920x1080 surface). */
    static float surfaceX(int x) {
        return 21 + (x + 0.5f) * (1080 * 1280 / 736f) / 1280;
    }

    static float surfaceY(int y) {
        return 1080 * (1 - (y - 0.5f) / 736f);
    }

    /** Down and up at a point of the picture, then the given wait. */
    void tap(int x, int y, int waitMs) {
        touch(MotionEvent.ACTION_DOWN, surfaceX(x), surfaceY(y));
        touch(MotionEvent.ACTION_UP, surfaceX(x), surfaceY(y));
        run(waitMs);
    }

    /** Grabs the point x, y of the picture, moves it by dy and releases it. */
    void drag(int x, int y, int dy) {
        touch(MotionEvent.ACTION_DOWN, surfaceX(x), surfaceY(y));
        touch(MotionEvent.ACTION_MOVE, surfaceX(x), surfaceY(y + dy));
        touch(MotionEvent.ACTION_UP, surfaceX(x), surfaceY(y + dy));
    }

    /** From the menu, enters a level as MenuScene does, taps its intro away and waits for play. */
    GameScreen play(boolean pendingLoad, int pack, int level) {
        engine.setNextScreen(new GameScreen(engine, pendingLoad, pack, level));
        run(2000);
        tap(640, 368, 1500);
        return (GameScreen) screen();
    }

    /** Writes a saved game: pack, level, stars, progress, time or launches, score, target, board, held, goal. */
    void save(int pack, int level, int stars, int progress, int seconds, int score, int target, String[] rows, char held, int goal) {
        try (java.io.FileOutputStream out = activity.openFileOutput("currentGame", 0)) {
            out.write(new byte[] { (byte) pack, (byte) level, (byte) stars });
            for (int value : new int[] { progress, seconds, score, target })
                for (int shift = 0; shift < 32; shift += 8) out.write(value >> shift);
            for (String row : rows) out.write(row.getBytes());
            out.write(held);
            out.write(goal);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An empty board whose bottom rows are the given ones, top first. */
    static String[] board(String... bottom) {
        String[] rows = new String[12];
        java.util.Arrays.fill(rows, "..........");
        System.arraycopy(bottom, 0, rows, 12 - bottom.length, bottom.length);
        return rows;
    }

    /** Resumes a saved level of the pack whose next launch along the bottom row clears it. */
    GameScreen clearSaved(int pack, int level, int timeOrLaunches) {
        save(pack, level, 0, 0, timeOrLaunches, 0, 600, board("o..aa....."), 'a', 1);
        GameScreen screen = play(true, 0, 0);
        drag(1212, 338, 43 - 338);
        return screen;
    }

    /** The stored bytes of a file of the app, or null. */
    byte[] file(String name) {
        try {
            return Files.readAllBytes(activity.getFileStreamPath(name).toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    static Object get(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The board of a level screen as rows, top first. */
    static String[] rows(GameScreen screen) {
        Tile[][] board = (Tile[][]) get(screen, "board");
        String[] rows = new String[12];
        for (int j = 0; j < 12; j++) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < 10; i++) row.append(board[i][j].letter);
            rows[j] = row.toString();
        }
        return rows;
    }

    void back(int waitMs) {
        activity.onBackPressed();
        run(waitMs);
    }
}
