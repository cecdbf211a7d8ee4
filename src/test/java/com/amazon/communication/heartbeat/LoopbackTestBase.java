/*
 * Base for the checker and service tests. Before each test it opens a LoopbackServer, points the
 * endpoint setting at it and clears the enabled setting; after the test it closes the server.
 * Helpers set the shadowed active network and Wi-Fi info, send connectivity broadcasts, and poll
 * for conditions while running the main looper, where the scheduler's timers live.
 */
package com.amazon.communication.heartbeat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.communication.server.LoopbackServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A stand-in server per test, and waits for the program's own threads; the clock moves only by idleFor.
 */
public abstract class LoopbackTestBase
{
    static final String BSSID = "00:11:22:33:44:55";
    /**
     * The result-store key the tests expect for the Wi-Fi network whose BSSID is BSSID.
     */
    static final String WIFI_KEY = "wifi-6bdcde9a";
    /**
     * Settings reach the code under test as system properties, and this is the property name for
     * the enabled setting.
     */
    static final String ENABLED_SETTING = "TcpKeepAliveChecker_enabled";

    Context mContext;
    LoopbackServer mServer;
    SharedPreferences mStore;

    @Before
    public void setUpServer() throws Exception {
        ShadowLog.stream = System.out;
        mContext = RuntimeEnvironment.getApplication();
        mServer = new LoopbackServer();
        // The preferences the checker stores each network's result in; tests read it to see what
        // was stored.
        mStore = mContext.getSharedPreferences("com.amazon.communication.tcp_keep_alive", Context.MODE_PRIVATE);
        System.setProperty("TcpKeepAliveChecker_endpoint", mServer.endpoint());
        // Cleared so that each test starts with the setting's default unless the test sets the
        // property itself.
        System.clearProperty(ENABLED_SETTING);
    }

    @After
    public void tearDownServer() throws Exception {
        mServer.close();
    }

    void setWifi(String bssid) {
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                                 ConnectivityManager.TYPE_WIFI, 0, true,
                                                 NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /**
     * Passing null leaves no active network, which ConnectivityMonitor reads as no connectivity.
     */
    void setNetwork(NetworkInfo networkInfo) {
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(networkInfo);
    }

    void broadcastConnectivityChange() {
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver, which is delivered on the main looper, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Waits, running what is due on the main looper, until the condition holds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // idle runs only what is due at the current clock, so work posted from other threads
            // gets run without moving time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // With 1000 tries 10 ms apart, a wait gives up after about ten seconds.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until the latest timer on the main looper is due exactly after the given delay.
     */
    static void awaitTimer(final Duration delay) throws InterruptedException {
        // Only the latest scheduled task is compared, and by exact time. For example, a 1 s timer
        // posted at uptime 5000 ms matches only while uptime is still 5000 ms.
        waitFor("a timer in " + delay, () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()
                .equals(Duration.ofMillis(SystemClock.uptimeMillis()).plus(delay)));
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
