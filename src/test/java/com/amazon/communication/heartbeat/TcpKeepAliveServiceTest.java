/*
 * Runs the whole service under Robolectric against the loopback server, steering time through the
 * main looper and checking what ends up in the result store and the logs. A probe counts as
 * success once a connection has been held for 30 minutes. It counts as failure when the connection
 * drops and 30 seconds then pass with no connectivity change.
 */
package com.amazon.communication.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TcpKeepAliveServiceTest extends LoopbackTestBase
{
    private static final Duration KEEP_ALIVE_DURATION = Duration.ofMinutes(30);
    private static final Duration DISCONNECT_THRESHOLD = Duration.ofSeconds(30);

    private ServiceController<TcpKeepAliveService> mService;

    /**
     * Tests that destroy the service themselves leave mService null, so the service is destroyed
     * here only once.
     */
    @After
    public void tearDownService() {
        if (mService != null) {
            destroy();
        }
    }

    private void create() {
        mService = Robolectric.buildService(TcpKeepAliveService.class).create();
    }

    private void destroy() {
        mService.destroy();
        mService = null;
    }

    /**
     * Starts the service on Wi-Fi and waits until the connection is held and its close timer set.
     */
    private void startWifiProbe() throws InterruptedException {
        setWifi(BSSID);
        create();
        // Waiting for the 30-minute timer as well as the open connection makes sure the checker
        // has taken the connection before the test moves time.
        awaitTimer(KEEP_ALIVE_DURATION);
        waitFor("the server to hold the connection", () -> mServer.openCount() == 1);
    }

    @Test
    public void startProbesCurrentWifiAndStoresSuccessAfterThirtyMinutes() throws Exception {
        startWifiProbe();

        idleFor(KEEP_ALIVE_DURATION);
        // Polled, since the result may be written after idleFor returns.
        waitFor("success stored", () -> mStore.contains(WIFI_KEY));
        assertEquals("{\"status\":\"success\"}", mStore.getString(WIFI_KEY, null));
        waitFor("connection closed", () -> mServer.openCount() == 0);
        // Destroyed before the log check so that the reporter has logged its counts.
        destroy();
        assertTrue(logged("CountTcpKeepAliveCheckerSuccess=1"));
    }

    @Test
    public void otherNetworkIsKeyedByTypeName() throws Exception {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                                           ConnectivityManager.TYPE_MOBILE, 0, true,
                                                           NetworkInfo.State.CONNECTED);
        // The shadow leaves the type name, which keys the network, unset.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        setNetwork(mobile);
        create();
        awaitTimer(KEEP_ALIVE_DURATION);

        idleFor(KEEP_ALIVE_DURATION);
        // A network other than Wi-Fi is keyed by its type name alone.
        waitFor("success stored", () -> mStore.contains("MOBILE"));
    }

    @Test
    public void dropWithoutConnectivityChangeStoresFailure() throws Exception {
        startWifiProbe();

        mServer.dropAll();
        // The drop starts a 30 s timer. The test waits until that timer is set, so that moving
        // time by 30 s fires it.
        awaitTimer(DISCONNECT_THRESHOLD);
        idleFor(DISCONNECT_THRESHOLD);
        waitFor("failure stored", () -> mStore.contains(WIFI_KEY));
        assertEquals("{\"status\":\"failure\"}", mStore.getString(WIFI_KEY, null));
        waitFor("connection closed", () -> mServer.openCount() == 0);
        destroy();
        assertTrue(logged("CountTcpKeepAliveCheckerFailure=1"));
    }

    @Test
    public void dropPutDownToConnectivityChangeStoresNothing() throws Exception {
        startWifiProbe();

        mServer.dropAll();
        awaitTimer(DISCONNECT_THRESHOLD);
        // The change arrives while the 30 s timer is pending, so when the timer fires the drop is
        // not counted.
        broadcastConnectivityChange();
        idleFor(DISCONNECT_THRESHOLD);
        waitFor("the drop put down to the change", () -> logged("disconnected because of connectivity change"));
        assertTrue(mStore.getAll().isEmpty());
    }

    @Test
    public void lostConnectivityAbandonsProbeAndNetworkIsProbedAgain() throws Exception {
        startWifiProbe();

        // With no active network, the broadcast makes the checker give up the probe and close its
        // connection.
        setNetwork(null);
        broadcastConnectivityChange();
        waitFor("connection closed", () -> mServer.openCount() == 0);
        setWifi(BSSID);
        broadcastConnectivityChange();
        // Two accepted connections with one open means a fresh connection was made after the first
        // one closed.
        waitFor("a second connection", () -> mServer.openCount() == 1 && mServer.acceptedCount() == 2);
        assertTrue(mStore.getAll().isEmpty());
    }

    @Test
    public void noProbeForStoredNetworkWifiWithoutBssidOrNoNetwork() throws Exception {
        // A stored result stops a new probe on that network, and its status is logged instead.
        mStore.edit().putString(WIFI_KEY, "{\"status\":\"failure\"}").commit();
        setWifi(BSSID);
        create();
        destroy();
        // Wi-Fi without a BSSID gives no network key, and no network at all gives no connectivity.
        // Neither case may reach WaitingConnection.
        setWifi(null);
        create();
        destroy();
        setNetwork(null);
        create();
        destroy();

        assertTrue(logged("status={\"status\":\"failure\"}"));
        assertTrue(logged("network key is null"));
        assertTrue(logged("no connectivity"));
        assertFalse(logged("to=WaitingConnection"));
        assertEquals(0, mServer.acceptedCount());
    }

    @Test
    public void disabledCheckerMakesNoConnection() throws Exception {
        System.setProperty(ENABLED_SETTING, "false");
        setWifi(BSSID);
        create();
        // Even a change broadcast doesn't make a disabled checker connect.
        broadcastConnectivityChange();
        destroy();

        assertFalse(logged("to=WaitingConnection"));
        assertEquals(0, mServer.acceptedCount());
        assertTrue(mStore.getAll().isEmpty());
    }

    @Test
    public void shutdownClosesConnectionAndCancelsTimers() throws Exception {
        startWifiProbe();

        destroy();
        assertTrue(logged("to=Shutdown"));
        assertTrue(logged("report TComm/TcpKeepAliveChecker"));
        waitFor("connection closed", () -> mServer.openCount() == 0);
        // Moving past both the 30-minute and the 30 s delays with nothing stored shows that no
        // timer outlived destroy.
        idleFor(KEEP_ALIVE_DURATION.plus(DISCONNECT_THRESHOLD));
        assertTrue(mStore.getAll().isEmpty());
        // One accepted connection means no reconnect happened after shutdown.
        assertEquals(1, mServer.acceptedCount());
    }
}
