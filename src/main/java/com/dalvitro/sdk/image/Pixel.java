package com.dalvitro.sdk.image;

/** Channels of packed 0xAARRGGBB pixels. */
public final class Pixel {

	private Pixel() {}

	public static int alpha(int argb) {
		return argb >>> 24;
	}

	public static int red(int argb) {
		return (argb >> 16) & 0xFF;
	}

	public static int green(int argb) {
		return (argb >> 8) & 0xFF;
	}

	public static int blue(int argb) {
		return argb & 0xFF;
	}

	/** Luma 0..255 (weights 30/59/11), seen over white, so a transparent pixel is white. */
	public static int gray(int argb) {
		int luma = (red(argb) * 30 + green(argb) * 59 + blue(argb) * 11) / 100;
		return 255 - (255 - luma) * alpha(argb) / 255;
	}

	public static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	public static int toRGB(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
