/*
 * Adapts an Android Bitmap to the PixelImage operations. Every constructor goes through the
 * private one, which keeps a mutable source as it is and otherwise takes a mutable ARGB_8888 copy,
 * so setPixels can always write into the held bitmap. Pixel reads and writes go straight to that
 * bitmap, while scaling and rotation each build a new Bitmap and wrap it in a new instance,
 * leaving this one unchanged.
 */
package com.dalvitro.sdk.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Android image over a mutable ARGB_8888 Bitmap (runs only on Android). */
public class PixelImageAndroid extends PixelImage {

	private final Bitmap bitmap;

	private PixelImageAndroid(Bitmap source) {
		// Decoded bitmaps may be immutable; copying with the mutable flag set lets later setPixels
		// calls write into the copy.
		bitmap = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
	}

	/** A [y][x] matrix of ARGB pixels. */
	public PixelImageAndroid(int[][] pixels) {
		// Width comes from row 0 and height from the row count, so every row is taken to be as
		// long as row 0; an empty matrix throws ArrayIndexOutOfBoundsException at pixels[0].
		this(Bitmap.createBitmap(pixels[0].length, pixels.length, Bitmap.Config.ARGB_8888));
		for (int y = 0; y < pixels.length; y++) {
			// One row per call: stride equal to the width and height 1 write row y only.
			setPixels(pixels[y], 0, getWidth(), 0, y, getWidth(), 1);
		}
	}

	public PixelImageAndroid(InputStream in) {
		this(BitmapFactory.decodeStream(in));
	}

	public PixelImageAndroid(File file) {
		this(BitmapFactory.decodeFile(file.getPath()));
	}

	public PixelImageAndroid(byte[] data) {
		this(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		bitmap.getPixels(pixels, offset, stride, x, y, width, height);
	}

	@Override
	public void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		bitmap.setPixels(pixels, offset, stride, x, y, width, height);
	}

	@Override
	public PixelImage createScaled(int width, int height) {
		return new PixelImageAndroid(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	@Override
	public PixelImage rotate(float degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return new PixelImageAndroid(Bitmap.createBitmap(bitmap, 0, 0, getWidth(), getHeight(), m, true));
	}

	@Override
	public void saveImage(OutputStream to) throws IOException {
		// compress reports failure by returning false; it is turned into an IOException so callers
		// cannot miss it.
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, to)) throw new IOException("PNG encoding failed");
	}
}
