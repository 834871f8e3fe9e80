/*
 * Treats a file as a printer. open creates a stream that appends, writes go straight to it, and
 * close drops it, so each job lands after the bytes of earlier jobs instead of replacing them.
 * Reading is not supported.
 */
package com.dalvitro.sdk.printer;

import com.dalvitro.sdk.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Appends each job to a file; the charset is the one the job's text is meant for. */
public class FilePrinter extends PrinterSocket {

	private final File file;
	private final String charset;
	private OutputStream out;

	public FilePrinter(File file, String charset) {
		this.file = file;
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	@Override
	public void open(long openDelayMs) throws IOException {
		// Closing first means a repeated open does not leave the earlier stream open.
		close();
		// The append flag keeps the file's existing contents.
		out = new FileOutputStream(file, true);
	}

	@Override
	public boolean isConnected() {
		return out != null;
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(out);
		// Resetting to null is what makes isConnected false after close.
		out = null;
	}

	@Override
	public String getId() {
		return file.getPath();
	}

	@Override
	public int read(byte[] buf, int ofs, int cnt) {
		throw new UnsupportedOperationException("Read not supported");
	}

	@Override
	public void writeByte(int b) throws IOException {
		out.write(b);
	}

	@Override
	protected void write(byte[] data) throws IOException {
		out.write(data);
	}
}
