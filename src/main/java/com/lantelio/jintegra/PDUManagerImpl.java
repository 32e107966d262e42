package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The TCP side of the runtime. As the PDUManager that Manager hands to
 * ConnectionHandlerImpl, it listens on the local port and gives each
 * accepted connection to the registered ConnectionHandler; as a Runnable
 * (SocketConnector and the listener start one per socket), it feeds the
 * PDUs arriving on one socket to that socket's PDUFeedable until the socket
 * closes.
 */
public final class PDUManagerImpl implements PDUManager, Runnable {
    private ServerSocket serverSocket;
    private final PDUFeedable feedable;
    private final Socket socket;

    public PDUManagerImpl() {
        this(null, null, null);
    }

    PDUManagerImpl(PDUFeedable feedable, Socket socket, Object unused) {
        this.feedable = feedable;
        this.socket = socket;
    }

    static boolean useTcpNoDelay() {
        return true;
    }

    // initialises c, whose static initialiser starts the server side it needs
    static void register(Class c) throws ClassNotFoundException {
        // Initializes c through its own class loader, even if it was loaded before.
        Class.forName(c.getName(), true, c.getClassLoader());
    }

    // listens on the port that Settings gives for port (-1: one of its choosing)
    public void init(int port) {
        try {
            serverSocket = new ServerSocket(Settings.resolvePort(port));
        } catch (IOException e) {
            throw new RuntimeException(Messages.translate(Messages.UNABLE_TO_RECEIVE_CALLS, e));
        }
        // Logs the port actually bound, which differs from port when Settings chooses one.
        Log.log(2, Messages.translate(Messages.RPC_LISTENER_STARTED, Integer.toString(serverSocket.getLocalPort())));
    }

    public String[] getLocalHostNames() {
        InetAddress local;
        try {
            local = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            Log.warning(Messages.translate(Messages.CANNOT_GET_LOCAL_HOST, e));
            // Falls back to loopback when the local name does not resolve, so callers always get
            // the name, then the address.
            local = InetAddress.getLoopbackAddress();
        }
        return new String[] {local.getHostName(), local.getHostAddress()};
    }

    public int getLocalPort() {
        // Valid only after init has bound the server socket.
        return serverSocket.getLocalPort();
    }

    // accepts connections on a daemon thread, each read by a thread of its own
    public void registerConnectionHandler(final ConnectionHandler handler) {
        Thread listener = new Thread(new Runnable() {
            public void run() {
                // Runs until the server socket closes; a failure on one connection is logged and
                // accepting goes on.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket accepted = serverSocket.accept();
                        // Sends small PDUs at once instead of coalescing them.
                        accepted.setTcpNoDelay(useTcpNoDelay());
                        PDUFeedable f = handler.newConnection(accepted.getOutputStream(), accepted.getInetAddress(), accepted.getPort());
                        Thread reader = new Thread(new PDUManagerImpl(f, accepted, null));
                        // Daemon threads, so open connections do not keep the JVM running.
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        Log.log(1, Messages.translate(Messages.IO_EXCEPTION_READING_FROM_SOCKET, e));
                    }
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
    }

    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // Ends only when newPDU throws; an IOException is logged, and anything else still runs
            // the finally block.
            while (true)
                feedable.newPDU(in);
        } catch (IOException e) {
            Log.log(3, Messages.translate(Messages.IO_EXCEPTION_READING_FROM_SOCKET, e));
        } finally {
            try {
                // Close errors are ignored so that connectionClosed is always reached.
                socket.close();
            } catch (IOException e) {
            }
            feedable.connectionClosed();
        }
    }
}
