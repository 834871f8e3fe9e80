package com.dalvitro.sdk.zpl.graphic;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.Raster;
import com.dalvitro.sdk.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * The GFA command transmits graphic fields using compressed ASCII data.
 */
public class ZplCompressedGraphic extends ZplGraphic {

	/**
	 * Values {@code true} to use deflate algorithm; {@code false} otherwise.
	 */
	private boolean useDeflate = true;

	/**
	 * The GFA command transmits graphic fields using compressed ASCII data.
	 *
	 * @param dx the horizontal offset from the left of the label in number of dots.
	 * @param dy the vertical offset from the top of the label in number of dots.
	 * @param pixels the bitonal or color image.
	 * @param threshold the threshold to convert the color image to bitonal image.
	 */
	public ZplCompressedGraphic(int dx, int dy, PixelImage pixels, int threshold) {
		super(dx, dy, pixels, threshold);
	}

	/**
	 * The GFA command transmits graphic fields using compressed ASCII data.
	 *
	 * @param dx the horizontal offset from the left of the label in number of dots.
	 * @param dy the vertical offset from the top of the label in number of dots.
	 * @param pixels the bitonal or color image.
	 */
	public ZplCompressedGraphic(int dx, int dy, PixelImage pixels) {
		super(dx, dy, pixels);
	}

	/**
	 * The GFA command transmits graphic fields using compressed ASCII data.
	 *
	 * @param pixels the bitonal or color image.
	 * @param threshold the threshold to convert the color image to bitonal image.
	 */
	public ZplCompressedGraphic(PixelImage pixels, int threshold) {
		super(pixels, threshold);
	}

	/**
	 * The GFA command transmits graphic fields using compressed ASCII data.
	 *
	 * @param pixels the bitonal or color image.
	 */
	public ZplCompressedGraphic(PixelImage pixels) {
		super(pixels);
	}

	/**
	 * Modifies the behavior to use or not the deflate algorithm before performing Base64 encoding.
	 * By default the deflate algorithm is used.
	 * 
	 * @param value values {@code true} to use deflate algorithm; {@code false} otherwise.
	 * @return this ZPL graphic.
	 */
	public ZplCompressedGraphic setUseDeflate(boolean value) {
		this.useDeflate = value;
		return this;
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
		StringBuilder sb = new StringBuilder();

		// Getting pixels.
		int height = pixels.getHeight();
		byte[] contents = Raster.toBytes(pixels, threshold);
		// Throws ArithmeticException when the image height is zero.
		int horizontalBytes = contents.length / height; // must be an integer; there is no need to round it.
		int totalBytes = horizontalBytes * height;

		// Optionally compressing data and performing Base64 encoding.
		contents = this.useDeflate? deflate(contents): contents;
		String data = Base64.getEncoder().encodeToString(contents);
		// ":Z64:" marks deflated data and ":B64:" marks plain Base64. Switching useDeflate changes
		// both this id and the data.
		String id = this.useDeflate? ":Z64:": ":B64:";

		sb.append(getBodyHeader('A', horizontalBytes, totalBytes));
		// The CRC is computed over the Base64 text, not the raw bytes, and is appended after a
		// colon.
		sb.append(id).append(data).append(":").append(crc16(data));

		return sb.toString();
	}

	/**
	 * Compresses the specified byte array with the deflate algorithm.
	 * 
	 * @param contents the byte array to compress.
	 * @return a byte array that represents the compressed content associated with the specified byte
	 * array.
	 * @throws IOException if an I/O error occurs.
	 */
	public static byte[] deflate(byte[] contents)
		throws IOException
	{
		// Compressing image's data.
		ByteArrayOutputStream os = new ByteArrayOutputStream(contents.length);
		// Closing the DeflaterOutputStream finishes the zlib stream. Reading os before the close
		// would return truncated data.
		try (DeflaterOutputStream buff = new DeflaterOutputStream(os)) {
			buff.write(contents);
		}
		return os.toByteArray();
	}

	/**
	 * Computes the 16-bit CRC of the content converting them to hex.
	 * 
	 * @param contents the content to generate the CRC16.
	 * @return the computed hex checksum.
	 */
	public static String crc16(String contents) {
		// CRC-16 with polynomial 0x1021, initial value 0, input bits taken most significant first
		// and no final XOR.
		int crc = 0; // initial value
		int polynomial = 0x1021; // 0001 0000 0010 0001 (0, 5, 12) 

		for (int index = 0; index < contents.length(); ++index) {
			// Only the low 8 bits of each char are used. This is exact for the ASCII characters of
			// Base64 text.
			byte b = (byte)contents.charAt(index);
			for (int i = 0; i < 8; i++) {
				boolean bit = ((b   >> (7-i) & 1) == 1);
				// Bit 15 must be read before the shift. Bits above 15 pile up in the int but never
				// feed back, because only bit 15 is tested.
				boolean c15 = ((crc >> 15    & 1) == 1);
				crc <<= 1;
				if (c15 ^ bit) {
					crc ^= polynomial;
				}
			}
		}

		// Drops the bits above 15 that the shifts accumulated.
		crc &= 0xffff;

		// The result is always four uppercase hex digits, zero-padded; for example 0x1A gives
		// "001A".
		return String.format("%04X",crc);

	}

}
