// Stand-in for outside code: the metrics library's event types.
package com.amazon.client.metrics;

public enum MetricEventType {
    AGGREGATING
}
