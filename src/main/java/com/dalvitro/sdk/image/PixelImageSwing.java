/*
 * Adapts a desktop BufferedImage to PixelImage and always holds a TYPE_INT_ARGB image, so getRGB
 * and setRGB trade packed ARGB ints without conversion. The main constructor either adopts an ARGB
 * source, in which case setPixels also changes the caller's image, or draws the source onto a
 * blank ARGB canvas. The other constructors decode or fill pixels and delegate to it. createScaled
 * and rotate draw into new canvases and return new instances.
 */
package com.dalvitro.sdk.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Desktop image over an ARGB BufferedImage, changed in place by setPixels. */
public class PixelImageSwing extends PixelImage {

	private final BufferedImage image;

	/** Uses the image itself when it is ARGB, else an ARGB copy. */
	public PixelImageSwing(BufferedImage source) {
		if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
			image = source;
		} else {
			// Drawing onto an ARGB canvas converts any other pixel type, such as RGB or indexed
			// colour, into ARGB.
			image = blank(source.getWidth(), source.getHeight());
			Graphics2D g = image.createGraphics();
			g.drawImage(source, 0, 0, null);
			g.dispose();
		}
	}

	/** A [y][x] matrix of ARGB pixels. */
	public PixelImageSwing(int[][] pixels) {
		this(blank(pixels[0].length, pixels.length));
		for (int y = 0; y < pixels.length; y++) {
			setPixels(pixels[y], 0, getWidth(), 0, y, getWidth(), 1);
		}
	}

	public PixelImageSwing(InputStream in) throws IOException {
		// ImageIO.read returns null when no reader recognises the data; the delegation then throws
		// a NullPointerException at source.getType().
		this(ImageIO.read(in));
	}

	public PixelImageSwing(File file) throws IOException {
		this(ImageIO.read(file));
	}

	public PixelImageSwing(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}

	private static BufferedImage blank(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		image.getRGB(x, y, width, height, pixels, offset, stride);
	}

	@Override
	public void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		image.setRGB(x, y, width, height, pixels, offset, stride);
	}

	@Override
	public PixelImage createScaled(int width, int height) {
		BufferedImage scaled = blank(width, height);
		Graphics2D g = scaled.createGraphics();
		// Bilinear interpolation blends neighbouring pixels while resizing.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return new PixelImageSwing(scaled);
	}

	/** Clockwise about the centre, on a canvas that holds the whole turned image. */
	@Override
	public PixelImage rotate(float degrees) {
		double rad = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(rad)), cos = Math.abs(Math.cos(rad));
		int w = getWidth(), h = getHeight();
		// The canvas is the bounding box of the turned rectangle. For a 100x50 image at 90
		// degrees, sin 1 and cos 0 give 50x100. At 45 degrees both are about 0.707, giving
		// round(106.07) = 106 on each side.
		BufferedImage rotated = blank((int) Math.round(w * cos + h * sin), (int) Math.round(w * sin + h * cos));
		Graphics2D g = rotated.createGraphics();
		// The origin moves to the canvas centre before rotating, so the turn is about that centre,
		// and drawing at minus half the image size centres the image there.
		g.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
		g.rotate(rad);
		// The halves use integer division, so an odd width or height shifts the image by half a
		// pixel.
		g.drawImage(image, -w / 2, -h / 2, null);
		g.dispose();
		return new PixelImageSwing(rotated);
	}

	@Override
	public void saveImage(OutputStream to) throws IOException {
		ImageIO.write(image, "png", to);
	}
}
