/*
 * Loads a PDF with PDFBox and serves each page as a rendered BufferedImage through the
 * ImageSequence contract of page count, per-page image and close. The Builder fixes render scale
 * and colour type, then loads from a stream, file or path. A load failure closes any partly opened
 * document and rethrows it as an IOException with a descriptive message. The static from methods
 * use the defaults, and the instance owns its PDDocument until close.
 */
package text2barcode.imaging;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfImage extends ImageSequence {

	/**
	 * PDFBox scale 1 equals 72 DPI, so 4 renders at 288 DPI; a 595-point-wide page becomes 2380
	 * pixels wide.
	 */
	public static final float DEFAULT_SCALE = 4f;
	public static final ImageType DEFAULT_IMAGE_TYPE = ImageType.RGB;

	public final PDDocument document;
	public final PDFRenderer pdfRenderer;
	private final float scale;
	private final ImageType imageType;

	/**
	 * Private so that instances come only from the Builder or the static facades.
	 */
	private PdfImage(PDDocument document, float scale, ImageType imageType) {
		this.document = document;
		this.pdfRenderer = new PDFRenderer(document);
		this.scale = scale;
		this.imageType = imageType;
	}

	/**
	 * Builder para definir fuente + configuración de render.
	 * Uso:
	 *  PdfImage p = new PdfImage.Builder()
	 *      .scale(4f)
	 *      .imageType(ImageType.RGB)
	 *      .from("C:\\temp\\factura.pdf");
	 */
	public static final class Builder {
		private float scale = DEFAULT_SCALE;
		private ImageType imageType = DEFAULT_IMAGE_TYPE;

		public Builder scale(float scale) {
			// Zero and negative scales are rejected before any document is loaded.
			if (scale <= 0f) throw new IllegalArgumentException("scale debe ser > 0");
			this.scale = scale;
			return this;
		}

		public Builder imageType(ImageType imageType) {
			if (imageType == null) throw new IllegalArgumentException("imageType es null");
			this.imageType = imageType;
			return this;
		}

		/** Carga desde InputStream. */
		public PdfImage from(InputStream inputStream) throws IOException {
			if (inputStream == null) throw new IllegalArgumentException("El InputStream es null.");
			PDDocument doc = null;
			try {
				doc = PDDocument.load(inputStream);
				return new PdfImage(doc, scale, imageType);
			} catch (Exception e) {
				// The document is non-null here only if loading succeeded and building the
				// renderer failed; commons-io closeQuietly ignores null.
				IOUtils.closeQuietly(doc);
				throw new IOException(buildMessage("InputStream", null, e), e);
			}
		}

		/** Carga desde File. */
		public PdfImage from(File pdf) throws IOException {
			if (pdf == null) throw new IllegalArgumentException("El archivo PDF es null.");
			// These checks sit outside the try, so their IllegalArgumentException reaches the
			// caller unwrapped.
			if (!pdf.exists()) throw new IllegalArgumentException("No existe el archivo: " + pdf.getAbsolutePath());

			PDDocument doc = null;
			try {
				doc = PDDocument.load(pdf);
				return new PdfImage(doc, scale, imageType);
			} catch (Exception e) {
				IOUtils.closeQuietly(doc);
				throw new IOException(buildMessage("File", pdf.getAbsolutePath(), e), e);
			}
		}

		/** Carga desde ruta. */
		public PdfImage from(String pdfPath) throws IOException {
			// Rejects blank input, but a non-blank path is used untrimmed.
			if (pdfPath == null || pdfPath.trim().isEmpty())
				throw new IllegalArgumentException("La ruta del PDF está vacía o es null.");
			return from(new File(pdfPath));
		}
	}

	// --------- facades con defaults ----------

	public static PdfImage from(InputStream inputStream) throws IOException {
		return new Builder().from(inputStream);
	}

	public static PdfImage from(File pdf) throws IOException {
		return new Builder().from(pdf);
	}

	public static PdfImage from(String pdfPath) throws IOException {
		return new Builder().from(pdfPath);
	}

	// --------------------- mensajes de error ---------------------

	private static String buildMessage(String sourceType, String sourceValue, Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append("No se pudo crear PdfImage desde ").append(sourceType);
		if (sourceValue != null) sb.append(" (").append(sourceValue).append(")");
		sb.append(". ");

		if (e instanceof IllegalArgumentException) {
			sb.append("Detalle: ").append(e.getMessage());
		} else if (e instanceof IOException) {
			sb.append("Error de I/O al leer el PDF. Detalle: ").append(e.getMessage());
		} else {
			sb.append("Error inesperado. Detalle: ")
					.append(e.getClass().getSimpleName()).append(": ")
					.append(e.getMessage());
		}
		return sb.toString();
	}

	@Override
	public BufferedImage getImage(int pageIndex) throws IOException {
		// pageIndex is zero-based, and each call renders the page again with no caching.
		return pdfRenderer.renderImage(pageIndex, scale, imageType);
	}

	@Override
	public int getPageCount() {
		return document.getNumberOfPages();
	}

	@Override
	public void close() throws IOException {
		document.close();
	}

	/**
	 * Demo that renders every page and writes it as a PNG named by its zero-based index.
	 */
	public static void main(String[] args) {
		try (PdfImage pdfImage = new PdfImage.Builder()
				.scale(4f)
				.imageType(ImageType.RGB)
				.from("C:\\Users\\demo\\Downloads\\imges\\F00468-5.pdf")) {

			// Uses list() from ImageSequence to gather all rendered pages before writing.
			List<BufferedImage> images = pdfImage.list();
			for (int i = 0; i < images.size(); i++) {
				BufferedImage img = images.get(i);
				File output = new File("C:\\Users\\demo\\Downloads\\imges\\" + i + ".png");
				ImageIO.write(img, "png", output);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
