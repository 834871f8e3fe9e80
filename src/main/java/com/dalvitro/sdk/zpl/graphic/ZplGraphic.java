package com.dalvitro.sdk.zpl.graphic;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.zpl.ZplLabel;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A ZPL graphic field (^GF). Subclasses emit {@link #getBodyHeader} followed by the data; the
 * header carries the ^FO placement when an offset was given.
 */
public abstract class ZplGraphic implements ZplLabel.Element {

	private final String fieldOrigin;
	protected PixelImage pixels;
	protected int threshold;

	/**
	 * @param dx        horizontal offset from the left of the label, in dots
	 * @param dy        vertical offset from the top of the label, in dots
	 * @param threshold gray level below which a pixel prints black
	 */
	public ZplGraphic(int dx, int dy, PixelImage pixels, int threshold) {
		this("^FO" + dx + "," + dy, pixels, threshold);
	}

	public ZplGraphic(int dx, int dy, PixelImage pixels) {
		this(dx, dy, pixels, 127);
	}

	/** Without an offset the field goes where the preceding ^FO puts it. */
	public ZplGraphic(PixelImage pixels, int threshold) {
		this("", pixels, threshold);
	}

	public ZplGraphic(PixelImage pixels) {
		this(pixels, 127);
	}

	private ZplGraphic(String fieldOrigin, PixelImage pixels, int threshold) {
		this.fieldOrigin = fieldOrigin;
		this.pixels = pixels;
		this.threshold = threshold;
	}

	/** ^GF type, byte count, field count, bytes per row, then a comma before the data. */
	protected String getBodyHeader(char type, int bytesPerRow, int totalBytes) {
		return fieldOrigin + "^GF" + type + "," + totalBytes + "," + totalBytes + "," + bytesPerRow + ",";
	}

	/** The ASCII (type A) header. */
	protected String getBodyHeader(int bytesPerRow, int totalBytes) {
		return getBodyHeader('A', bytesPerRow, totalBytes);
	}

	/** Writes {@link #generate()}; ISO-8859-1 keeps every char a single byte. */
	public void writeTo(OutputStream out) throws Exception {
		out.write(generate().getBytes(StandardCharsets.ISO_8859_1));
	}
}
