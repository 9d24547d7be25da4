/*
 * Runs a loop on its own thread that measures elapsed uptime in milliseconds and passes it to the
 * controller's update until stopRequested is set.
 */
package com.talrivel.swapit;

import android.os.SystemClock;
import android.util.Log;

/**
 * Background thread that drives game updates with the elapsed time.
 */
public class UpdateThread extends Thread {
    private GameController controller;
    public volatile boolean stopRequested = false;

    public UpdateThread(GameController controller) {
        this.controller = controller;

        this.setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
        long nextTime, deltaTime;
        long previousTime = SystemClock.uptimeMillis();

        try {
            while (!stopRequested) {
                nextTime = SystemClock.uptimeMillis();
                deltaTime = nextTime - previousTime;
                // Paused time is dropped by moving previousTime forward, so resuming does not pass
                // one large delta; a zero delta sleeps 1 ms instead of calling update with 0.
                if (controller.paused || deltaTime <= 0) {
                    Thread.sleep(controller.paused ? 100 : 1L);
                    previousTime = nextTime;
                    continue;
                }

                previousTime = nextTime;
                controller.update((int)deltaTime);
            }
        } catch (Exception ex) {
            Log.i(toString(), ex.toString());
        }
    }
}
