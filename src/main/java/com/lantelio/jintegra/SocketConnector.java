/*
 * Opens a TCP connection and starts its reader, as a PrivilegedExceptionAction that can be run
 * through AccessController.doPrivileged. run connects to host and port, optionally binding the
 * local end to the local host's address at localPort, and sets the read timeout and the no-delay
 * option. It then starts a daemon thread running PDUManagerImpl, which feeds arriving data to the
 * given PDUFeedable, and returns the socket's output stream so the caller can write requests.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class SocketConnector implements PrivilegedExceptionAction {
    SocketConnector(PDUManagerImpl manager, int localPort, String host, int port, int timeout, PDUFeedable feedable) {
        this.manager = manager;
        this.localPort = localPort;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.feedable = feedable;
    }

    public Object run() throws IOException {
        Socket socket;
        // A local port of -1 lets the system choose both the local address and the port.
        if (localPort == -1) {
            socket = new Socket(host, port);
        } else {
            socket = new Socket(host, port, InetAddress.getLocalHost(), localPort);
        }
        socket.setSoTimeout(timeout);
        socket.setTcpNoDelay(PDUManagerImpl.useTcpNoDelay());
        boolean started = false;
        // When the setting asks for the main thread group, the reader is started there first. A
        // SecurityException falls back to a thread in the current group.
        if (Settings.useMainThreadGroup()) {
            try {
                Thread thread = new Thread(CallbackExecutorThread.getMainThreadGroup(), new PDUManagerImpl(feedable, socket, null), decrypt(""));
                thread.setDaemon(true);
                thread.start();
                started = true;
            } catch (SecurityException securityexception) {
                Log.log(3, decrypt("") + securityexception.getMessage());
                Thread thread1 = new Thread(new PDUManagerImpl(feedable, socket, null), decrypt(""));
                thread1.setDaemon(true);
                thread1.start();
                started = !Dispatch.flowFlag;
            }
        }
        // Reached when the main-group setting is off, so the reader thread uses the default group.
        if (!started) {
            Thread thread2 = new Thread(new PDUManagerImpl(feedable, socket, null), decrypt(""));
            thread2.setDaemon(true);
            thread2.start();
        }
        // Reading continues on the daemon thread while the caller writes through this stream.
        return socket.getOutputStream();
    }

    // XOR-decodes an obfuscated string literal
    private static String decrypt(String s) {
        char ac[] = s.toCharArray();
        int len = ac.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 104;
                    break;
            }
            ac[i] = (char) (ac[i] ^ key);
        }
        return new String(ac);
    }

    private final int localPort;
    private final String host;
    private final int port;
    private final int timeout;
    private final PDUFeedable feedable;
    private final PDUManagerImpl manager;
}
