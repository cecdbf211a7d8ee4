/*
 * Holds one TCP connection open while watching is on. Each attempt runs on a single-thread
 * executor, whose thread then blocks in awaitDrop for as long as the connection lasts. Retries are
 * timed on the main looper by the BackoffScheduler and only enqueue the next attempt back on the
 * executor. Listeners are called outside the lock, once with the socket connected and once after
 * it drops.
 */
package com.amazon.communication;

import com.amazon.communication.socket.ConnectReason;
import com.amazon.communication.socket.ProtocolSocket;
import com.amazon.communication.socket.ProtocolSocket.ProtocolSocketStateListener;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one TCP connection to the endpoint up while watching. Connecting and waiting for the drop
 * happen on the watchdog's own thread. Each connect and each drop is passed to every listener, and
 * a drop or a failed connect is retried after a delay that doubles up to MAX_RETRY_DELAY_MS.
 */
public class AlwaysOnSocketWatchdog
{
    private static final DPLogger log = new DPLogger("TComm.AlwaysOnSocketWatchdog");

    /**
     * Because each schedule doubles the delay and caps it at five minutes, the delays run 1 s, 2
     * s, 4 s and so on up to 256 s, then stay at 300 s.
     */
    private static final long MIN_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(5);

    private final String mHost;
    private final int mPort;
    private final BackoffScheduler mScheduler;
    private final ExecutorService mExecutor;
    private final CopyOnWriteArrayList<ProtocolSocketStateListener> mListeners;

    // Guarded by this object's lock.
    private boolean mWatching;
    /**
     * The connected socket, or null while connecting, waiting to retry or stopped. connectAndWatch
     * compares against it to tell a drop from a close by stopWatching.
     */
    private ProtocolSocket mSocket;
    private long mRetryDelayMs;

    public AlwaysOnSocketWatchdog(String host, int port, BackoffScheduler scheduler) {
        mHost = host;
        mPort = port;
        mScheduler = scheduler;
        mExecutor = Executors.newSingleThreadExecutor();
        mListeners = new CopyOnWriteArrayList<ProtocolSocketStateListener>();
    }

    public void addSocketStateListener(ProtocolSocketStateListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeSocketStateListener(ProtocolSocketStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A call while already watching only logs, so the delay is not reset and no second connect is
     * queued.
     */
    public synchronized void startWatching(ConnectReason.ReasonString reason) {
        log.info("startWatching", "start watching", "reason", reason, "watching", mWatching);
        if (!mWatching) {
            mWatching = true;
            mRetryDelayMs = MIN_RETRY_DELAY_MS;
            enqueueConnect();
        }
    }

    public synchronized void stopWatching() {
        if (mWatching) {
            log.info("stopWatching", "stop watching");
            mWatching = false;
            // The retry is scheduled under this object's hashCode, so the same id cancels a
            // pending retry.
            mScheduler.cancel(hashCode());
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        }
    }

    /**
     * shutdown does not interrupt a task blocked in awaitDrop. That thread stays busy until the
     * connection drops or stopWatching closes it.
     */
    public void release() {
        mExecutor.shutdown();
    }

    private void enqueueConnect() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectAndWatch();
            }
        });
    }

    private void connectAndWatch() {
        // A new Socket is made for each attempt, since a java.net.Socket that has been closed
        // can't be connected again.
        ProtocolSocket socket = new ProtocolSocket(new Socket());
        try {
            socket.connect(mHost, mPort);
        } catch (IOException e) {
            log.info("connectAndWatch", "connect failed", "message", e.getMessage());
            socket.close();
            scheduleRetry();
            return;
        }
        synchronized (this) {
            // stopWatching ran while connect was blocked, so the new connection is closed without
            // notifying anyone.
            if (!mWatching) {
                socket.close();
                return;
            }
            log.info("connectAndWatch", "connected", "port", mPort);
            mSocket = socket;
            mRetryDelayMs = MIN_RETRY_DELAY_MS;
        }
        notifyListeners(socket);
        socket.awaitDrop();
        synchronized (this) {
            // stopWatching closed it, so it is not a drop.
            if (mSocket != socket) {
                return;
            }
            log.info("connectAndWatch", "connection dropped");
            mSocket = null;
        }
        // awaitDrop has closed the socket, so listeners now read DISCONNECTED. A failed connect
        // returns before this point and so notifies nothing.
        notifyListeners(socket);
        scheduleRetry();
    }

    /**
     * Does nothing once watching has stopped, which ends the retry loop.
     */
    private synchronized void scheduleRetry() {
        if (mWatching) {
            log.info("scheduleRetry", "retry scheduled", "delay ms", mRetryDelayMs);
            mScheduler.schedule(hashCode(), new Runnable() {
                @Override
                public void run() {
                    enqueueConnect();
                }
            }, mRetryDelayMs, TimeUnit.MILLISECONDS);
            // Doubles after scheduling, so the delay just used is the one logged. For example,
            // after a fresh connect and a drop the retry waits 1 s, and a failure after that waits
            // 2 s.
            mRetryDelayMs = Math.min(mRetryDelayMs * 2, MAX_RETRY_DELAY_MS);
        }
    }

    private void notifyListeners(ProtocolSocket socket) {
        for (ProtocolSocketStateListener listener : mListeners) {
            listener.notifyStateChanged(socket);
        }
    }
}
