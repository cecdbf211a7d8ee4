package com.amazon.communication;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Runs each runnable once after its delay on the main looper. A runnable is known by the id it
 * was scheduled with, and scheduling a new one under the same id replaces it.
 */
public class BackoffScheduler
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<Integer, Runnable> mScheduled = new ConcurrentHashMap<Integer, Runnable>();

    public void schedule(final int id, final Runnable runnable, long delay, TimeUnit unit) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mScheduled.remove(id, this)) {
                    runnable.run();
                }
            }
        };
        cancel(id);
        mScheduled.put(id, task);
        mHandler.postDelayed(task, unit.toMillis(delay));
    }

    public void cancel(int id) {
        Runnable task = mScheduled.remove(id);
        if (task != null) {
            mHandler.removeCallbacks(task);
        }
    }
}
