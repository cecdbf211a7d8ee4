package com.amazon.communication.socket;

import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import jdk.net.ExtendedSocketOptions;

/**
 * One TCP connection, and the state its watchdog last gave it.
 */
public class ProtocolSocket
{
    private static final DPLogger log = new DPLogger("TComm.ProtocolSocket");

    private static final int CONNECT_TIMEOUT_MS = 30000;

    public enum ProtocolSocketState {
        DISCONNECTED, CONNECTED
    }

    public interface ProtocolSocketStateListener {
        void notifyStateChanged(ProtocolSocket socket);
    }

    private final Socket mSocket;
    private volatile ProtocolSocketState mState = ProtocolSocketState.DISCONNECTED;

    public ProtocolSocket(Socket socket) {
        mSocket = socket;
    }

    public ProtocolSocketState socketState() {
        return mState;
    }

    public void connect(String host, int port) throws IOException {
        mSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        mState = ProtocolSocketState.CONNECTED;
    }

    /**
     * Blocks until the peer ends the stream or a read fails, then closes the connection.
     */
    public void awaitDrop() {
        try {
            InputStream in = mSocket.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // Whatever the server sends is not used.
            }
        } catch (IOException e) {
            log.debug("awaitDrop", "read failed", "message", e.getMessage());
        }
        close();
    }

    public void close() {
        mState = ProtocolSocketState.DISCONNECTED;
        try {
            mSocket.close();
        } catch (IOException e) {
            log.error("close", "can't close socket", e);
        }
    }

    /**
     * Probes start after idleSeconds without traffic, one every intervalSeconds, and count
     * unanswered probes drop the connection.
     */
    public void enableKeepAlive(int idleSeconds, int intervalSeconds, int count) throws SocketException {
        mSocket.setKeepAlive(true);
        try {
            mSocket.setOption(ExtendedSocketOptions.TCP_KEEPIDLE, idleSeconds);
            mSocket.setOption(ExtendedSocketOptions.TCP_KEEPINTERVAL, intervalSeconds);
            mSocket.setOption(ExtendedSocketOptions.TCP_KEEPCOUNT, count);
        } catch (SocketException e) {
            throw e;
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }
}
