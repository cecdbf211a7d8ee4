/*
 * Probes whether the current network keeps an idle TCP connection alive: when connectivity appears
 * on a network with no recorded result, it asks the watchdog to connect, turns on TCP keep-alive
 * once the socket reports CONNECTED, and records "success" under that network's key if the
 * connection survives 30 minutes. If the socket drops and 30 seconds later the connectivity
 * session counter has not moved, it records "failure" instead. Listener callbacks and timer
 * expiries never act directly; each posts a task to mExecutor, and those tasks drive the Idle,
 * WaitingConnection, KeepingConnection and Shutdown states through switchState.
 */
package com.amazon.communication.heartbeat;

import amazon.communication.connection.KeepAlive;
import amazon.communication.connection.Policy;
import amazon.communication.connection.Purpose;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.communication.AlwaysOnSocketWatchdog;
import com.amazon.communication.BackoffScheduler;
import com.amazon.communication.ConnectivityChangedHandler;
import com.amazon.communication.ConnectivityManagerWrapper;
import com.amazon.communication.ConnectivityMonitor;
import com.amazon.communication.socket.ConnectReason;
import com.amazon.communication.socket.ProtocolSocket;
import com.amazon.communication.socket.ProtocolSocket.ProtocolSocketState;
import com.amazon.communication.socket.ProtocolSocket.ProtocolSocketStateListener;
import com.amazon.communication.wifi.WifiManagerWrapper;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.dp.logger.DPLogger;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpKeepAliveChecker
{
    private static final DPLogger log = new DPLogger("TComm.TcpKeepAliveChecker");

    private static final String METRICS_SOURCE_NAME = "TcpKeepAliveChecker";
    /**
     * SharedPreferences file that maps a network key to a JSON status string; any stored value
     * stops that network from being probed again.
     */
    private static final String STORE_NAME = "com.amazon.communication.tcp_keep_alive";

    private static final String SETTINGS_KEY_PREFIX = "TcpKeepAliveChecker_";
    private static final String SETTINGS_ENABLED_KEY = SETTINGS_KEY_PREFIX + "enabled";
    private static final boolean SETTINGS_ENABLED_DEFAULT = true;

    /**
     * Number of unanswered keep-alive probes, passed to enableKeepAlive.
     */
    private static final int KEEP_ALIVE_COUNT = 5;
    /**
     * Converted to seconds in enableKeepAlive (60000 ms becomes 60) and used there as both the
     * idle time and the probe interval.
     */
    private static final int KEEP_ALIVE_INTERVAL_MS = (int) TimeUnit.MINUTES.toMillis(1);
    /**
     * How long a connection must stay up in KeepingConnection before onCloseConnection records
     * success.
     */
    private static final int KEEP_ALIVE_DURATION_MS = (int) TimeUnit.MINUTES.toMillis(30);
    /**
     * Delay between a socket leaving CONNECTED and onDisconnectCheck deciding what caused it.
     */
    private static final int DISCONNECT_THRESHOLD_MS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Read again on every connectivity and socket event, with a default of true.
     */
    private static final SettingBoolean ENABLED = new SettingBoolean(SettingsNamespace.AppLocal,
                                                                     SETTINGS_ENABLED_KEY,
                                                                     SETTINGS_ENABLED_DEFAULT);

    public static final Purpose PURPOSE = new Purpose("TcpKeepAliveChecker");
    public static final Policy POLICY = (new Policy.Builder())
            // This policy does not use cleartext messages
            .setIsClearText(false)
            // This policy does not demand low latency
            .setIsLowLatencyNecessary(false)
            // This policy does not require the server to be request/response
            .setIsRequestResponseOnly(false)
            // This policy does need dedicated connection
            .setIsDedicated(true)
            // This policy does not require a non anonymous credential
            .setIsAnonymousCredentialsAllowed(true)
            .setPurpose(PURPOSE)
            // The connection is not kept alive by the policy itself.
            .setKeepAlive(KeepAlive.NONE)
            .build();

    private final AlwaysOnSocketWatchdog mWatchdog;
    private final ConnectivityMonitor mConnectivityMonitor;
    private final ConnectivityManagerWrapper mConnectivityManager;
    private final WifiManagerWrapper mWifiManager;
    private final ExecutorService mExecutor;
    private final BackoffScheduler mScheduler;
    private final PeriodicMetricReporter mMetricReporter;
    private final MetricEvent mMetricEvent;
    /**
     * Private preferences that persist results across restarts.
     */
    private final SharedPreferences mStore;
    private final EventListener mEventListener;
    /**
     * Pending disconnect checks; more than one can build up, and cancelTasks cancels and clears
     * them all.
     */
    private final ArrayList<Future<?>> mScheduledTasks;

    /**
     * Incremented on every connectivity event, so a change between two reads means at least one
     * event arrived in between.
     */
    private long mConnectivitySessionId;
    /**
     * Copy of mConnectivitySessionId taken when the connection is established, later compared
     * against it by onDisconnectCheck.
     */
    private long mSocketSessionId;
    private String mNetworkKey;
    /**
     * Held apart from mScheduledTasks so the KeepingConnection to WaitingConnection transition can
     * cancel only this timer while the disconnect check it just scheduled keeps running.
     */
    private Future<?> mCloseConnectionTask;
    /**
     * Changed only by switchState, which is called from the handler tasks run on mExecutor.
     */
    private State mState;

    /**
     * Creating the checker registers it for events and queues an initial connectivity evaluation;
     * the owner must call shutdown to release the watchdog and stop metric tracking.
     */
    public TcpKeepAliveChecker(AlwaysOnSocketWatchdog watchdog,
                               ConnectivityMonitor connectivityMonitor,
                               ConnectivityManagerWrapper connectivityManager,
                               WifiManagerWrapper wifiManager,
                               ExecutorService executor,
                               BackoffScheduler scheduler,
                               PeriodicMetricReporter metricReporter,
                               Context context) {
        mWatchdog = watchdog;
        mConnectivityMonitor = connectivityMonitor;
        mConnectivityManager = connectivityManager;
        mWifiManager = wifiManager;
        mExecutor = executor;
        mScheduler = scheduler;
        mMetricReporter = metricReporter;
        mMetricEvent = metricReporter.createTrackedMetricEvent("TComm",
                                                               METRICS_SOURCE_NAME,
                                                               MetricEventType.AGGREGATING);
        mStore = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        mEventListener = new EventListener();
        mScheduledTasks = new ArrayList<Future<?>>();
        mState = State.Idle;

        // Listeners are registered before the first evaluation is queued, so no event raised after
        // construction is lost.
        mWatchdog.addSocketStateListener(mEventListener);
        mConnectivityMonitor.registerConnectivityChangedHandler(mEventListener);
        // Evaluate the current connectivity right away.
        enqueueConnectivityChanged();
    }

    /**
     * Deregisters at once so no new events are queued, then leaves the actual teardown to a queued
     * task that runs after any handlers already waiting on the executor.
     */
    public void shutdown() {
        log.info("shutdown", "shutdown initiated");
        mConnectivityMonitor.deregisterConnectivityChangedHandler(mEventListener);
        mWatchdog.removeSocketStateListener(mEventListener);
        enqueueShutdown();
    }

    /**
     * Runs the entry actions for the target state, chosen by the current state, and only then
     * stores the new state; a transition to the same state or out of Shutdown throws.
     */
    private void switchState(State state) {
        log.info("switchState", "switch state", "from", mState, "to", state);
        if (mState == state) {
            throw new IllegalStateException("Already in state " + mState);
        }
        if (mState == State.Shutdown) {
            throw new IllegalStateException("Can't switch state from " + mState);
        }
        switch (state) {
            case Idle:
                mWatchdog.stopWatching();
                cancelTasks();
                break;
            case WaitingConnection:
                // From Idle the watchdog is asked to start a connection; from KeepingConnection
                // the socket has dropped and the watchdog is already running, so only the
                // 30-minute timer is cancelled.
                if (mState == State.Idle) {
                    mWatchdog.startWatching(ConnectReason.ReasonString.ClientInitiated);
                } else if (mState == State.KeepingConnection) {
                    cancelCloseConnectionTask();
                } else {
                    throw new IllegalStateException("Unsupported transition from state " + mState);
                }
                break;
            case KeepingConnection:
                if (mState == State.WaitingConnection) {
                    // Marks which connectivity session the connection belongs to, for the later
                    // disconnect check.
                    mSocketSessionId = mConnectivitySessionId;
                    scheduleCloseConnection(KEEP_ALIVE_DURATION_MS, TimeUnit.MILLISECONDS);
                } else {
                    throw new IllegalStateException("Unsupported transition from state " + mState);
                }
                break;
            // Repeats the deregistration from shutdown, then releases the watchdog and cancels
            // every timer; after this every further switchState call throws.
            case Shutdown:
                mConnectivityMonitor.deregisterConnectivityChangedHandler(mEventListener);
                mWatchdog.removeSocketStateListener(mEventListener);
                mWatchdog.stopWatching();
                mWatchdog.release();
                mMetricReporter.stopTrackingMetricEvent(mMetricEvent);
                cancelTasks();
                break;
            default:
                throw new IllegalStateException("Unsupported state " + state);
        }
        mState = state;
    }

    /**
     * Decides whether to start a probe, stop one or do nothing, based on the enabled setting,
     * connectivity, and whether the current network already has a result.
     */
    private void onConnectivityChanged() {
        // Bumped before any branch, so even events that change no state make a pending disconnect
        // check count as a connectivity change.
        mConnectivitySessionId++;
        // ENABLED is read on every event, so turning it off moves an active probe to Idle on the
        // next event, and keeps an Idle checker Idle.
        if (!ENABLED.getValue()) {
            if (mState != State.Idle) {
                switchState(State.Idle);
            }
        } else if (mConnectivityMonitor.isConnectivityPossible()) {
            log.debug("onConnectivityChanged", "have connectivity", "session", mConnectivitySessionId);
            // Only an Idle checker starts a probe; with connectivity present, WaitingConnection
            // and KeepingConnection ignore the event, and the network key is not re-read.
            switch (mState) {
                case Idle:
                    mNetworkKey = getNetworkKey();
                    if (mNetworkKey == null) {
                        log.debug("onConnectivityChanged", "network key is null");
                    } else {
                        // Only a network with no stored result is probed; one that already
                        // recorded success or failure stays Idle.
                        String status = mStore.getString(mNetworkKey, null);
                        log.info("onConnectivityChanged", "network", "key", mNetworkKey, "status", status);
                        if (status == null) {
                            switchState(State.WaitingConnection);
                        }
                    }
                    break;
            }
        } else {
            log.debug("onConnectivityChanged", "no connectivity", "session", mConnectivitySessionId);
            // Losing connectivity abandons a probe in progress without recording anything, and the
            // move to Idle cancels its timers.
            switch (mState) {
                case WaitingConnection:
                case KeepingConnection:
                    switchState(State.Idle);
                    break;
            }
        }
    }

    /**
     * Turns socket transitions into checker transitions: CONNECTED while waiting starts
     * keep-alive, and anything else while keeping starts the disconnect grace period.
     */
    private void onSocketStateChanged(ProtocolSocket socket) {
        // If the setting is off and the checker is Idle, control falls through to the normal path,
        // where an Idle state matches no case and nothing happens.
        if (!ENABLED.getValue() && mState != State.Idle) {
            switchState(State.Idle);
        } else {
            ProtocolSocketState state = socket.socketState();
            log.debug("onSocketStateChanged", "socket state changed", "socket state", state, "state", mState);
            if (ProtocolSocketState.CONNECTED == state) {
                switch (mState) {
                    case WaitingConnection:
                        try {
                            // Keep-alive is enabled before the state switch so that a
                            // SocketException sends the checker to Idle without ever starting the
                            // 30-minute timer.
                            enableKeepAlive(socket);
                            switchState(State.KeepingConnection);
                        } catch (SocketException e) {
                            log.error("onSocketStateChanged", "can't enable keep alive", e);
                            switchState(State.Idle);
                        }
                        break;
                }
            } else {
                switch (mState) {
                    case KeepingConnection:
                        // The check is scheduled with the session id captured at connect time,
                        // before switchState changes anything.
                        scheduleDisconnectCheck(mSocketSessionId, DISCONNECT_THRESHOLD_MS, TimeUnit.MILLISECONDS);
                        switchState(State.WaitingConnection);
                        break;
                }
            }
        }
    }

    /**
     * Runs 30 seconds after a drop. Example: the connection was made in session 3; a connectivity
     * event raises the counter to 4; the check, carrying 3, sees a mismatch, logs it and leaves
     * the state and store unchanged, so the probe keeps waiting for a reconnection. With no event,
     * 3 equals 3 and failure is recorded. A move to Idle or Shutdown cancels pending checks, so
     * only the two connection states are accepted here.
     */
    private void onDisconnectCheck(long socketSessionId) {
        switch (mState) {
            case WaitingConnection:
            case KeepingConnection:
                if (socketSessionId != mConnectivitySessionId) {
                    log.info("onDisconnectCheck", "disconnected because of connectivity change",
                             "network key", mNetworkKey);
                } else {
                    log.info("onDisconnectCheck", "disconnected because of keep alive failure",
                             "network key", mNetworkKey);
                    // commit writes synchronously, so the result is stored before the switch to
                    // Idle.
                    mStore.edit()
                          .putString(mNetworkKey, getNetworkValue(false))
                          .commit();
                    mMetricEvent.addCounter("CountTcpKeepAliveCheckerFailure", 1);
                    switchState(State.Idle);
                }
                break;
            default:
                throw new IllegalStateException("Can't be in state " + mState);
        }
    }

    /**
     * Runs when the 30-minute timer fires; the timer is cancelled on every move out of
     * KeepingConnection, so that is the only state accepted here.
     */
    private void onCloseConnection() {
        switch (mState) {
            case KeepingConnection:
                log.info("onCloseConnection", "keep alive succeeded", "network key", mNetworkKey);
                // Records success under the key read when the probe started, not the current
                // network.
                mStore.edit()
                      .putString(mNetworkKey, getNetworkValue(true))
                      .commit();
                mMetricEvent.addCounter("CountTcpKeepAliveCheckerSuccess", 1);
                switchState(State.Idle);
                break;
            default:
                throw new IllegalStateException("Can't be in state " + mState);
        }
    }

    private void enqueueShutdown() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                switchState(State.Shutdown);
            }
        });
    }

    /**
     * Every enqueue method wraps its handler in a Runnable on mExecutor, so handlers never run on
     * the listener or scheduler thread that raised the event.
     */
    private void enqueueConnectivityChanged() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onConnectivityChanged();
            }
        });
    }

    private void enqueueSocketStateChanged(final ProtocolSocket socket) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onSocketStateChanged(socket);
            }
        });
    }

    private void enqueueDisconnectCheck(final long socketSessionId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onDisconnectCheck(socketSessionId);
            }
        });
    }

    private void enqueueCloseConnection() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onCloseConnection();
            }
        });
    }

    /**
     * Scheduler expiry does not call the handler directly: ScheduledFuture first moves to
     * mExecutor, and its runnable then enqueues onDisconnectCheck as another executor task.
     */
    private void scheduleDisconnectCheck(final long socketSessionId, long delay, TimeUnit unit) {
        mScheduledTasks.add(ScheduledFuture.schedule(mScheduler, mExecutor, delay, unit, new Runnable() {
            @Override
            public void run() {
                enqueueDisconnectCheck(socketSessionId);
            }
        }));
    }

    /**
     * Replaces mCloseConnectionTask without cancelling the old one; the transitions that reach
     * KeepingConnection all pass through cancelTasks or cancelCloseConnectionTask first.
     */
    private void scheduleCloseConnection(long delay, TimeUnit unit) {
        mCloseConnectionTask = ScheduledFuture.schedule(mScheduler, mExecutor, delay, unit, new Runnable() {
            @Override
            public void run() {
                enqueueCloseConnection();
            }
        });
    }

    /**
     * cancel(false) does not interrupt a task that is already running; such a task can still
     * enqueue its handler.
     */
    private void cancelTasks() {
        for (Future<?> future : mScheduledTasks) {
            future.cancel(false);
        }
        mScheduledTasks.clear();
        cancelCloseConnectionTask();
    }

    private void cancelCloseConnectionTask() {
        if (mCloseConnectionTask != null) {
            mCloseConnectionTask.cancel(false);
            mCloseConnectionTask = null;
        }
    }

    /**
     * Returns a key for the current network, or null when the BSSID or the active network info is
     * unavailable, in which case onConnectivityChanged stays Idle.
     */
    private String getNetworkKey() {
        String key = null;
        if (mConnectivityMonitor.isWiFiAvailable()) {
            String bssid = mWifiManager.getBssid();
            if (bssid != null) {
                // The BSSID is reduced to its String hashCode in lowercase hex; a hash of 255
                // gives "wifi-ff", and a negative hash such as -1 prints as "ffffffff".
                key = "wifi-" + String.format("%x", bssid.hashCode());
            }
        } else {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Non-Wi-Fi networks share one key per type name, so every network of that type
                // shares one stored result.
                key = networkInfo.getTypeName();
            }
        }
        return key;
    }

    /**
     * Builds the stored value, for example {"status":"success"}; if put fails, the error is logged
     * and "{}" is returned.
     */
    private String getNetworkValue(boolean success) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", success ? "success" : "failure");
        } catch (JSONException e) {
            log.error("getNetworkValue", "json failure", e);
        }
        return json.toString();
    }

    /**
     * The same 60-second value is passed for both the idle time and the probe interval.
     */
    private void enableKeepAlive(ProtocolSocket socket) throws SocketException {
        int interval = (int) TimeUnit.MILLISECONDS.toSeconds(KEEP_ALIVE_INTERVAL_MS);
        socket.enableKeepAlive(interval, interval, KEEP_ALIVE_COUNT);
    }

    private enum State {
        Idle, WaitingConnection, KeepingConnection, Shutdown
    }

    /**
     * Adapts both listener interfaces to the enqueue methods so the outer class keeps no public
     * callback methods.
     */
    private class EventListener implements ProtocolSocketStateListener, ConnectivityChangedHandler {

        @Override
        public void onConnectivityChanged() {
            enqueueConnectivityChanged();
        }

        @Override
        public void notifyStateChanged(ProtocolSocket socket) {
            enqueueSocketStateChanged(socket);
        }
    }

    /**
     * A timer entry that runs in two steps: the BackoffScheduler calls run in Scheduled state,
     * which resubmits the object to the executor as Queued, and the executor's call then runs the
     * wrapped runnable. Cancelling goes to the scheduler or to the executor's future, depending on
     * which step has been reached.
     */
    private static class ScheduledFuture implements Runnable, Future<Object> {

        private enum State {
            Scheduled, Queued, Running, Done, Canceled
        }

        /**
         * Registers under registrationId so cancel can later remove the same entry from the
         * scheduler.
         */
        public static Future<?> schedule(BackoffScheduler scheduler, ExecutorService executor, long delay, TimeUnit unit,
                Runnable runnable) {
            ScheduledFuture future = new ScheduledFuture(scheduler, executor, runnable);
            scheduler.schedule(future.registrationId(), future, delay, unit);
            return future;
        }

        private final BackoffScheduler mScheduler;
        private final ExecutorService mExecutor;
        private final Runnable mRunnable;

        // State can be modified from multiple threads so all its reads and modifications
        // must be synchronized.
        private State mState;
        /**
         * The executor's future, set when the Scheduled step submits this object and used by
         * cancel in Queued state.
         */
        private Future<?> mQueuedTask;

        public ScheduledFuture(BackoffScheduler scheduler, ExecutorService executor, Runnable runnable) {
            mScheduler = scheduler;
            mExecutor = executor;
            mRunnable = runnable;
            mState = State.Scheduled;
        }

        /**
         * Derived from hashCode, which this class does not override.
         */
        public int registrationId() {
            return hashCode();
        }

        @Override
        public void run() {
            // The state decision is made under the lock, and the wrapped runnable runs outside it,
            // so cancel can still answer during a long run.
            synchronized (this) {
                switch (mState) {
                    case Scheduled:
                        mState = State.Queued;
                        // Returns at once: the executor calls run again, and that call finds the
                        // Queued state and runs the runnable.
                        mQueuedTask = mExecutor.submit(this);
                        return;
                    case Queued:
                        mState = State.Running;
                        break;
                    case Canceled:
                        return;
                    default:
                        throw new IllegalStateException("State: " + mState);
                }
            }
            try {
                // The finally block marks the task Done even when the runnable throws.
                mRunnable.run();
            } finally {
                synchronized (this) {
                    mState = State.Done;
                }
            }
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            boolean result;
            switch (mState) {
                case Scheduled:
                    result = true;
                    mState = State.Canceled;
                    mScheduler.cancel(registrationId());
                    break;
                case Queued:
                    if (result = mQueuedTask.cancel(mayInterruptIfRunning)) {
                        mState = State.Canceled;
                    }
                    break;
                case Canceled:
                    result = true;
                    break;
                case Running:
                case Done:
                    result = false;
                    break;
                default:
                    throw new IllegalStateException("Unknown state: " + mState);
            }
            return result;
        }

        @Override
        public synchronized boolean isCancelled() {
            return mState == State.Canceled;
        }

        @Override
        public synchronized boolean isDone() {
            return mState == State.Done;
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException,
                                                              ExecutionException,
                                                              TimeoutException {
            throw new UnsupportedOperationException("Not implemented");
        }

    }

}
