package com.zendelio.music.smratdev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set: the caller posts task on
 * handler and sets running, and clears running and removes task to stop it.
 */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between runs.
     */
    final long interval = 500;
    volatile boolean running;
    final Runnable task;

    BlinkController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
