/*
 * Reads an image file through ImageIO and turns ImageIO's null result, which means no reader takes
 * the format, into an IOException that names the file.
 */
package text2barcode.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ImageUtils {

  private ImageUtils() {
  }

  public static BufferedImage readBufferedImageFromFileOrThrow(File file) throws IOException {
    BufferedImage image = ImageIO.read(file);
    if(image == null) {
      throw new IOException("Unsupported image format: " + file);
    }
    return image;
  }
}
