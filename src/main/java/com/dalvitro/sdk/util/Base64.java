package com.dalvitro.sdk.util;

/** Standard Base64 (RFC 4648, no line breaks), as {@link java.util.Base64}. */
public final class Base64 {

	private Base64() {}

	public static java.util.Base64.Decoder getDecoder() {
		return java.util.Base64.getDecoder();
	}

	public static java.util.Base64.Encoder getEncoder() {
		return java.util.Base64.getEncoder();
	}
}
