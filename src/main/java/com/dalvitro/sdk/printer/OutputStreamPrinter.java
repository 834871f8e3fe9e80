/*
 * Writes jobs to a stream the caller owns. open and close only switch a flag, and close flushes
 * without closing, so one stream can carry many jobs. The class has no bulk write, so
 * PrinterSocket's write sends each job one writeByte at a time.
 */
package com.dalvitro.sdk.printer;

import java.io.IOException;
import java.io.OutputStream;

/** Writes jobs to a stream the caller owns (e.g. System.out); close only flushes it. */
public class OutputStreamPrinter extends PrinterSocket {

	private final OutputStream out;
	private boolean open;

	public OutputStreamPrinter(OutputStream out) {
		this.out = out;
	}

	@Override
	public void open(long openDelayMs) {
		open = true;
	}

	@Override
	public boolean isConnected() {
		return open;
	}

	@Override
	public void close() {
		open = false;
		try {
			// close declares no exception, so a flush failure is swallowed.
			out.flush();
		} catch (IOException ignored) {
		}
	}

	@Override
	public String getId() {
		return "OutputStream";
	}

	@Override
	public int read(byte[] buf, int ofs, int cnt) {
		throw new UnsupportedOperationException("Read not supported");
	}

	@Override
	public void writeByte(int b) throws IOException {
		out.write(b);
	}
}
