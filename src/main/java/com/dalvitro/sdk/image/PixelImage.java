package com.dalvitro.sdk.image;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base image over packed int pixels; subclasses supply pixel access, scaling, rotation and saving.
 */
@SuppressWarnings("unused")
public abstract class PixelImage {

  public abstract int getWidth();

  public abstract int getHeight();

  /**
   * Copies a width by height region starting at x, y into pixels from offset, each row stride
   * entries after the last.
   */
  public abstract void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height);

  public abstract void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height);

  public abstract PixelImage createScaled(int width, int height);

  public abstract PixelImage rotate(float degrees);

  public abstract void saveImage(OutputStream to) throws IOException;

  /**
   * Returns a row of pixels from the image.
   *
   * @param row The row index (0-based).
   * @return An array containing the pixel data for the specified row.
   * @throws IllegalArgumentException if the row index is out of bounds.
   */
  public int[] getRow(int row) {
    // Both bounds are checked, so any row outside 0..height-1 throws.
    if (row < 0 || row >= getHeight()) {
      throw new IllegalArgumentException("Row index out of bounds");
    }

    int width = getWidth();
    int[] rowPixels = new int[width];
    // A new array per call; callers may change it freely.
    getPixels(rowPixels, 0, width, 0, row, width, 1);
    return rowPixels;
  }

  /**
   * Returns a row of pixels from the image, or null if the row index is past the last row.
   *
   * @param row The row index (0-based).
   * @return An array containing the pixel data for the specified row.
   */
  public int[] getRowOrNull(int row) {
    // Returns null once row reaches the height, so a caller can read rows until null.
    if (row >= getHeight()) {
      return null;
    }
    int width = getWidth();
    int[] rowPixels = new int[width];
    getPixels(rowPixels, 0, width, 0, row, width, 1);
    return rowPixels;
  }

  /**
   * Sets a row of pixels in the image.
   *
   * @param row    The row index (0-based).
   * @param pixels The array of pixel data for the specified row.
   * @throws IllegalArgumentException if the row index is out of bounds or if the pixel array is null or does not match
   *                                  the image width.
   */
  public void setRow(int row, int[] pixels) {
    if (row < 0 || row >= getHeight()) {
      throw new IllegalArgumentException("Row index out of bounds");
    }
    // Length must equal the width exactly; a shorter or longer row is rejected.
    if (pixels == null || pixels.length != getWidth()) {
      throw new IllegalArgumentException("Pixel array is not the correct width");
    }
    setPixels(pixels, 0, getWidth(), 0, row, getWidth(), 1);
  }

  /**
   * Applies a transformation to the image.
   *
   * @param transform The transformation to apply to the image.
   */
  public void transform(Transform transform) {
    transform.apply(this);
  }

  /**
   * Applies a filter to the entire image in row-wise blocks.
   *
   * @param filter The filter to apply to each pixel.
   */
  public void apply(Filter filter) {
    // Holds one row at a time and writes it back before the next, so the filter sees each pixel
    // once, top to bottom.
    int width = getWidth();
    int height = getHeight();
    for (int y = 0; y < height; y++) {
      int[] rowPixels = getRow(y);
      for (int x = 0; x < width; x++) {
        int pixel = rowPixels[x];
        rowPixels[x] = filter.pixel(pixel);
      }
      setRow(y, rowPixels);
    }
  }

  /**
   * Converts a {@link PixelImage} into a 2D matrix of RGB pixel values.
   *
   * @param image The {@link PixelImage} to be converted.
   * @return A 2D matrix of integers representing the RGB pixel values of the image, where each element corresponds to a
   * pixel's color.
   */
  public static int[][] createPixelMatrixFromImage(PixelImage image) {
    // Result is indexed [y][x], rows first.
    int width = image.getWidth();
    int height = image.getHeight();

    int[][] pixelMatrix = new int[height][width];
    for (int y = 0; y < height; y++) {
      int[] rowPixels = image.getRow(y);
      System.arraycopy(rowPixels, 0, pixelMatrix[y], 0, width);
    }
    return pixelMatrix;
  }

  /**
   * Calculates the resized dimension for an image based on maximum dimensions and original image dimensions.
   * <p>
   * This method computes a new width or height for an image that maintains its aspect ratio while fitting within the
   * specified maximum dimensions. If both maximum dimensions are zero, the original dimension is returned. If the
   * maximum width is zero, the width is scaled to fit the specified maximum height. If the maximum height is zero, the
   * height is scaled to fit the specified maximum width. If both dimensions are non-zero, the method finds the largest
   * dimension that fits within the maximum constraints.
   * </p>
   *
   * @param maxPrimary       Maximum allowed value for the primary dimension (width or height).
   * @param maxSecondary     Maximum allowed value for the secondary dimension (height or width).
   * @param actualPrimary    The original value of the primary dimension (width or height).
   * @param actualSecondary  The original value of the secondary dimension (height or width).
   * @return The resized primary dimension value that maintains the aspect ratio and fits within the maximum constraints.
   */
  public static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
    // With no limits the size stays as is.
    if (maxPrimary == 0 && maxSecondary == 0) {
      return actualPrimary;
    }
    // Only the other side is limited: scale by it, e.g. 800x400 with max height 200 gives width
    // 400.
    if (maxPrimary == 0) {
      double ratio = (double) maxSecondary / actualSecondary;
      return (int) (actualPrimary * ratio);
    }
    // Only this side is limited: it is used as given.
    if (maxSecondary == 0) {
      return maxPrimary;
    }
    // Both limited: start at maxPrimary, shrink if the other side would exceed its limit, e.g.
    // 600x400 in 300x100 gives 150; casts truncate.
    double ratio = (double) actualSecondary / actualPrimary;
    int resized = maxPrimary;
    if (resized * ratio > maxSecondary) {
      resized = (int) (maxSecondary / ratio);
    }
    return resized;
  }

  /**
   * Creates a resized version of the image.
   *
   * @param maxWidth  The maximum width of the resized image. If 0, preserves aspect ratio based on maxHeight.
   * @param maxHeight The maximum height of the resized image. If 0, preserves aspect ratio based on maxWidth.
   * @return The resized image with specified width and height.
   */
  public PixelImage createResized(int maxWidth, int maxHeight) {
    int actualWidth = this.getWidth();
    int actualHeight = this.getHeight();
    // Called twice with roles swapped, so one limit of 0 keeps the aspect ratio: 800x400 with
    // 0x200 becomes 400x200.
    int desiredWidth = getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
    int desiredHeight = getResizedDimension(maxHeight, maxWidth, actualHeight, actualWidth);
    return this.createScaled(desiredWidth, desiredHeight);

  }

  /**
   * Creates a new `PixelImage` by scaling the current image to the specified width and height. Additionally, the
   * resized image is cropped to fit the target dimensions while maintaining the aspect ratio of the original image.
   *
   * <p>This method ensures that the entire target area is filled by scaling the
   * image based on the larger scale factor (width or height). The image is then
   * cropped to the exact target dimensions. </p>
   *
   * @param width  the desired width of the resized image
   * @param height the desired height of the resized image
   * @return a `PixelImage` that is scaled and cropped to the specified dimensions
   */
  public PixelImage createFillImage(int width, int height) {
    int w = this.getWidth();
    int h = this.getHeight();
    // The larger factor makes both sides at least the target, e.g. 400x300 into 200x200 scales by
    // 0.667 to 267x200.
    float scale = Math.max((float) width / w, (float) height / h);
    int newW = Math.round(w * scale);
    int newH = Math.round(h * scale);
    PixelImage scaled = this.createScaled(newW, newH);
    // Centers the crop: here x=(267-200)/2=33, y=0.
    int x = (newW - width) / 2;
    int y = (newH - height) / 2;
    return scaled.cropImage(x, y, width, height);
  }

  /**
   * Crops the image to the specified rectangular region.
   *
   * @param x      The x-coordinate of the top-left corner of the cropping rectangle.
   * @param y      The y-coordinate of the top-left corner of the cropping rectangle.
   * @param width  The width of the cropping rectangle.
   * @param height The height of the cropping rectangle.
   * @return A new {@link PixelImage} containing the cropped region.
   */
  public PixelImage cropImage(int x, int y, int width, int height) {
    // createScaled only supplies a target of the right size; every row is then overwritten from
    // this image.
    PixelImage cropped = this.createScaled(width, height);
    int[] row = new int[width];
    for (int yy = 0; yy < height; yy++) {
      // The source rectangle x..x+width, y..y+height must lie inside this image.
      this.getPixels(row, 0, width, x, y + yy, width, 1);
      cropped.setPixels(row, 0, width, 0, yy, width, 1);
    }
    return cropped;
  }

  /**
   * Defines a transformation to be applied to a {@link PixelImage}. Transformations can modify the entire image such
   * as applying dithering, scaling, or blurring.
   */
  public interface Transform {
    /**
     * Applies the transformation to the provided image.
     *
     * @param image the {@link PixelImage} to be transformed
     */
    void apply(PixelImage image);
  }

  /**
   * Defines a pixel-level filter for processing individual pixels. Filters can modify the color of each pixel, such as
   * by applying grayscale conversion or color adjustments.
   */
  public interface Filter {
    /**
     * Processes a single pixel and returns the modified pixel value.
     *
     * @param pixel the original RGB pixel value
     * @return the processed RGB pixel value
     */
    int pixel(int pixel);
  }
}
