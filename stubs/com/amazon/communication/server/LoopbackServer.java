// Stand-in for the server the always-on connection goes to: it listens on a loopback port,
// accepts connections and holds them open, sending nothing, until it drops them.
package com.amazon.communication.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LoopbackServer implements AutoCloseable
{
    private final ServerSocket mServerSocket;
    private final CopyOnWriteArrayList<Socket> mOpen = new CopyOnWriteArrayList<Socket>();
    private final AtomicInteger mAccepted = new AtomicInteger();

    public LoopbackServer() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        hold(mServerSocket.accept());
                    }
                } catch (IOException e) {
                    // Closed.
                }
            }
        }, "LoopbackServer").start();
    }

    /**
     * The endpoint, host:port, to give the setting TcpKeepAliveChecker_endpoint.
     */
    public String endpoint() {
        return mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort();
    }

    public int acceptedCount() {
        return mAccepted.get();
    }

    /**
     * Connections not yet closed by either side.
     */
    public int openCount() {
        return mOpen.size();
    }

    public void dropAll() throws IOException {
        for (Socket socket : mOpen) {
            socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        dropAll();
    }

    private void hold(final Socket socket) {
        mOpen.add(socket);
        mAccepted.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (socket.getInputStream().read() != -1) {
                        // Nothing sent is answered.
                    }
                } catch (IOException e) {
                    // Dropped.
                }
                mOpen.remove(socket);
                try {
                    socket.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }, "LoopbackServer-connection").start();
    }
}
