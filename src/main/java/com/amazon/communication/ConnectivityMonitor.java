package com.amazon.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes Android's connectivity broadcasts on to the registered handlers, from the time it is
 * created until {@link #stop()}. Handlers may be added and removed from any thread.
 */
public class ConnectivityMonitor
{
    private final Context mContext;
    private final ConnectivityManagerWrapper mConnectivityManager;
    private final CopyOnWriteArrayList<ConnectivityChangedHandler> mHandlers;
    private final BroadcastReceiver mReceiver;

    public ConnectivityMonitor(Context context, ConnectivityManagerWrapper connectivityManager) {
        mContext = context;
        mConnectivityManager = connectivityManager;
        mHandlers = new CopyOnWriteArrayList<ConnectivityChangedHandler>();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (ConnectivityChangedHandler handler : mHandlers) {
                    handler.onConnectivityChanged();
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        mContext.unregisterReceiver(mReceiver);
    }

    public void registerConnectivityChangedHandler(ConnectivityChangedHandler handler) {
        mHandlers.addIfAbsent(handler);
    }

    public void deregisterConnectivityChangedHandler(ConnectivityChangedHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * True when there is an active network and it is connected.
     */
    public boolean isConnectivityPossible() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is Wi-Fi.
     */
    public boolean isWiFiAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
