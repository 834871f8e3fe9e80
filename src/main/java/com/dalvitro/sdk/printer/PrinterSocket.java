package com.dalvitro.sdk.printer;

import com.dalvitro.sdk.util.Utils;

import java.io.IOException;

/**
 * A connection to one printer. A job runs open, then writeByte for each byte, then close; printers
 * that spool (driver printers) submit the job on close.
 */
public abstract class PrinterSocket {

	/** Milliseconds sendPrintJob waits after closing, before the next job may start. */
	public long disconnectionTimeout;

	/** Opens the connection, closing any earlier one (the delay is unused: sendPrintJob passes 0). */
	public abstract void open(long openDelayMs) throws IOException;

	public abstract boolean isConnected();

	/** Closes the connection; safe when nothing is open. */
	public abstract void close();

	/** Closes, then waits the given milliseconds. */
	public void close(long closeDelayMs) {
		close();
		Utils.delay(closeDelayMs);
	}

	/** The key that rebuilds this socket (printer name, host, file path). */
	public abstract String getId();

	public abstract int read(byte[] buf, int ofs, int cnt) throws IOException;

	public abstract void writeByte(int b) throws IOException;

	/** Writes a whole block; sockets with a bulk transfer override it. */
	protected void write(byte[] data) throws IOException {
		for (byte b : data) writeByte(b);
	}

	/** Sends one job: open, every byte, close. */
	public void sendPrintJob(byte[] data) throws IOException {
		open(0);
		try {
			write(data);
		} finally {
			close(disconnectionTimeout);
		}
	}
}
