package text2barcode.utils;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import text2barcode.models.T2bTemplate;

public final class ZaldeTraUtils {
  private static final float POINTS_PER_MM = 72 / 25.4f;

  private ZaldeTraUtils() {
  }

  /**
   * Crops every page to the template's label size (w x h mm, from the page's top-left corner; a
   * size of 0 keeps the page's) into a new temporary PDF.
   */
  public static File cutPdf(T2bTemplate template, File file) throws IOException {
    File out = File.createTempFile(FileManager.basename(file) + "-", ".pdf", FileManager.dir(FileManager.userTmpDir));
    out.deleteOnExit();
    try(PDDocument doc = PDDocument.load(file)) {
      for(PDPage page : doc.getPages()) {
        PDRectangle box = page.getCropBox();
        float w = template.w > 0 ? template.w * POINTS_PER_MM : box.getWidth();
        float h = template.h > 0 ? template.h * POINTS_PER_MM : box.getHeight();
        PDRectangle cut = new PDRectangle(box.getLowerLeftX(), box.getUpperRightY() - h, w, h);
        page.setMediaBox(cut);
        page.setCropBox(cut);
      }
      doc.save(out);
    }
    return out;
  }
}
