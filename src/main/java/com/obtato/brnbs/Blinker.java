package com.obtato.brnbs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval until stopped.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting while running keeps the one chain of runs already going.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /**
     * Cancels pending runs; safe when not running. The task's last effect stays.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
