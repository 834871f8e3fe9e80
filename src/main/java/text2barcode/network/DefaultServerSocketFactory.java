/*
 * Each overload builds a java.net.ServerSocket directly, passing port, backlog and bind address
 * through unchanged. Code that takes a ServerSocketFactory gets unencrypted listeners this way.
 */
package text2barcode.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/** Plain (non-TLS) server sockets. */
public class DefaultServerSocketFactory extends ServerSocketFactory {
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {return new ServerSocket(port);}

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {return new ServerSocket(port, backlog);}

    /**
     * A null address binds to all local interfaces.
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {return new ServerSocket(port, backlog, address);}
}
