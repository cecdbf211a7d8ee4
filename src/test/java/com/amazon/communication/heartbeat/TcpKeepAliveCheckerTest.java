/*
 * Tests the checker's keep-alive setup with a watchdog that never connects by itself. startChecker
 * connects the test's own socket to the loopback server, and the watchdog hands that socket
 * straight to the checker. The socket's options can then be read afterwards, or made to fail by
 * closing the socket first.
 */
package com.amazon.communication.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.communication.AlwaysOnSocketWatchdog;
import com.amazon.communication.BackoffScheduler;
import com.amazon.communication.ConnectivityManagerWrapper;
import com.amazon.communication.ConnectivityMonitor;
import com.amazon.communication.socket.ConnectReason;
import com.amazon.communication.socket.ProtocolSocket;
import com.amazon.communication.socket.ProtocolSocket.ProtocolSocketStateListener;
import com.amazon.communication.wifi.WifiManagerWrapper;

import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.net.ExtendedSocketOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpKeepAliveCheckerTest extends LoopbackTestBase
{
    private final Socket mSocket = new Socket();
    /**
     * Counts startWatching calls, one for each time the checker asks for a connection.
     */
    private final AtomicInteger mStarts = new AtomicInteger();

    /**
     * Starts a checker on Wi-Fi whose watchdog hands it the test's socket, connected.
     */
    private void startChecker(boolean closeSocket) throws Exception {
        String[] endpoint = mServer.endpoint().split(":");
        final ProtocolSocket socket = new ProtocolSocket(mSocket);
        socket.connect(endpoint[0], Integer.parseInt(endpoint[1]));
        if (closeSocket) {
            // Closes the raw socket rather than the ProtocolSocket, so the checker still reads
            // CONNECTED but setting any option fails.
            mSocket.close();
        }
        // Only the listener and startWatching are overridden. The null host, zero port and null
        // scheduler are only stored by the constructor, since the connect path that would use them
        // never runs.
        AlwaysOnSocketWatchdog watchdog = new AlwaysOnSocketWatchdog(null, 0, null) {
            private ProtocolSocketStateListener mListener;

            @Override
            public void addSocketStateListener(ProtocolSocketStateListener listener) {
                mListener = listener;
            }

            @Override
            public void startWatching(ConnectReason.ReasonString reason) {
                mStarts.incrementAndGet();
                // The listener is called at once, before startWatching returns.
                mListener.notifyStateChanged(socket);
            }
        };
        setWifi(BSSID);
        ConnectivityManagerWrapper connectivityManager = new ConnectivityManagerWrapper(mContext);
        new TcpKeepAliveChecker(watchdog, new ConnectivityMonitor(mContext, connectivityManager), connectivityManager,
                                new WifiManagerWrapper(mContext), Executors.newSingleThreadExecutor(),
                                new BackoffScheduler(), new PeriodicMetricReporter(1, TimeUnit.HOURS), mContext);
    }

    @Test
    public void keepAliveIsSetToIdle60Interval60Count5() throws Exception {
        startChecker(false);
        awaitTimer(Duration.ofMinutes(30));

        assertTrue(mSocket.getKeepAlive());
        // Probing starts after 60 s idle, then 5 probes go 60 s apart, so a silent peer is dropped
        // after about 60 + 5 × 60 = 360 s.
        assertEquals(60, (int) mSocket.getOption(ExtendedSocketOptions.TCP_KEEPIDLE));
        assertEquals(60, (int) mSocket.getOption(ExtendedSocketOptions.TCP_KEEPINTERVAL));
        assertEquals(5, (int) mSocket.getOption(ExtendedSocketOptions.TCP_KEEPCOUNT));
    }

    @Test
    public void keepAliveThatCantBeEnabledLeavesCheckerIdleAndStoresNothing() throws Exception {
        startChecker(true);
        waitFor("Idle", () -> logged("can't enable keep alive") && logged("to=Idle"));

        broadcastConnectivityChange();
        // A connectivity change makes the checker ask the watchdog again, so a second start shows
        // that Idle still reacts to changes.
        waitFor("a second probe", () -> mStarts.get() == 2);
        assertTrue(mStore.getAll().isEmpty());
    }
}
