package com.dalvitro.sdk.zpl.graphic;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.Raster;

import java.io.IOException;

/**
 * The GFA command transmits graphic fields using compressed ASCII definition.
 */
public class ZplHexGraphic extends ZplGraphic {

	/**
	 * This table and HEX_COMPRESS_CHAR_VAL are index-aligned and must stay the same length. The
	 * descending order lets appendRun pick counts greedily, and the final 1 lets any count reach
	 * zero. For example, 45 becomes 40 ('h') plus 5 ('K').
	 */
	private static final int[] HEX_COMPRESS_INT_VAL = {
		380, 360, 340, 320, 300,
		280, 260, 240, 220, 200,
		180, 160, 140, 120,
		100,  80,  60,  40,  
		20,  19,  18,  17,  16,
		15,  14,  13,  12,  11,
		10,   9,   8,   7,   6,
		5,   4,   3,   2,   1,
	};

	private static final char[] HEX_COMPRESS_CHAR_VAL = {
		'y', 'x', 'w', 'v', 'u',
		't', 's', 'r', 'q', 'p',
		'o', 'n', 'm', 'l',
		'k', 'j', 'i', 'h',
		'g', 'Y', 'X', 'W', 'V',
		'U', 'T', 'S', 'R', 'Q',
		'P', 'O', 'N', 'M', 'L',
		'K', 'J', 'I', 'H', 'G'
	};

	/**
	 * Covers every ASCII char. Letters outside the table map to 0.
	 */
	private static final int[] CHAR_TO_INT = new int[128];
	/**
	 * Sized 381 so that the largest table value, 380, is a valid index. Unmapped entries stay
	 * '\0'.
	 */
	private static final char[] INT_TO_CHAR = new char[381];

	static {
		for (int i = 0; i < HEX_COMPRESS_CHAR_VAL.length; ++i) {
			int val = HEX_COMPRESS_INT_VAL[i];
			char c = HEX_COMPRESS_CHAR_VAL[i];
			CHAR_TO_INT[c] = val;
			INT_TO_CHAR[val] = c;
		}
	}

	/**
	 * Indexed by the value of one hex digit, 0-15.
	 */
	private static final String[] HEX_TO_BIN = new String[] {
		"0000", "0001", "0010", "0011",
		"0100", "0101", "0110", "0111",
		"1000", "1001", "1010", "1011",
		"1100", "1101", "1110", "1111",
	};

	/**
	 * Values {@code true} to enable hex compression; {@code false} otherwise.
	 */
	private boolean compressHex = true;

	/**
	 * The GFA command transmits graphic fields using compressed ASCII definition.
	 *
	 * @param dx the horizontal offset from the left of the label in number of dots.
	 * @param dy the vertical offset from the top of the label in number of dots.
	 * @param pixels the bitonal or color image.
	 * @param threshold the threshold to convert the color image to bitonal image.
	 */
	public ZplHexGraphic(int dx, int dy, PixelImage pixels, int threshold) {
		super(dx, dy, pixels, threshold);
	}

	/**
	 * The GFA command transmits graphic fields using compressed ASCII definition.
	 *
	 * @param dx the horizontal offset from the left of the label in number of dots.
	 * @param dy the vertical offset from the top of the label in number of dots.
	 * @param pixels the bitonal or color image.
	 */
	public ZplHexGraphic(int dx, int dy, PixelImage pixels) {
		super(dx, dy, pixels);
	}

	/**
	 * The GFA command transmits graphic fields using compressed ASCII definition.
	 *
	 * @param pixels the bitonal or color image.
	 * @param threshold the threshold to convert the color image to bitonal image.
	 */
	public ZplHexGraphic(PixelImage pixels, int threshold) {
		super(pixels, threshold);
	}

	/**
	 * The GFA command transmits graphic fields using compressed ASCII definition.
	 *
	 * @param pixels the bitonal or color image.
	 */
	public ZplHexGraphic(PixelImage pixels) {
		super(pixels);
	}

	/**
	 * Sets a value indicating to enable hex compression; otherwise it disables it.
	 * 
	 * @param value values {@code true} to enable hex compression; {@code false} otherwise.
	 * @return this ZPL graphic.
	 */
	public ZplHexGraphic setCompressHex(boolean value) {
		this.compressHex = value;
		return this;
	}

	/**
	 * Generate the ZPL command that represent this graphic field.
	 *
	 * @return a string with the ZPL command.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public String generate()
		throws IOException
	{
		// Generating hex.
		int horizontalBytes = Raster.getHorizontalBytes(pixels);
		int totalBytes = horizontalBytes * pixels.getHeight();
		// Each byte takes two hex characters, hence the doubled capacity.
		StringBuilder sb = new StringBuilder(totalBytes * 2);

		sb.append(getBodyHeader(horizontalBytes, totalBytes));
		String buf = Raster.toHex(pixels, threshold);

		if (compressHex) {
			// compress splits rows on '\n' and drops the newlines. The uncompressed branch appends
			// buf exactly as returned.
			sb.append(compress(horizontalBytes, buf));
		} else {
			sb.append(buf);
		}

		return sb.toString();
	}

	/**
	 * Converts a hexadecimal string to binary.
	 * 
	 * @param hexString a hexadecimal string.
	 * @param numBits the number of binary digits in the returned string.
	 * @return the binary representation of the specified hexadecimal string.
	 */
	public static String hexToBinary(String hexString, int numBits) {
		StringBuilder sb;
		int hexLength = hexString.length();
		sb = new StringBuilder(hexLength * 4); // 4 is the number of binary representation digits.

		for (int index = 0; index < hexLength; ++index) {
			// Character.digit returns -1 for a non-hex char, which makes the table lookup throw
			// ArrayIndexOutOfBoundsException.
			int i = Character.digit(hexString.charAt(index), 16);
			sb.append(ZplHexGraphic.HEX_TO_BIN[i]);
		}

		// Pads with leading zeros or drops leading digits to reach exactly numBits digits. For
		// example, ("A", 6) gives "001010" and ("FF", 4) gives "1111".
		int diff = numBits - sb.length();
		if (diff > 0) {
			StringBuilder temp = new StringBuilder(numBits);
			for (int index=0; index<diff; ++index) {
				temp.append('0');
			}
			temp.append(sb);
			return temp.toString();
		}

		if (diff < 0) {
			return sb.substring(-diff);
		}

		return sb.toString();
	}

