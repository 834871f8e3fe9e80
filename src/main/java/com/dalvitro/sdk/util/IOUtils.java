/*
 * Small I/O helpers: closing without failing, and writing a whole byte array to a file.
 */
package com.dalvitro.sdk.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class IOUtils {

	private IOUtils() {}

	/** Accepts null and swallows the close failure. */
	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	public static void writeByteArray(File file, byte[] data) throws IOException {
		// With no open options, Files.write creates the file or truncates it, replacing its
		// contents.
		Files.write(file.toPath(), data);
	}
}
