/*
 * Encodes a PixelImage as ESC/POS printer bytes: a justification command, then a raster bit image
 * command whose rows come from Raster.toBytes with this config's gray threshold. setJustification
 * returns this so calls can be chained, and it changes only the alignment byte written by later
 * getBytes calls.
 */
package com.dalvitro.sdk.escpos.image;

import com.dalvitro.sdk.escpos.EscPos;
import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.Raster;

import java.io.ByteArrayOutputStream;

public class BitImageConfig implements ImageConfig {

  protected EscPos.Justification justification;
  public final int threshold;

  public BitImageConfig(int threshold) {
    this.threshold = threshold;
    this.justification = EscPos.Justification.Left_Default;
  }

  public BitImageConfig() {
    // Pixels with gray below 127 are packed as 1 bits, which this command prints as dots.
    this(127);
  }

  @Override
  public BitImageConfig setJustification(EscPos.Justification justification) {
    this.justification = justification;
    return this;
  }
  @Override
  public byte[] getBytes(PixelImage image) {
    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

    imageStream.write(0x1B);
    imageStream.write(0x61);
    // ByteArrayOutputStream.write keeps only the low 8 bits of the value.
    imageStream.write(justification.value);

    imageStream.write(0x1D);
    imageStream.write(0x76);

    // Raster bit image
    imageStream.write(0x30);
    imageStream.write(0x00);

    // byte xL xH d1..dn Print raster bit image
    int x = Raster.getHorizontalBytes(image);
    int xL = x & 0xFF;
    // Width is sent in bytes, not pixels, as little-endian: 200 pixels gives 25 bytes (xL 25, xH
    // 0), and 2050 pixels gives 257 bytes (xL 1, xH 1).
    int xH = (x & 0xFF00) >> 8;

    // 2 bytes to represent the height of the image
    int y = image.getHeight();
    int yL = y & 0xFF;
    int yH = (y & 0xFF00) >> 8;

    imageStream.write(xL);
    imageStream.write(xH);
    imageStream.write(yL);
    imageStream.write(yH);

    // Each row is rounded up to whole bytes in the same way as getHorizontalBytes, so the data
    // length equals x times y.
    byte[] rasterBytes = Raster.toBytes(image, threshold);
    imageStream.write(rasterBytes, 0, rasterBytes.length);

    return imageStream.toByteArray();
  }
}
