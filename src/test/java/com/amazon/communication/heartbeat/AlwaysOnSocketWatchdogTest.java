/*
 * Drives a real watchdog against the loopback server to check its reconnect timing and the socket
 * states its listener records.
 */
package com.amazon.communication.heartbeat;

import static org.junit.Assert.assertEquals;

import com.amazon.communication.AlwaysOnSocketWatchdog;
import com.amazon.communication.BackoffScheduler;
import com.amazon.communication.socket.ConnectReason;
import com.amazon.communication.socket.ProtocolSocket.ProtocolSocketState;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlwaysOnSocketWatchdogTest extends LoopbackTestBase
{
    @Test
    public void dropIsRetriedWithDelayDoublingFromOneSecondAfterEachConnect() throws Exception {
        String[] endpoint = mServer.endpoint().split(":");
        AlwaysOnSocketWatchdog watchdog = new AlwaysOnSocketWatchdog(endpoint[0], Integer.parseInt(endpoint[1]),
                                                                     new BackoffScheduler());
        List<ProtocolSocketState> states = new CopyOnWriteArrayList<ProtocolSocketState>();
        watchdog.addSocketStateListener(socket -> states.add(socket.socketState()));
        watchdog.startWatching(ConnectReason.ReasonString.ClientInitiated);
        waitFor("connected", () -> mServer.openCount() == 1);

        mServer.dropAll();
        // The successful connect reset the delay, so the retry after the drop is due in exactly 1
        // s.
        awaitTimer(Duration.ofSeconds(1));
        idleFor(Duration.ofSeconds(1));
        // The states recorded so far are CONNECTED, DISCONNECTED, CONNECTED.
        waitFor("reconnected", () -> states.size() == 3 && mServer.openCount() == 1);

        mServer.close();
        // With the server closed, the 1 s retry fails to connect and schedules the next attempt at
        // 2 s, which shows the doubling. The failure adds no state, so the list ends with four
        // entries.
        awaitTimer(Duration.ofSeconds(1));
        idleFor(Duration.ofSeconds(1));
        awaitTimer(Duration.ofSeconds(2));
        // Cancels the pending 2 s retry.
        watchdog.stopWatching();
        assertEquals(List.of(ProtocolSocketState.CONNECTED, ProtocolSocketState.DISCONNECTED,
                             ProtocolSocketState.CONNECTED, ProtocolSocketState.DISCONNECTED), states);
    }
}
