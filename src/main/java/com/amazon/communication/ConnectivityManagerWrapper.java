/*
 * Wraps the system connectivity service so that its active network, which is null when there is
 * none, can be read through an instance handed to other classes.
 */
package com.amazon.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityManagerWrapper
{
    private final ConnectivityManager mConnectivityManager;

    public ConnectivityManagerWrapper(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkInfo getActiveNetworkInfo() {
        return mConnectivityManager.getActiveNetworkInfo();
    }
}
