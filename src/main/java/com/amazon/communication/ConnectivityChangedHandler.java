package com.amazon.communication;

/**
 * Told by {@link ConnectivityMonitor} of each connectivity change.
 */
public interface ConnectivityChangedHandler
{
    void onConnectivityChanged();
}
