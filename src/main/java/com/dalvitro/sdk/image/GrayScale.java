package com.dalvitro.sdk.image;

/** Turns each pixel into its opaque gray. */
public class GrayScale implements PixelImage.Filter {

	public static final GrayScale DEFAULT = new GrayScale();

	@Override
	public int pixel(int argb) {
		int g = Pixel.gray(argb);
		return Pixel.toRGB(g, g, g, 255);
	}
}
