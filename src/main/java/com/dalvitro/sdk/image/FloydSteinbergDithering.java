/*
 * Dithers an image in place with Floyd–Steinberg error diffusion. All pixels are read into one
 * array and visited row by row. Each colour channel, after its carried error is added, is set to 0
 * or 255 by the threshold, and alpha is kept. The rounding error is passed to the right neighbour
 * and to three pixels in the next row, weighted 7, 3, 5 and 1 sixteenths. The result is written
 * back in one call.
 */
package com.dalvitro.sdk.image;

public final class FloydSteinbergDithering implements PixelImage.Transform {

  public static final int DEFAULT_THRESHOLD = 128;

  /**
   * One padding column on each side lets the x-1 and x+1 neighbours at the row edges land in the
   * buffer instead of wrapping into the next row.
   */
  private static final int H_PAD = 2;

  public final int threshold;

  public FloydSteinbergDithering(int threshold) {
    this.threshold = threshold;
  }

  public FloydSteinbergDithering() {
    this(DEFAULT_THRESHOLD);
  }

  @Override
  public void apply(PixelImage image) {

    final int width = image.getWidth();
    final int height = image.getHeight();
    final int paddedWidth = width + H_PAD;

    // Padded error matrix (y, x+1, channel)
    final int[] error = new int[(height + 1) * paddedWidth * 3];

    final int[] pixels = new int[width * height];
    image.getPixels(pixels, 0, width, 0, 0, width, height);

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {

        int i = y * width + x;
        // The +1 skips the left padding column, so ex - 1 is still inside this row.
        int ex = y * paddedWidth + (x + 1);

        int argb = pixels[i];

        int r = Pixel.clamp(Pixel.red(argb) + error[ex * 3]);
        int g = Pixel.clamp(Pixel.green(argb) + error[ex * 3 + 1]);
        int b = Pixel.clamp(Pixel.blue(argb) + error[ex * 3 + 2]);
        int a = Pixel.alpha(argb);

        // Apply threshold
        int nr = (r < threshold) ? 0 : 255;
        int ng = (g < threshold) ? 0 : 255;
        int nb = (b < threshold) ? 0 : 255;

        int newPixel = Pixel.toRGB(nr, ng, nb, a);
        pixels[i] = newPixel;

        // With r = 100 and threshold 128, nr is 0 and er is 100, so the four neighbours get 43,
        // 18, 31 and 6.
        int er = r - nr;
        int eg = g - ng;
        int eb = b - nb;

        // Distribute error
        addError(error, ex + 1, er, eg, eb, 7);
        addError(error, ex + paddedWidth - 1, er, eg, eb, 3);
        addError(error, ex + paddedWidth, er, eg, eb, 5);
        addError(error, ex + paddedWidth + 1, er, eg, eb, 1);
      }
    }

    image.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  private static void addError(int[] error, int pos, int er, int eg, int eb, int weight) {
    int idx = pos * 3;
    // The right shift divides by 16 and rounds down, so -700 becomes -44.
    error[idx] += (er * weight) >> 4;
    error[idx + 1] += (eg * weight) >> 4;
    error[idx + 2] += (eb * weight) >> 4;
  }

}
