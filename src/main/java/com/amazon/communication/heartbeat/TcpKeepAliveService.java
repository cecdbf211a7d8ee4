/*
 * An Android service that, when created, reads the endpoint setting and builds the shared
 * connectivity wrappers, scheduler, executor and hourly metric reporter. It hands these, with a
 * watchdog for that endpoint, to a TcpKeepAliveChecker. When destroyed it stops them in turn: the
 * checker, then the connectivity monitor, then the executor with up to ten seconds to finish, then
 * the reporter. It can't be bound, so only start and stop drive it.
 */
package com.amazon.communication.heartbeat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.communication.AlwaysOnSocketWatchdog;
import com.amazon.communication.BackoffScheduler;
import com.amazon.communication.ConnectivityManagerWrapper;
import com.amazon.communication.ConnectivityMonitor;
import com.amazon.communication.wifi.WifiManagerWrapper;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.dp.logger.DPLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Starts the TcpKeepAliveChecker and shuts it down when destroyed. Its connection goes to the
 * endpoint, host:port, that the setting TcpKeepAliveChecker_endpoint gives.
 */
public class TcpKeepAliveService extends Service
{
    private static final DPLogger log = new DPLogger("TComm.TcpKeepAliveService");

    /**
     * Defaults to null, so the setting must be present for onCreate to get a host and port.
     */
    private static final SettingString ENDPOINT = new SettingString(SettingsNamespace.AppLocal,
                                                                    "TcpKeepAliveChecker_endpoint",
                                                                    null);
    private static final long METRICS_PERIOD_MINUTES = 60;

    private ConnectivityMonitor mConnectivityMonitor;
    private ExecutorService mExecutor;
    private PeriodicMetricReporter mMetricReporter;
    private TcpKeepAliveChecker mChecker;

    @Override
    public void onCreate() {
        super.onCreate();
        String endpoint = ENDPOINT.getValue();
        log.info("onCreate", "starting", "endpoint", endpoint);
        // The last colon splits host from port. A value such as h:8443 gives host h and port 8443,
        // and a host that itself holds colons stays whole.
        int colon = endpoint.lastIndexOf(':');
        ConnectivityManagerWrapper connectivityManager = new ConnectivityManagerWrapper(this);
        // One scheduler goes to both the watchdog and the checker, so both post their timers
        // through the same main-looper handler.
        BackoffScheduler scheduler = new BackoffScheduler();
        mConnectivityMonitor = new ConnectivityMonitor(this, connectivityManager);
        mExecutor = Executors.newSingleThreadExecutor();
        mMetricReporter = new PeriodicMetricReporter(METRICS_PERIOD_MINUTES, TimeUnit.MINUTES);
        mChecker = new TcpKeepAliveChecker(new AlwaysOnSocketWatchdog(endpoint.substring(0, colon),
                                                                      Integer.parseInt(endpoint.substring(colon + 1)),
                                                                      scheduler),
                                           mConnectivityMonitor,
                                           connectivityManager,
                                           new WifiManagerWrapper(this),
                                           mExecutor,
                                           scheduler,
                                           mMetricReporter,
                                           this);
    }

    @Override
    public void onDestroy() {
        mChecker.shutdown();
        mConnectivityMonitor.stop();
        // The checker's shutdown runs on mExecutor; it is let finish before the reporter stops.
        mExecutor.shutdown();
        try {
            // If ten seconds pass first, the reporter is still shut down below.
            mExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, then carries on
            // with teardown.
            Thread.currentThread().interrupt();
        }
        mMetricReporter.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
