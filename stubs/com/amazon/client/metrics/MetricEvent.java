// Stand-in for outside code: a metrics library event whose counters are summed.
package com.amazon.client.metrics;

import java.util.TreeMap;

public class MetricEvent
{
    private final String mName;
    private final TreeMap<String, Long> mCounters = new TreeMap<String, Long>();

    MetricEvent(String program, String source, MetricEventType type) {
        mName = program + "/" + source + " " + type;
    }

    public synchronized void addCounter(String name, long value) {
        mCounters.merge(name, value, Long::sum);
    }

    @Override
    public synchronized String toString() {
        return mName + " " + mCounters;
    }
}
