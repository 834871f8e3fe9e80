/*
 * Builds a TSPL label program as bytes from two parts: page settings held in nullable fields, and
 * an ordered list of deferred elements. Each add method stores a lambda that captures its
 * arguments, so formatting, escaping and image conversion run only when toBytes is called, and
 * failures inside an element surface there. toBytes writes CLS, then each non-null setting in a
 * fixed order, then every element followed by CR LF, then PRINT when a count is set. Text is
 * encoded as UTF-8, and every add and set method returns this for chaining.
 */
package com.dalvitro.sdk.tspl;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.Raster;
import com.dalvitro.sdk.util.Unit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TsplLabel {
	/**
	 * Each value is a complete command line that toBytes writes unchanged.
	 */
	public enum Ribbon {
		ON("SET RIBBON ON"),
		OFF("SET RIBBON OFF"),
		INSIDE("SET RIBBON INSIDE"),
		OUTSIDE("SET RIBBON OUTSIDE");

		public final String value;

		Ribbon(final String v) {
			value = v;
		}
	}

	/**
	 * toBytes writes n and m as "DIRECTION n,m", so DIRECTION_0_MIRROR gives "DIRECTION 0,1".
	 */
	public enum Direction {
		DIRECTION_0_NORMAL(0, 0),
		DIRECTION_1_90_DEGREES(1, 0),
		DIRECTION_0_MIRROR(0, 1),
		DIRECTION_1_MIRROR(1, 1);

		public final int n;
		public final int m;

		Direction(final int n, final int m) {
			this.n = n;
			this.m = m;
		}
	}

	/**
	 * The degree value is written as a plain number into TEXT, BARCODE and QRCODE commands.
	 */
	public enum Rotation {
		_0(0),
		_90(90),
		_180(180),
		_270(270);

		public final int value;

		Rotation(final int v) {
			value = v;
		}
	}

	public enum BarcodeType {
		_128("128"),
		_128M("128M"),
		_EAN128("EAN128"),
		_EAN128M("EAN128M"),
		_25("25"),
		_25C("25C"),
		_25S("25S"),
		_25I("25I"),
		_39("39"),
		_39C("39C"),
		_39S("39S"),
		_EAN13("EAN13"),
		_EAN13_2("EAN13+2"),
		_EAN13_5("EAN13+5"),
		_EAN8("EAN8"),
		_EAN8_2("EAN8+2"),
		_EAN8_5("EAN8+5"),
		_CODA("CODA"),
		_POST("POST"),
		_UPCA("UPCA"),
		_UPCA_2("UPCA+2"),
		_UPCA_5("UPCA+5"),
		_UPCE("UPCE"),
		_UPCE_2("UPCE+2"),
		_UPCE_5("UPCE+5"),
		_CPOST("CPOST"),
		_MSI("MSI"),
		_MSIC("MSIC"),
		_PLESSEY("PLESSEY"),
		_ITF14("ITF14"),
		_EAN14("EAN14"),
		_11("11"),
		_TELEPEN("TELEPEN"),
		_TELEPENN("TELEPENN"),
		_PLANET("PLANET"),
		_CODE49("CODE49"),
		_DPI("DPI"),
		_DPL("DPL");

		public final String value;

		BarcodeType(final String v) {
			value = v;
		}
	}

	/**
	 * The byte goes into BARCODE through %d, so CENTER appears as 2 in the human-readable field.
	 */
	public enum BarcodeHR {
		OFF(0),
		LEFT(1),
		CENTER(2),
		RIGHT(3);

		public final byte value;

		BarcodeHR(final int b) {
			value = (byte) b;
		}
	}

	public enum QRLevel {
		H("H"),
		Q("Q"),
		M("M"),
		L("L");

		public final String value;

		QRLevel(final String s) {
			value = s;
		}
	}

	public enum QRMode {
		AUTO("A"),
		MANUAL("M");

		public final String value;

		QRMode(final String s) {
			value = s;
		}
	}

	public enum QRModel {
		_1("M1"),
		_2("M2");

		public final String value;

		QRModel(final String s) {
			value = s;
		}
	}

	public enum QRMask {
		S0("S0"), S1("S1"), S2("S2"), S3("S3"), S4("S4"), S5("S5"), S6("S6"), S7("S7"), S8("S8");

		public final String value;

		QRMask(final String s) {
			value = s;
		}
	}

	/**
	 * Returns one command without a line ending, because toBytes adds CR LF after it; it is called
	 * again on each serialization.
	 */
	@FunctionalInterface
	public interface Element {
		byte[] bytes() throws IOException;
	}

	/* settings left null are omitted from the generated commands */
	protected Float width;
	protected Float height;
	protected Unit sizeUnits;
	protected Integer speed;
	protected Integer density;
	protected Float gapM, gapN;
	protected Boolean useBlineSensor;
	protected Boolean continuous;
	protected Unit gapUnits;
	protected Ribbon ribbon;
	protected Direction direction;
	protected Integer referenceX, referenceY;
	protected Float offset;
	protected String codepage;
	protected Integer labelSetsCount;
	protected Integer copiesPerSet;

	/**
	 * Elements keep insertion order and print in that order; getElements returns this live list,
	 * so changes to it change the output.
	 */
	protected final List<Element> elements = new ArrayList<>();

	public TsplLabel() {
	}

	/**
	 * Only the SIZE fields are set here, so every other setting stays null and is omitted.
	 */
	public TsplLabel(final float width, final float height, final Unit units) {
		this.width = width;
		this.height = height;
		this.sizeUnits = units;
	}

	public TsplLabel(final float widthInches, final float heightInches) {
		this(widthInches, heightInches, Unit.INCH);
	}

	/** Adds a raw {@link Element} to this label and returns this object for chaining. */
	public TsplLabel add(final Element e) {
		elements.add(e);
		return this;
	}

	public TsplLabel addCommand(final String cmd) {
		// The command goes out verbatim with no escaping; a null cmd fails only later, inside
		// toBytes.
		return add(() -> cmd.getBytes(StandardCharsets.UTF_8));
	}

	public TsplLabel addText(final int x, final int y,
							 final String font,
							 final Rotation r,
							 final int xm, final int ym,
							 final String content) {
		return add(() -> fmt("TEXT %d, %d, \"%s\", %d, %d, %d, \"%s\"",
							 x, y, esc(font), r.value, xm, ym, esc(content)));
	}

	public TsplLabel addText(final int x, final int y, final String content) {
		// Uses font "D.FNT", no rotation and a 1x1 scale.
		return addText(x, y, "D.FNT", Rotation._0, 1, 1, content);
	}

	public TsplLabel addBarcode(final int x, final int y,
								final String content,
								final BarcodeType type,
								final int height,
								final BarcodeHR hr,
								final Rotation r,
								final int narrow, final int wide) {
		// Parameter order is type, height, human-readable position, rotation, narrow, wide, then
		// the escaped content.
		return add(() -> fmt("BARCODE %d,%d ,\"%s\" ,%d ,%d ,%d ,%d ,%d ,\"%s\"",
							 x, y, type.value, height, hr.value, r.value, narrow, wide, esc(content)));
	}

	public TsplLabel addBarcode(final int x, final int y, final String content) {
		// Uses Code 128M, height 36, centred readable text, no rotation, narrow 2 and wide 4.
		return addBarcode(x, y, content, BarcodeType._128M, 36, BarcodeHR.CENTER, Rotation._0, 2, 4);
	}

	public TsplLabel addQrCode(final int x, final int y,
							   final String content,
							   final QRLevel ecl,
							   final int cellWidth,
							   final QRMode mode,
							   final Rotation r,
							   final QRModel model,
							   final QRMask mask) {
		return add(() -> fmt("QRCODE %d, %d, %s, %d, %s, %d, %s, %s, \"%s\"",
							 x, y, ecl.value, cellWidth, mode.value, r.value, model.value, mask.value, esc(content)));
	}

	public TsplLabel addQrCode(final int x, final int y, final String content) {
		// Uses error-correction level M, cell width 4, auto mode, no rotation, model 2 and mask
		// S7.
		return addQrCode(x, y, content, QRLevel.M, 4, QRMode.AUTO, Rotation._0, QRModel._2, QRMask.S7);
	}

	public TsplLabel addImage(final int x, final int y,
							  final PixelImage image,
							  final int threshold,
							  final int mode) {
		return add(() -> {
			// The header gives width as a byte count from Raster and height as the image's row
			// count; it ends with a comma, and the raster bytes follow with no separator.
			final int horizontalBytes = Raster.getHorizontalBytes(image);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(String.format("BITMAP %d,%d,%d,%d,%d,",
						x, y, horizontalBytes, image.getHeight(), mode).getBytes());
			out.write(Raster.toBytes(image, threshold, true));
			return out.toByteArray();
		});
	}

	public TsplLabel addImage(final int x, final int y, final PixelImage image, final int threshold) {
		// Passes 0 as the final BITMAP mode field.
		return addImage(x, y, image, threshold, 0);
	}

	public TsplLabel addImage(final int x, final int y, final PixelImage image) {
		// Uses a threshold of 127 and mode 0.
		return addImage(x, y, image, 127, 0);
	}

	/** Prints a BMP file stored in the printer memory. */
	public TsplLabel addPutBmp(final int x, final int y, final String filename) {
		return add(() -> fmt("PUTBMP %d,%d,\"%s\"", x, y, esc(filename)));
	}

	/**
	 * Downloads a file to the printer.
	 *
	 * @param filename	Specifies the file name.
	 * @param data	The file contents; copied when this method is called.
	 * @return this label, for chaining
	 */
	public TsplLabel addDownload(final String filename, final byte[] data) {
		// The clone freezes the payload, so later edits to the caller's array have no effect; a
		// null array throws here, not in toBytes.
		final byte[] copy = data.clone();
		return add(() -> {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The header ends with a comma, and the length must equal the number of bytes that
			// follow it.
			out.write(fmt("DOWNLOAD \"%s\",%d,", esc(filename), copy.length));
			// For a 5-byte file "a.bin" the output is DOWNLOAD "a.bin",5, followed by exactly
			// those 5 bytes.
			out.write(copy);
			return out.toByteArray();
		});
	}

	public TsplLabel addBar(final int x, final int y, final int width, final int height) {
		return add(() -> fmt("BAR %d, %d, %d, %d", x, y, width, height));
	}

	public TsplLabel addBox(final int x, final int y, final int xEnd, final int yEnd, final int thickness) {
		return add(() -> fmt("BOX %d, %d, %d, %d, %d", x, y, xEnd, yEnd, thickness));
	}

	public TsplLabel addBox(final int x,
							final int y,
							final int xEnd,
							final int yEnd,
							final int thickness,
							final int radius) {
		// Same as the five-argument box, with the corner radius added as a sixth parameter.
		return add(() -> fmt("BOX %d, %d, %d, %d, %d, %d", x, y, xEnd, yEnd, thickness, radius));
	}

	public Float getWidth() {
		return width;
	}

	public Float getHeight() {
		return height;
	}

	public Unit getSizeUnits() {
		return sizeUnits;
	}

	public Integer getSpeed() {
		return speed;
	}

	public Integer getDensity() {
		return density;
	}

	public Float getGapM() {
		return gapM;
	}

	public Float getGapN() {
		return gapN;
	}

	public Unit getGapUnits() {
		return gapUnits;
	}

	public Boolean getUseBlineSensor() {
		return useBlineSensor;
	}

	public Ribbon getRibbon() {
		return ribbon;
	}

	public Direction getDirection() {
		return direction;
	}

	public Integer getReferenceX() {
		return referenceX;
	}

	public Integer getReferenceY() {
		return referenceY;
	}

	public Float getOffset() {
		return offset;
	}

	public String getCodepage() {
		return codepage;
	}

	public Integer getLabelSetsCount() {
		return labelSetsCount;
	}

	public Integer getCopiesPerSet() {
		return copiesPerSet;
	}

	public Boolean getContinuous() {
		return continuous;
	}

	public List<Element> getElements() {
		return elements;
	}

	public TsplLabel setWidth(final Float w) {
		this.width = w;
		return this;
	}

	public TsplLabel setHeight(final Float h) {
		this.height = h;
		return this;
	}

	public TsplLabel setSizeUnits(final Unit u) {
		this.sizeUnits = u;
		return this;
	}

	/**
	 * The primitive arguments make width and height non-null, so SIZE is written whenever u is not
	 * null.
	 */
	public TsplLabel setSize(final float w, final float h, final Unit u) {
		this.width = w;
		this.height = h;
		this.sizeUnits = u;
		return this;
	}

	public TsplLabel setSpeed(final Integer s) {
		this.speed = s;
		return this;
	}

	public TsplLabel setDensity(final Integer d) {
		this.density = d;
		return this;
	}

	public TsplLabel setRibbon(final Ribbon r) {
		this.ribbon = r;
		return this;
	}

	public TsplLabel setDirection(final Direction d) {
		this.direction = d;
		return this;
	}

	public TsplLabel setReference(final Integer x, final Integer y) {
		this.referenceX = x;
		this.referenceY = y;
		return this;
	}

	public TsplLabel setOffset(final Float o) {
		this.offset = o;
		return this;
	}

	public TsplLabel setCodepage(final String cp) {
		this.codepage = cp;
		return this;
	}

	/**
	 * Uses the gap sensor, not the black-line sensor.
	 */
	public TsplLabel setGap(final float m, final float n, final Unit units) {
		return setGap(m, n, false, units);
	}

	/**
	 * Clears continuous, so whichever of setGap or setContinuous is called last decides the media
	 * command.
	 */
	public TsplLabel setGap(final float m, final float n, final boolean bline, final Unit units) {
		this.gapM = m;
		this.gapN = n;
		this.useBlineSensor = bline;
		this.gapUnits = units;
		this.continuous = false;
		return this;
	}

	/**
	 * Continuous mode always writes "GAP 0 mm, 0 mm"; the gap fields reset here matter only if
	 * continuous is later cleared without new gap values.
	 */
	public TsplLabel setContinuous() {
		this.continuous = true;
		this.gapM = 0F;
		this.gapN = 0F;
		this.gapUnits = Unit.MM;
		this.useBlineSensor = false;
		return this;
	}

	public TsplLabel setCopies(final Integer labelSetsCount, final Integer copiesPerSet) {
		this.labelSetsCount = labelSetsCount;
		this.copiesPerSet = copiesPerSet;
		return this;
	}

	/**
	 * Sets copiesPerSet to null, so PRINT gets a single argument.
	 */
	public TsplLabel setCopies(final Integer quantity) {
		return setCopies(quantity, null);
	}

	public void writeTo(final OutputStream out) throws Exception {
		// The whole program is built in memory first, so nothing reaches out if any element
		// throws.
		out.write(toBytes());
	}

	public byte[] toBytes() throws Exception {
		final ByteArrayOutputStream tspl = new ByteArrayOutputStream();
		try {
			/* Clear image buffer */
			write(tspl, "CLS");

			// SIZE needs all three fields; width 50 and height 30 in MM give "SIZE 50.0 mm, 30.0
			// mm", and any other unit gets no suffix, as in "SIZE 4.0, 3.0".
			if (width != null && height != null && sizeUnits != null) {
				write(tspl, sizeUnits == Unit.MM
						? "SIZE " + width + " mm, " + height + " mm"
						: "SIZE " + width + ", " + height);
			}

			if (speed != null) {
				write(tspl, "SPEED " + speed);
			}

			if (density != null) {
				write(tspl, "DENSITY " + density);
			}

			// Continuous mode wins over any stored gap values.
			if (Boolean.TRUE.equals(continuous)) {
				write(tspl, "GAP 0 mm, 0 mm");
			} else if (gapM != null && gapN != null && gapUnits != null) {
				final String prefix = Boolean.TRUE.equals(useBlineSensor) ? "BLINE " : "GAP ";
				// setGap(0.12F, 0, INCH) yields "GAP 0.12, 0.0"; with bline set the prefix becomes
				// BLINE.
				write(tspl, gapUnits == Unit.MM ? prefix + gapM + " mm, " + gapN + " mm" : prefix + gapM + ", " + gapN);
			}

			if (ribbon != null) {
				write(tspl, ribbon.value);
			}

			if (direction != null) {
				write(tspl, "DIRECTION " + direction.n + "," + direction.m);
			}

			if (referenceX != null && referenceY != null) {
				write(tspl, "REFERENCE " + referenceX + "," + referenceY);
			}

			if (offset != null) {
				// The mm suffix is always written, whatever unit was used for size or gap.
				write(tspl, "OFFSET " + offset + " mm");
			}

			if (codepage != null) {
				write(tspl, "CODEPAGE " + codepage);
			}

			// Every element, including binary BITMAP and DOWNLOAD payloads, is followed by CR LF.
			for (final Element e : elements) {
				tspl.write(e.bytes());
				tspl.write('\r');
				tspl.write('\n');
			}

			// Without labelSetsCount no PRINT is written, and copiesPerSet alone is ignored.
			if (labelSetsCount != null) {
				write(tspl, copiesPerSet != null
						? "PRINT " + labelSetsCount + "," + copiesPerSet
						: "PRINT " + labelSetsCount);
			}
			
			return tspl.toByteArray();
		} finally {
			tspl.close();
		}
	}

	public String toTsplString(final Charset charset) throws Exception {
		// The bytes are always built as UTF-8, so another charset only changes how they decode;
		// binary payloads decode to arbitrary characters.
		return new String(toBytes(), charset);
	}

	public String toTsplString() throws Exception {
		return toTsplString(StandardCharsets.UTF_8);
	}

	private void write(final ByteArrayOutputStream out, final String cmd) throws IOException {
		out.write(cmd.getBytes(StandardCharsets.UTF_8));
		out.write('\r');
		out.write('\n');
	}

	private static byte[] fmt(final String format, final Object... args) {
		return String.format(format, args).getBytes(StandardCharsets.UTF_8);
	}

	public static String esc(final String s) {
		// Each double quote becomes \["], so 5"x becomes 5\["]x; other characters stay unchanged.
		return s.replace("\"", "\\[\"]");
	}

	/**
	 * Prints CLS, SIZE 4.0, 3.0, SPEED 4, DENSITY 8, GAP 0.12, 0.0, SET RIBBON OFF, then TEXT 40,
	 * 82, "4", 0, 1, 0, "$ 20.99 ñol" and finally PRINT 2.
	 */
	public static void main(final String[] args) throws Exception {
		final TsplLabel label =
				new TsplLabel(4, 3, Unit.INCH)
						.setSpeed(4)
						.setDensity(8)
						.setGap(0.12F, 0, Unit.INCH)
						.setRibbon(Ribbon.OFF)
						.addText(40, 82, "4", Rotation._0, 1, 0, "$ 20.99 \u00f1ol")
						.setCopies(2);

		System.out.println(label.toTsplString());
	}

}
