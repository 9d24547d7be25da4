package com.talrivel.swapit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
        // A phone's decoder plays the music assets; Robolectric refuses unknown data sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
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

    void back(int waitMs) {
        activity.onBackPressed();
        run(waitMs);
    }
}