	/**
	 * Tells the int value that represent a character.
	 * 
	 * @param c a character.
	 * @return the int value that represent the specified character; 0 if c is highter than 127.
	 */
	public static int intVal(char c) {
		// Guards the 128-entry table. A char is never negative, so only the upper bound needs
		// checking.
		return c < 128? CHAR_TO_INT[c]: 0;
	}

	/**
	 * Tells the character value of the specified int value.
	 * 
	 * @param val a int value. The value must be positive. 
	 * @return the character value of the specified int value; the null character ('\0') if the val
	 * does not have a character representation.
	 */
	public static char charVal(int val) {
		// A negative val still throws ArrayIndexOutOfBoundsException.
		return val < INT_TO_CHAR.length? INT_TO_CHAR[val]: '\0';
	}

	/**
	 * Compresses a hex string representing a graphic image. Rows are separated by new line
	 * characters; a row equal to the previous one is written as ':'.
	 * 
	 * @param hor_bytes the number of bytes by row.
	 * 
	 * @param raster_hex_string a hex string representing the image, one row per line.
	 * 
	 * @return a hex compressed string.
	 */
	public static String compress(int hor_bytes, String raster_hex_string) {
		char[] buf = raster_hex_string.toCharArray();

		// Line limit.
		int matchMax = hor_bytes*2;

		// Preparing compression.
		StringBuilder sbCompress = new StringBuilder(buf.length);
		// Starts as null so the first row is never written as ':'.
		String prevChunk = null;

		StringBuilder sbCurrChunk = new StringBuilder(matchMax); // Using MatchMax save a little of memory
		// An empty input string throws here. buf[0] seeds the first run, which is why the loop
		// starts at 1.
		char lastBit = buf[0];
		char currentBit;
		int count = 1;
		// Output is produced only when a '\n' closes a row. Characters after the last '\n' are not
		// written.
		for (int bufIndex = 1; bufIndex < buf.length; ++bufIndex) {
			currentBit = buf[bufIndex];
			if (currentBit == '\n') {
				encodeRun(sbCurrChunk, count, lastBit, matchMax);

				String chunk = sbCurrChunk.toString();
				// Rows are compared in encoded form, so an identical row collapses to a single
				// ':'.
				if (chunk.equals(prevChunk)) {
					sbCompress.append(':');
				} else {
					sbCompress.append(chunk);
					prevChunk = chunk;
				}

				// Resetting.
				sbCurrChunk.setLength(0);
				// Skips past the newline and seeds the next row's run with its first char. The
				// loop's own increment then moves to the second char.
				if (++bufIndex < buf.length) {
					lastBit = buf[bufIndex];
					count = 1;
				}
			}
			else if (currentBit == lastBit) {
				count++;
			} else {
				// A change of char closes the current run.
				appendRun(sbCurrChunk, count, lastBit);
				lastBit = currentBit;
				count = 1;
			}
		}

		return sbCompress.toString();
	}

	private static void encodeRun(final StringBuilder sb, int count, char lastBit, final int matchMaxSize) {
		// The ',' and '!' shorthands apply only when a single run spans the whole row. For
		// example, hor_bytes 10 gives a matchMax of 20 hex chars.
		if (count >= matchMaxSize) {
			if (lastBit=='0') { // empty row.
				sb.append(',');
				return;
			}
			if (lastBit=='F') { // full row.
				sb.append('!');
				return;
			}
		}
		appendRun(sb, count, lastBit);
	}

	private static void appendRun(StringBuilder sb, int count, char lastBit) {
		// (Count 1) just a single byte (write the one char and exit).
		if (count == 1) {
			sb.append(lastBit);
			return;
		}

		// Writes the repeat count as a sum of table values, largest first,
		// followed by the repeated character.
		int remainCount = count;
		// Greedy decomposition of the count. For example, 45 zeros become "hK0" and 400 'F's
		// become "ygF".
		for (int index = 0; index < HEX_COMPRESS_INT_VAL.length; ++index) {
			if (remainCount <= 0) {
				break;
			}

			int compressval = HEX_COMPRESS_INT_VAL[index];
			while (remainCount >= compressval) {
				sb.append(HEX_COMPRESS_CHAR_VAL[index]);
				remainCount -= compressval;
			}
		}
		sb.append(lastBit); // This is just a F, 0 or any other.
	}

}
