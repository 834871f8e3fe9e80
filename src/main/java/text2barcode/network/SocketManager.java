package text2barcode.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ServerSocketFactory;

/**
 * Accepts connections through a SocketListener and hands each client to executorService. Without
 * an identity it serves plain sockets instead of TLS.
 */
public class SocketManager implements SocketListener.OnAccept {

    public static final ExecutorService EXECUTOR_SERVICE_POOL;
    static {
        // One pool of 8 threads is shared by every manager built without its own executor. The
        // threads start at class load, so the first clients do not wait for thread creation.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(8);
        pool.prestartAllCoreThreads();
        EXECUTOR_SERVICE_POOL = pool;
    }

    public final CertificateIdentity identity;
    public final ExecutorService executorService;
    /** The name of the {@link SocketListener} that is created by a call to {@link #start(int)}. */
    public String name = "SocketServerManager";
    private ServerSocketFactory serverSocketFactory;
    private SocketListener serverSocketListener;

    public SocketManager(CertificateIdentity identity, ExecutorService executorService) {
        this.identity = identity;
        this.executorService = executorService;
    }

    public SocketManager(CertificateIdentity identity) {
        this(identity, EXECUTOR_SERVICE_POOL);
    }

    public SocketManager() {
        this(null);
    }

    public ServerSocketFactory newServerSocketFactory() throws IOException {
        if (identity != null) {
            return identity.newSSLSocketFactory();
        }
        return new DefaultServerSocketFactory();
    }

    public ServerSocketFactory getServerSocketFactory() throws IOException {
        // Built once and reused by later start calls. The identity is final, so the cached factory
        // always matches it.
        if (serverSocketFactory == null) {
            serverSocketFactory = newServerSocketFactory();
        }
        return serverSocketFactory;
    }

    public SocketListener getServerSocketListener() {
        return serverSocketListener;
    }

    /**
     * Create a {@link SocketListener} with the given {@link ServerSocket} and name it
     * using the {@link #name} field and current {@link ServerSocket#toString()}.
     * @param serverSocket The server socket.
     */
    public void start(ServerSocket serverSocket) {
        // Any previous listener is interrupted first, so only one listener is tracked at a time.
        stop();
        serverSocketListener = new SocketListener(serverSocket, this);
        serverSocketListener.setName(name + "_" + serverSocket.toString());
        serverSocketListener.start();
    }

    /**
     * Opens a server socket on the given port (see {@link #newServerSocketFactory()}).
     * @throws IOException if the port cannot be opened, or is already in use.
     */
    public void start(int port) throws IOException {
        try {
            // Allows a backlog of 50 pending connections.
            start(getServerSocketFactory().createServerSocket(port, 50));
        } catch (IOException e) {
            throw new IOException("Could not open port " + port + ": " + e.getMessage());
        }
    }

    /**
     * Create a {@link SocketListener} with a server socket on the given port and network interface address.
     * This call always attempts to open new server socket. {@link #stop()} must be called to close an
     * opened socket.
     * @param port The port
     * @param iface The network interface address to bind
     * @throws IOException if the port cannot be opened
     */
    public void start(int port, InetAddress iface) throws IOException {
        try {
            start(getServerSocketFactory().createServerSocket(port, 50, iface));
        } catch (IOException e) {
            throw new IOException("Could not open port " + port, e);
        }
    }

    /**
     * @see #start(int, InetAddress)
     */
    public void start(int port, String iface) throws IOException {
        start(port, InetAddress.getByName(iface));
    }

    public void stop() {
        if (serverSocketListener != null) {
            serverSocketListener.interrupt();
            // Cleared so isAlive and isPortOpen report false after stop, even while the
            // interrupted thread is still winding down.
            serverSocketListener = null;
        }
    }

    public boolean isAlive() {
        if (serverSocketListener != null) {
            return serverSocketListener.isAlive();
        }
        return false;
    }

    public boolean isPortOpen() {
        if (serverSocketListener == null) {
            return false;
        }
        ServerSocket ss = serverSocketListener.serverSocket;
        // A socket that is unbound or already closed counts as not open.
        return ss.isBound() && !ss.isClosed();
    }

    public void handleRequest(Socket client) {

    }

    @Override
    public void onAccept(Socket client) {
        // The accept thread only submits the client and returns, so slow clients never block
        // further accepts. With the shared pool, at most 8 clients run at once and the rest wait
        // in the queue.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                handleRequest(client);
            }
        });
    }
}
