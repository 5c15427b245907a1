package com.melsatra.onecamera;

/**
 * Lets a caller block until a task posted to another thread says it is done.
 */
public class TaskWaiter {
    private boolean mDone;

    public synchronized void await() {
        while (!mDone) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void done() {
        mDone = true;
        notifyAll();
    }
}
