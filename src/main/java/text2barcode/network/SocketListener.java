package text2barcode.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import juno.io.IOUtils;

/** Accept loop: hands each client to onAccept until interrupted. */
public class SocketListener extends Thread {

    public interface OnAccept {
        void onAccept(Socket client);
    }

    final ServerSocket serverSocket;
    private final OnAccept onAccept;

    public SocketListener(ServerSocket serverSocket, OnAccept onAccept) {
        this.serverSocket = serverSocket;
        this.onAccept = onAccept;
    }

    @Override
    public void run() {
        while (!isInterrupted() && !serverSocket.isClosed()) {
            try {
                onAccept.onAccept(serverSocket.accept());
            } catch (IOException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Also closes the server socket, which ends a blocked accept and frees the port. */
    @Override
    public void interrupt() {
        super.interrupt();
        IOUtils.closeQuietly(serverSocket);
    }
}
