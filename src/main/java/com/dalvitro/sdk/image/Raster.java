package com.dalvitro.sdk.image;

public class Raster {

    public static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 *  Returns the number of bytes required to represent a single row of an image.
	 *
	 * @param image the source image
	 * @return the number of bytes required for each row
	 */

	public static int getHorizontalBytes(PixelImage image) {
		// Rounds width up to whole bytes, e.g. 100 px gives 13, matching bytesPerRow in toBytes.
		return image.getWidth() % 8 > 0 ? (image.getWidth() / 8) + 1 : image.getWidth() / 8;
	}

	/**
	 * Converts the given PixelImage into a byte array representation. The method processes the image by determining
	 * whether pixels are "black" based on a grayscale threshold and packing the results into a byte
	 * array.
	 *
	 * @param image          the PixelImage to be converted
	 * @param grayThreshold  the grayscale threshold below which pixels are considered black
	 * @param invert         whether to invert the binary output
	 * @return the byte array representing the pixels
	 */
	public static byte[] toBytes(PixelImage image, int grayThreshold, boolean invert) {
		int width = image.getWidth();
		int height = image.getHeight();

		// Bytes per row (width rounded up to nearest 8 bits)
		int bytesPerRow = (width + 7) >> 3;
		// Each row starts on a new byte: width 10 needs 2 bytes per row.
		byte[] rasterBytes = new byte[bytesPerRow * height];

		int byteIndex = 0;

		for (int y = 0; y < height; y++) {
			int[] row = image.getRow(y);

			int leftBits = 0;
			int bitPos = 0;

			for (int x = 0; x < width; x++) {
				int gray = Pixel.gray(row[x]);

				// black pixel -> 1, white -> 0 (before invert)
				int bit = gray < grayThreshold ? 1 : 0;

				// Inverted output (TSPL prints 0 bits) inverts the row padding too, below.
				if (invert) {
					bit ^= 1;
				}

				// Pack MSB first
				leftBits |= (bit << (7 - bitPos));
				// First pixel of each byte lands in bit 7.
				bitPos++;

				if (bitPos == 8) {
					rasterBytes[byteIndex++] = (byte) leftBits;
					leftBits = 0;
					bitPos = 0;
				}
			}

			// Flush partial byte at end of row
			if (bitPos > 0) {
				// Unused low bits of the last byte in a row stay blank: 0, or 1 when inverted.
				if (invert) {
					leftBits |= 0xFF >> bitPos;
				}
				rasterBytes[byteIndex++] = (byte) leftBits;
			}
		}

		return rasterBytes;
	}

	/**
	 * Converts the given PixelImage into a byte array representation without inverting the raster data.
	 * This method processes the image by determining whether pixels are "black" based
	 * on a grayscale threshold and packing the results into a byte array.
	 *
	 * @param image the PixelImage to be converted
	 * @param grayThreshold the grayscale threshold below which pixels are considered black
	 * @return the byte array representing the pixels
	 */
	public static byte[] toBytes(PixelImage image, int grayThreshold) {
		return toBytes(image, grayThreshold, false);
	}

  /**
   * Converts an image to its hexadecimal string representation.
   *
   * @param image         The image to be converted.
   * @param grayThreshold The grayscale threshold for binarization.
   * @return The hexadecimal string representation of the image.
   */
  public static String toHex(PixelImage image, int grayThreshold) {
    int width = image.getWidth();
    int height = image.getHeight();

    // Estimate capacity to avoid resizing:
    // bytes/row = (width + 7) / 8
    int bytesPerRow = (width + 7) / 8;
    // Width 10, height 3 reserves 3 * 2 * 2 + 3 = 15 chars; one line of uppercase hex per row.
    StringBuilder sb = new StringBuilder(
            height * bytesPerRow * 2 + height // 2 chars per byte + newline per row
    );

    for (int y = 0; y < height; y++) {
      int[] row = image.getRow(y);
      int leftBits = 0;
      int bitPos = 0;

      for (int x = 0; x < width; x++) {
        int gray = Pixel.gray(row[x]);
        if (gray < grayThreshold) {
          // Dark pixels set the bit; there is no inverted form here.
          leftBits |= (1 << (7 - bitPos)); // MSB-first
        }

        bitPos++;
        if (bitPos == 8) {
          // Append leftBits as 2 hex characters directly
          appendHex(sb, leftBits);
          leftBits = 0;
          bitPos = 0;
        }
      }

      // Flush partial byte
      if (bitPos > 0) {
        appendHex(sb, leftBits);
      }

      sb.append('\n');
    }

    return sb.toString();
  }

  /**
   * Appends the hexadecimal string representation of an integer to the given StringBuilder.
   * This method handles the conversion of the integer value to its hexadecimal form
   * and appends it to the provided StringBuilder.
   *
   * @param sb The StringBuilder to which the hexadecimal string will be appended.
   * @param value The integer value to be converted to a hexadecimal string.
   */
  private static void appendHex(StringBuilder sb, int value) {
    // High nibble first, so 0x0A is written as "0A".
    sb.append(HEX[(value >> 4) & 0x0F]);
    sb.append(HEX[value & 0x0F]);
  }

  /**
   * Calculates the optimal gray threshold using Otsu's method.
   *
   * @param image The image to analyze.
   * @return The calculated threshold value.
   */
  public static int calculateOtsuThreshold(PixelImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int totalPixels = width * height;

    // Create histogram for grayscale values
    int[] histogram = new int[256];

    // First pass: calculate histogram
    int[] pixels = new int[totalPixels];
    // Loads the whole image into one array of width * height ints.
    image.getPixels(pixels, 0, width, 0, 0, width, height);

    for (int pixel : pixels) {
      int r = Pixel.red(pixel);
      int g = Pixel.green(pixel);
      int b = Pixel.blue(pixel);
      // Convert to grayscale using the weighted method
      int gray = (r * 30 + g * 59 + b * 11) / 100;
      // Weights sum to 100, so gray stays within 0..255 and indexes the histogram; alpha is
      // ignored.
      histogram[gray]++;
    }

    // Variables for dynamic threshold calculation
    long sum = 0;
    // Sum of all gray levels, used for the upper class mean.
    for (int i = 0; i < 256; i++) {
      sum += i * histogram[i];
    }

    // Otsu's algorithm
    long sumB = 0;
    // wB counts pixels at or below t, wF the rest.
    int wB = 0;
    int wF = 0;
    float maxBetweenClassVariance = 0.0f;
    int bestThreshold = 0;

    // Empty leading levels are skipped; the loop ends once no pixels remain above t, so a
    // single-gray image returns 0.
    for (int t = 0; t < 256; t++) {
      wB += histogram[t];
      if (wB == 0) continue;

      wF = totalPixels - wB;
      if (wF == 0) break;

      sumB += t * histogram[t];

      float mB = sumB / (float) wB;
      float mF = (sum - sumB) / (float) wF;

      // Calculate Between Class Variance
      float betweenClassVariance = (float) wB * wF * (mB - mF) * (mB - mF);

      // Strict comparison keeps the lowest t among equal variances.
      if (betweenClassVariance > maxBetweenClassVariance) {
        maxBetweenClassVariance = betweenClassVariance;
        bestThreshold = t;
      }
    }

    return bestThreshold;
  }
}
