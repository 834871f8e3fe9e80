/*
 * Maps each pixel to opaque white (-1) or opaque black (0xFF000000) by comparing its gray value
 * with the threshold; fully transparent pixels become white.
 */
package com.dalvitro.sdk.image;

public class MonochromeFilter implements PixelImage.Filter {

	private final int threshold;
	public static final MonochromeFilter DEFAULT = new MonochromeFilter(128);

	public MonochromeFilter(int threshold) {this.threshold = threshold;}

	@Override
	public int pixel(int argb) {
		int a = Pixel.alpha(argb);
		if (a == 0) {
			return -1;
		}
		return Pixel.gray(argb) >= threshold ? -1 : -16777216;
	}

	@Override
	public String toString() {
		return "MonochromeFilter(threshold=" + threshold + ")";
	}
}
