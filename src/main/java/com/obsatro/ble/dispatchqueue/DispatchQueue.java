/*
 * Runs posted Runnables in order on one Looper thread, either a new named background thread or the
 * Android main thread. The public constructor starts the thread, which prepares a Looper, creates
 * the Handler and then releases a one-shot latch. dispatch, dispatchAfterDelay and cancel wait on
 * that latch, so they never touch the Handler before it exists.
 */
package com.obsatro.ble.dispatchqueue;

import android.os.Handler;
import android.os.Looper;

import com.obsatro.util.Logger;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue {

    private final static String MAIN_DISPATCH_QUEUE = "MainDispatchQueue";
    /**
     * The looper thread writes this and calling threads read it, so it is volatile.
     */
    private volatile Handler mHandler = null;
    /**
     * Released once the handler exists; every later wait returns at once.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);
    private final String mTag;
    private Thread mThread;
    private boolean mIsMainThread = false;

    /**
     * Main-thread variant: the handler already exists, so the latch is released immediately.
     */
    private DispatchQueue() {
        mTag = MAIN_DISPATCH_QUEUE;
        mHandler = new Handler(Looper.getMainLooper());
        mThread = Looper.getMainLooper().getThread();
        mLatch.countDown();
        mIsMainThread = true;
    }

    public DispatchQueue(final String tag) {

        mTag = tag;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Looper.prepare();

                // Created after Looper.prepare so that it binds to this thread's looper.
                mHandler = new Handler();

                mLatch.countDown();

                // Blocks for the thread's lifetime while it processes posted messages.
                Looper.loop();
            }
        });

        mThread.setName(tag);

        mThread.start();
    }

    public static DispatchQueue newMainDispatchQueue() {
        return new DispatchQueue();
    }

    public void dispatch(Runnable runnable) {
        waitForThreadToStart();

        mHandler.post(runnable);
    }

    public void dispatchAfterDelay(long delayMillis, Runnable runnable) {
        waitForThreadToStart();

        mHandler.postDelayed(runnable, delayMillis);
    }

    public void cancel(Runnable runnable) {
        waitForThreadToStart();

        mHandler.removeCallbacks(runnable);
    }

    private void waitForThreadToStart() {
        try {
            // If the wait is interrupted, the interruption is only logged and the caller goes on
            // to use the handler.
            mLatch.await();
        } catch (Exception e) {
            Logger.error(mTag, "Failed to wait for countdown latch");
        }
    }

    /**
     * Does not wait on the latch, so it can return null before the thread has started.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public Thread getThread() {
        return mThread;
    }

    public boolean isMainThread() {
        return mIsMainThread;
    }
}
