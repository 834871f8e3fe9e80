package com.dalvitro.sdk.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Buffers what is written and hands it to {@link #writeTo(byte[])} on flush and close. */
public abstract class FlushOutputStream extends OutputStream {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public abstract void writeTo(byte[] data) throws IOException;

	@Override
	public void write(int b) {
		buffer.write(b);
	}

	@Override
	public void flush() throws IOException {
		if (buffer.size() == 0) return;
		byte[] data = buffer.toByteArray();
		buffer.reset();
		writeTo(data);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
