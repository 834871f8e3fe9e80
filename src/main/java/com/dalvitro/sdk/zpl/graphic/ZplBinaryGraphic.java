package com.dalvitro.sdk.zpl.graphic;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.Raster;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * The GFA command transmits graphic fields using binary data per byte.
 */
public class ZplBinaryGraphic extends ZplGraphic {

	/**
	 * The GFA command transmits graphic fields using binary data per byte.
	 *
	 * @param dx the horizontal offset from the left of the label in number of dots.
	 * @param dy the vertical offset from the top of the label in number of dots.
	 * @param pixels the bitonal or color image.
	 * @param threshold the threshold to convert the color image to bitonal image.
	 */
	public ZplBinaryGraphic(int dx, int dy, PixelImage pixels, int threshold) {
		super(dx, dy, pixels, threshold);
	}

	/**
	 * The GFA command transmits graphic fields using binary data per byte.
	 *
	 * @param dx the horizontal offset from the left of the label in number of dots.
	 * @param dy the vertical offset from the top of the label in number of dots.
	 * @param pixels the bitonal or color image.
	 */
	public ZplBinaryGraphic(int dx, int dy, PixelImage pixels) {
		super(dx, dy, pixels);
	}

	/**
	 * The GFA command transmits graphic fields using binary data per byte.
	 *
	 * @param pixels the bitonal or color image.
	 * @param threshold the threshold to convert the color image to bitonal image.
	 */
	public ZplBinaryGraphic(PixelImage pixels, int threshold) {
		super(pixels, threshold);
	}

	/**
	 * The GFA command transmits graphic fields using binary data per byte.
	 *
	 * @param pixels the bitonal or color image.
	 */
	public ZplBinaryGraphic(PixelImage pixels) {
		super(pixels);
	}

	/**
	 * Writes the ZPL command that represent this graphic field to the specified {@code OutputStream}.
	 * 
	 * @param stream an output stream.
	 * @throws Exception if an I/O error occurs.
	 */
	@Override
	public void writeTo(OutputStream stream)
		throws Exception
	{
		// Row padding is decided by Raster.toBytes, so the row width is recovered from the byte
		// count below rather than from the pixel width.
		byte[] contents = Raster.toBytes(pixels, threshold);
		// A zero-height image makes this integer division throw ArithmeticException.
		int bytesPerRow = contents.length / pixels.getHeight(); // must be an integer; there is no need to round it.
		String header = getBodyHeader('B', bytesPerRow, contents.length);
		// The ASCII header must precede the raw bytes. getBytes() uses the platform default
		// charset, which matches ASCII for the header characters.
		stream.write(header.getBytes());
		stream.write(contents);
	}

	/**
	 * Generates the ZPL command that represent this graphic field.
	 * 
	 * @return a string with the ZPL command.
	 * @throws Exception if an I/O error occurs.
	 */
	@Override
	public String generate()
		throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// ISO-8859-1 maps each byte 0-255 to exactly one char, so the binary body survives the
		// conversion to String unchanged. A multi-byte charset would alter bytes above 127.
		writeTo(os);
		return os.toString("ISO-8859-1");
	}
}
