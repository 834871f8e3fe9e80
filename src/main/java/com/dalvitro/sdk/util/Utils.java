package com.dalvitro.sdk.util;

public final class Utils {

	private Utils() {}

	/** Sleeps, ignoring 0 and negative values; an interrupt ends the wait early. */
	public static void delay(long ms) {
		if (ms <= 0) return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Two upper-case hex digits for an 8-bit char, as ZPL's ^FH expects. */
	public static String asciiHex(int c) {
		return String.format("%02X", c);
	}
}
