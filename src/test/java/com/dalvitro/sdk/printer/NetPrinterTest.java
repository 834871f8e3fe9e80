package com.dalvitro.sdk.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class NetPrinterTest {

	@Test
	void sendsTheJobOverTcpAndFailsWhenNobodyListens() throws Exception {
		byte[] job = "^XA^FO10,10^FDhello^FS^XZ".getBytes();
		int port;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
			CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = server.accept()) {
					return s.getInputStream().readAllBytes(); // until the printer socket closes
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			NetPrinter printer = new NetPrinter("127.0.0.1", port);
			printer.sendPrintJob(job);
			assertArrayEquals(job, received.get());
			assertFalse(printer.isConnected());
		}
		assertThrows(IOException.class, () -> new NetPrinter("127.0.0.1", port).sendPrintJob(job));
	}
}
