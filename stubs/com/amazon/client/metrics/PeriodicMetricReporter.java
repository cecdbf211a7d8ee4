// Stand-in for outside code: the metrics library's reporter, which logs instead of uploading.
package com.amazon.client.metrics;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Logs every tracked event's counters once a period, and once more when its tracking stops.
 */
public class PeriodicMetricReporter
{
    private static final String TAG = "PeriodicMetricReporter";

    private final CopyOnWriteArraySet<MetricEvent> mEvents = new CopyOnWriteArraySet<MetricEvent>();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();

    public PeriodicMetricReporter(long period, TimeUnit unit) {
        mTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (MetricEvent event : mEvents) {
                    Log.i(TAG, "report " + event);
                }
            }
        }, period, period, unit);
    }

    public MetricEvent createTrackedMetricEvent(String program, String source, MetricEventType type) {
        MetricEvent event = new MetricEvent(program, source, type);
        mEvents.add(event);
        return event;
    }

    public void stopTrackingMetricEvent(MetricEvent event) {
        if (mEvents.remove(event)) {
            Log.i(TAG, "report " + event);
        }
    }

    public void shutdown() {
        mTimer.shutdown();
    }
}
