package com.dalvitro.sdk.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class NetPrinterTest {

	/** Sending succeeds in the print pipeline's tests; here nobody listens, and the job fails. */
	@Test
	void failsWhenNobodyListens() throws Exception {
		int port;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
		}
		assertThrows(IOException.class, () -> new NetPrinter("127.0.0.1", port).sendPrintJob(new byte[] {'^'}));
	}
}
