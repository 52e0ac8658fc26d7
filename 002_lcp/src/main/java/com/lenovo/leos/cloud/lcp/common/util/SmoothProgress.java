/*
 * Runs a daemon thread that steps the shown progress toward the real progress and reports each
 * step; lock guards all shared state. Call start first, feed setRealProgress from the task,
 * optionally call waitingForFinish to let the display catch up, then call stop to end the thread.
 * When the display has caught up, the loop waits on lock and first notifies, which is what wakes
 * waitingForFinish.
 */
package com.lenovo.leos.cloud.lcp.common.util;

/**
 * Shows progress moving smoothly: a thread moves the shown progress a step at a time towards the
 * real progress (0..100) that the task sets, and tells the listener each step.
 */
public class SmoothProgress {

    public interface ProxyListener {
        void onProgress(int curProgress, int totalProgress);
    }

    private static final int TOTAL = 100;
    private static final long STEP_MILLIS = 20;

    private final ProxyListener listener;
    private final Object lock = new Object();
    private int realProgress;
    private int shownProgress;
    private boolean running;
    private Thread thread;

    public SmoothProgress(ProxyListener listener) {
        this.listener = listener;
    }

    public void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            realProgress = 0;
            shownProgress = 0;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "SmoothProgress");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (true) {
            int shown;
            synchronized (lock) {
                // Waits while caught up; the notifyAll before each wait wakes waitingForFinish,
                // which is waiting for exactly this caught-up state.
                while (running && shownProgress >= realProgress) {
                    lock.notifyAll();
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
                if (!running) {
                    lock.notifyAll();
                    return;
                }
                // Each step closes a fifth of the gap, and at least 1: with shown 0 and real 50
                // the steps go to 10, 18, 24 and so on, slowing as the gap shrinks.
                shownProgress += Math.max(1, (realProgress - shownProgress) / 5);
                shown = shownProgress;
            }
            // The listener is called outside the lock, so a slow listener does not block
            // setRealProgress or stop.
            if (listener != null) {
                listener.onProgress(shown, TOTAL);
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setRealProgress(int progress) {
        synchronized (lock) {
            // Progress is capped at 100 and never goes down: setting 60 after 80 leaves 80, and
            // 150 becomes 100.
            realProgress = Math.max(realProgress, Math.min(progress, TOTAL));
            lock.notifyAll();
        }
    }

    /** Blocks until the shown progress has reached the real one (or the progress stopped). */
    public void waitingForFinish() {
        synchronized (lock) {
            while (running && shownProgress < realProgress) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
}
