/*
 * Runs camera work on one lazily started background HandlerThread that callers share through a
 * singleton. Callers open with openAndPost, which raises a reference count, and balance each open
 * with release. The thread starts on the first post while the count is positive and quits when the
 * count drops back to zero. Every state change happens under one lock object.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.os.Handler;
import android.os.HandlerThread;

class CameraThread {
    private static CameraThread instance;
    private Handler handler;
    private final Object lock = new Object();
    /**
     * Counts openAndPost calls not yet matched by release; once it reaches zero the handler is
     * cleared, so a later post or postDelayed throws IllegalStateException.
     */
    private int openCount;
    private HandlerThread thread;

    public static CameraThread getInstance() {
        if (instance == null) {
            instance = new CameraThread();
        }
        return instance;
    }

    private CameraThread() {
    }

    protected void post(Runnable runnable) {
        synchronized (this.lock) {
            startThreadIfNeeded();
            this.handler.post(runnable);
        }
    }

    protected void postDelayed(Runnable runnable, long delayMillis) {
        synchronized (this.lock) {
            startThreadIfNeeded();
            this.handler.postDelayed(runnable, delayMillis);
        }
    }

    private void startThreadIfNeeded() {
        synchronized (this.lock) {
            if (this.handler == null) {
                if (this.openCount > 0) {
                    this.thread = new HandlerThread("CameraThread");
                    this.thread.start();
                    this.handler = new Handler(this.thread.getLooper());
                } else {
                    throw new IllegalStateException("CameraThread is not open");
                }
            }
        }
    }

    private void stopThread() {
        synchronized (this.lock) {
            this.thread.quit();
            this.thread = null;
            this.handler = null;
        }
    }

    protected void release() {
        synchronized (this.lock) {
            this.openCount--;
            if (this.openCount == 0) {
                stopThread();
            }
        }
    }

    protected void openAndPost(Runnable runnable) {
        synchronized (this.lock) {
            this.openCount++;
            // post takes the same lock again, which Java monitors allow, so the count increment
            // and the thread start happen as one step.
            post(runnable);
        }
    }
}
