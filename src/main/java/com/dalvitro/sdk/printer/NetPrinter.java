/*
 * Sends jobs to a printer over a raw TCP socket. The address text is split into host and port and
 * kept as an InetSocketAddress. open connects a fresh socket with a 10-second timeout, and reads
 * and writes go through that socket's streams.
 */
package com.dalvitro.sdk.printer;

import com.dalvitro.sdk.util.IOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A raw TCP printer (port 9100 unless given, as "host:port" or apart). */
public class NetPrinter extends PrinterSocket {

	private static final int CONNECT_TIMEOUT_MS = 10000;

	public final InetSocketAddress socketAddress;
	private Socket socket;

	public NetPrinter(String address) {
		// hostAndPort runs once for each part; a port that is not a number makes parseInt throw
		// NumberFormatException.
		this(hostAndPort(address)[0], Integer.parseInt(hostAndPort(address)[1]));
	}

	private static String[] hostAndPort(String address) {
		// Only a single colon separates a port; an IPv6 address keeps the default port.
		int colon = address.indexOf(':');
		return colon > 0 && colon == address.lastIndexOf(':')
				? new String[] {address.substring(0, colon), address.substring(colon + 1)}
				: new String[] {address, "9100"};
	}

	public NetPrinter(String host, int port) {
		// InetSocketAddress tries to resolve the host name here and throws
		// IllegalArgumentException for a port outside 0 to 65535.
		socketAddress = new InetSocketAddress(host, port);
	}

	@Override
	public void open(long openDelayMs) throws IOException {
		close();
		Socket s = new Socket();
		try {
			// On failure the unconnected socket is closed before the exception is rethrown, and
			// socket stays null, so isConnected remains false.
			s.connect(socketAddress, CONNECT_TIMEOUT_MS);
		} catch (IOException e) {
			IOUtils.closeQuietly(s);
			throw e;
		}
		socket = s;
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(socket);
		socket = null;
	}

	@Override
	public String getId() {
		// getHostString gives the host as it was given, without a reverse lookup.
		return socketAddress.getHostString();
	}

	@Override
	public int read(byte[] buf, int ofs, int cnt) throws IOException {
		return socket.getInputStream().read(buf, ofs, cnt);
	}

	@Override
	public void writeByte(int b) throws IOException {
		socket.getOutputStream().write(b);
	}

	@Override
	protected void write(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}
}
