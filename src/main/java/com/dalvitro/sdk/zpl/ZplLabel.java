/*
 * Builds a label as printer command text: header settings such as paper type, label home, print
 * width and length, darkness and speed are kept in nullable fields, and content is kept as an
 * ordered list of Element generators. The add and addX methods only queue lambdas, so no command
 * text exists until toZplString runs. That method writes the non-null header commands in a fixed
 * order, then each element's output, then an optional ^PQ copy count, and wraps everything in ^XA
 * and ^XZ unless wrap is false. The toBytes and writeTo methods encode that string. Field data
 * passes through formatField, which hex-escapes every character that is not a letter, digit or
 * space.
 */
package com.dalvitro.sdk.zpl;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.util.Unit;
import com.dalvitro.sdk.util.Utils;
import com.dalvitro.sdk.zpl.graphic.ZplCompressedGraphic;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Every add and set method returns this, so calls can be chained; the label is mutable and has no
 * synchronisation.
 */
public class ZplLabel {
	/**
	 * The value is written after ^MN, optionally followed by the gap in dots.
	 */
	public static enum PaperType {
		CONTINUOUS("N"),//continuous stock
		NO_CONTINUOUS("Y"),//non-continuous paper
		WEB_SENSING("W"),//auto detect web sensing length
		MARK_SENSING("M");//auto detect black mark length

		public final String value;
		private PaperType(String value) {
			this.value = value;
        }
	}
	public static enum PrintOrientation {
		NORMAL("N"),
		INVERT("I");

		public final String value;
		private PrintOrientation(String value) {
			this.value = value;
		}
	}
	
	/**
	 * The value follows ^CF in addFont and ^A in afont. TEN is the only two-character value,
	 * giving for example "^A10N".
	 */
	public static enum FontType {
		ZERO("0"), ONE("1"), TWO("2"), THREE("3"), FOUR("4"),
		FIVE("5"), SIX("6"), SEVEN("7"), EIGHT("8"), NINE("9"),
		TEN("10"),
		A("A"),
		B("B"),
		C("C"),
		D("D"),
		F("F"),
		G("G");

		public final String value;
		private FontType(String value) {
			this.value = value;
		}
	}
	
	//Block Alignment
	public static enum BlockAlignment {
		LEFT("L"),
		CENTER("C"),
		RIGHT("R"),
		JUSTIFIED("J");

		public final String value;
		private BlockAlignment(String value) {
			this.value = value;
		}
	}
	
	/**
	 * The value is appended directly after the barcode command code, before the first comma.
	 */
	public static enum BarcodeRotation{
		NORMAL("N"),
		ROTATE_90("R"),
		INVERTED("I"),
		READ_FROM_BOTTOM("B");

		public final String value;
		private BarcodeRotation(String value) {
			this.value = value;
		}
	}
	
	public static enum BarcodeTxt {
		NOT("N"),
		YES("Y");

		public final String value;
		private BarcodeTxt(String value) {
			this.value = value;
		}
	};
	
	/**
	 * The cmd is written after a caret. CODABAR and ANSI_CODABAR both map to "BK", and PLANET and
	 * PLANET_CODE both map to "B5", so each pair produces identical output.
	 */
	public static enum BarcodeType {
		CODE11("B1"),
		INTERLEAVED_2OF5("B2"),
		CODE39("B3"),
		CODE49("B4"),
		PLANET("B5"),
		EAN8("B8"),
		UPCE("B9"),
		CODE93("BA"),
		CODABAR("BK"),
		CODE128("BC"),  		
		EAN13("BE"), 	
		INDUSTRIAL_2OF5("BI"),
		STANDARD_2OF5("BJ"), 	
		ANSI_CODABAR("BK"), 
		PLANET_CODE("B5"),
		MSI("BM"),  
		PLESSEY("BP"),  
		GS1_DATABAR("BR"),
		UPCA("BU");    

		public final String cmd;
		private BarcodeType(String cmd){
			this.cmd = cmd;
        }
	}

	//QR-code
	public static enum QrModel {
		_1((byte)'1'), _2((byte)'2');

		public final byte value;
		private QrModel(byte value) { 
			this.value = value;
        }
	}
	public static enum QrLevel {
		H("H"), Q("Q"), M("M"), L("L");

		public final String value;
		private QrLevel(String value) { 
			this.value = value;
        }
	}

	/**
	 * This is read only by the Unit-based setters, which convert to dots at the moment they are
	 * called.
	 */
	protected final int dpi;
	//=== ^XA
	protected Integer widthDots;
	protected Integer heightDots;
	protected PrintOrientation orientation;

	protected PaperType paperType;
	protected Integer paperTypeGap;
	protected Integer labelHomeX;
	protected Integer labelHomeY;
	protected Integer labeTop;
	protected Integer labeShift;
	protected Boolean printImageOfLabel;
	protected Integer mediaDarkness;
	protected Integer printSpeed;
	protected Integer copys;
	//=== XZ
	
	protected final List<Element> elements = new ArrayList<>();
	
	public ZplLabel(int dpi) {
		this.dpi = dpi;
	}
	
	public ZplLabel() {
		this(203); // Default 203 DPI
	}

	/**
	 * Only stores the element; its generate method is not run until toZplString, and any exception
	 * it throws surfaces there.
	 */
	public ZplLabel add(Element element) {
		elements.add(element);
		return this;
	}

	/**
	 * The string is emitted as is, with no escaping and no field wrapper.
	 */
	public ZplLabel addCommand(String cmd) {
		return add(() -> cmd);
	}

	/**
	 * Height is written before width. For example, addFont(A, 30, 20) produces "^CFA,20,30".
	 */
	public ZplLabel addFont(final FontType type, final int width, final int height) {
		return add(() -> "^CF" + type.value +"," +height +"," +width);
	}

	public ZplLabel addFont(final FontType type, final int size) {
		return addFont(type, size, size);
	}

	/**
	 * For example, addText(10, 20, "Hi") produces "^FO10,20^FH\^FDHi^FS".
	 */
	public ZplLabel addText(final int x, final int y, final String text) {
		return add(() -> "^FO" +x +"," +y +fd(text));
	}

	/**
	 * The ^FB block sits between the origin and the data, so text wraps within blockWidth dots
	 * over at most numLines lines.
	 */
	public ZplLabel addText(final int x, final int y, final String text, final int blockWidth, final int numLines, final BlockAlignment alignment) {
		return add(() -> "^FO" +x +"," +y +block(blockWidth, numLines, alignment) +fd(text));
	}

	public ZplLabel addText(final int x, final int y, final String text, final int blockWidth) {
        return addText(x, y, text, blockWidth, 1, BlockAlignment.LEFT);
    }

	public ZplLabel addText(final int x, final int y, final String text, final FontType font, final int fontWidth, final int fontHeight) {
		return add(() -> "^FO" +x +"," +y +afont(font, fontWidth, fontHeight) +fd(text));
	}

	public ZplLabel addText(final int x, final int y, final String text, final FontType font, final int fontSize){
		return addText(x, y, text, font, fontSize, fontSize);
	}

	public ZplLabel addText(final int x, final int y, final String text, final FontType font, final int fontWidth, final int fontHeight, final int blockWidth, final int numLines, final BlockAlignment alignment) {
		return add(() -> "^FO" +x +"," +y +afont(font, fontWidth, fontHeight) +block(blockWidth, numLines, alignment) +fd(text));
	}

	public ZplLabel addText(final int x, final int y, final String text, final FontType font, final int fontWidth, final int fontHeight, final int blockWidth) {
        return addText(x, y, text, font, fontWidth, fontHeight, blockWidth, 1, BlockAlignment.LEFT);
    }
	
	public ZplLabel addBarcode(final int x, final int y, final String text, final BarcodeType type, final int width, final int height, final BarcodeRotation r, final BarcodeTxt txt) {
        // ^BY sets the module width before the barcode command. Code 11, Code 39, Codabar, MSI and
        // Plessey take a check digit flag second, left empty for the printer's default, and one
        // trailing N; the others take the two trailing fields N,N.
        final boolean check = EnumSet.of(BarcodeType.CODE11, BarcodeType.CODE39, BarcodeType.CODABAR,
                BarcodeType.ANSI_CODABAR, BarcodeType.MSI, BarcodeType.PLESSEY).contains(type);
        // For example, (10, 20, "123", CODE128, 2, 40, NORMAL, YES) produces
        // "^FO10,20^BY2^BCN,40,Y,N,N^FH\^FD123^FS". CODE39 with the same arguments produces
        // "^B3N,,40,Y,N".
        return add(() -> "^FO" +x +"," +y +"^BY"+width+"^"+type.cmd+r.value+(check ? ",," : ",")+height+","+txt.value+(check ? ",N" : ",N,N") +fd(text));
    }

	/**
	 * The defaults are module width 2, height 40 dots, no rotation and a printed text line.
	 */
	public ZplLabel addBarcode(final int x, final int y, final String text, final BarcodeType type) {
        return addBarcode(x, y, text, type, 2, 40, BarcodeRotation.NORMAL, BarcodeTxt.YES);
    }

	public ZplLabel addBarcode(final int x, final int y, final String text) {
        return addBarcode(x, y, text, BarcodeType.CODE128);
    }

	public ZplLabel addQrCode(final int x, final int y, final String text, final int size, final QrModel model, final QrLevel ecl) {
		// For example, (10, 20, "ab", 4, _2, M) produces "^FO10,20^BQN,2,4^FH\^FDMA,ab^FS". The
		// level letter and "A," come before the escaped data.
		return add(() -> "^FO" +x +"," +y +"^BQN," +(char) model.value +"," +size +"^FH\\^FD" +ecl.value+"A,"+formatField(text) +"^FS");
	}

	public ZplLabel addQrCode(final int x, final int y, final String text) {
        return addQrCode(x, y, text, 4, QrModel._2, QrLevel.M);
    }

	/**
	 * The threshold is passed to ZplCompressedGraphic, which is itself the Element added to the
	 * list.
	 */
	public ZplLabel addImage(final int x, final int y, final PixelImage pixels, final int threshold) {
		return add(new ZplCompressedGraphic(x, y, pixels, threshold));
	}

	public ZplLabel addImage(final int x, final int y, final PixelImage pixels) {
        return addImage(x, y, pixels, 127);
    }

	public ZplLabel addRectangle(final int x, final int y, final int w, final int h, final int line) {
		// For example, (0, 0, 100, 50, 2) produces "^FO0,0^GB100,50,2^FS".
		return add(() -> "^FO" +x +"," +y +"^GB" +w +"," +h +"," +line +"^FS");
	}

	/**
	 * Builds a box of width w and height 1 with border thickness line.
	 */
	public ZplLabel addBar(final int x, final int y, final int w, final int line) {
		return addRectangle(x, y, w, 1, line);
	}

	public ZplLabel addBar(final int x, final int y, final int w) {
		return addBar(x, y, w, 1);
	}

	public int getDpi() {
		return dpi;
	}

	public Integer getWidthDots() {
		return widthDots;
	}

	public Integer getHeightDots() {
		return heightDots;
	}

	public PaperType getPaperType() {
		return paperType;
	}

	public Integer getPaperTypeGap() {
		return paperTypeGap;
	}

	public PrintOrientation getOrientation() {
		return orientation;
	}

	public Boolean getPrintImageOfLabel() {
		return printImageOfLabel;
	}

	public Integer getLabelHomeX() {
		return labelHomeX;
	}

	public Integer getLabelHomeY() {
		return labelHomeY;
	}
	
	public Integer getLabeTop() {
		return labeTop;
	}

	public Integer getLabeShift() {
		return labeShift;
	}

	public Integer getMediaDarkness() {
		return mediaDarkness;
	}

	public Integer getPrintSpeed() {
		return printSpeed;
	}

	public Integer getCopys() {
		return copys;
	}

	/**
	 * Returns the live list, so changes made through it alter the next output.
	 */
	public List<Element> getElements() {
		return elements;
	}

	public ZplLabel setWidthDots(Integer w) {
		widthDots = w;
		return this;
	}

	public ZplLabel setHeightDots(Integer h) {
		heightDots = h;
		return this;
	}

	/**
	 * Converts once using the current dpi and stores the result in dots.
	 */
	public ZplLabel setWidth(float w, Unit unit) {
		widthDots = unit.toDots(w, dpi);
		return this;
	}

	public ZplLabel setHeight(float h, Unit unit) {
		heightDots = unit.toDots(h, dpi);
		return this;
	}

	public ZplLabel setSize(float w, float h, Unit unit) {
		setWidth(w, unit);
		setHeight(h, unit);
		return this;
	}

	public ZplLabel setSizeDots(Integer w, Integer h) {
		this.widthDots = w;
		this.heightDots = h;
		return this;
	}

	public ZplLabel setOrientation(PrintOrientation o) {
		orientation = o;
		return this;
	}

	public ZplLabel setPrintImageOfLabel(Boolean b) {
		printImageOfLabel = b;
		return this;
	}

	public ZplLabel setLabelHome(Integer x, Integer y) {
		this.labelHomeX = x;
		this.labelHomeY = y;
		return this;
	}

	public ZplLabel setLabeTop(Integer v) {
		this.labeTop = v;
		return this;
	}

	public ZplLabel setLabeShift(Integer v) {
		this.labeShift = v;
		return this;
	}

	public ZplLabel setCopys(Integer copys) {
		this.copys = copys;
		return this;
	}
	
	public ZplLabel setPaperType(PaperType type) {
		this.paperType = type;
		return this;
	}
	
	public ZplLabel setPaperType(PaperType type, Integer gapDots) {
		this.paperType = type;
		this.paperTypeGap = gapDots;
		return this;
	}
	
	/**
	 * The gap is converted to dots with this label's dpi before it is stored.
	 */
	public ZplLabel setPaperType(PaperType type, float gap, Unit unit) {
		return setPaperType(type, unit.toDots(gap, dpi));
	}
	
	public ZplLabel setMediaDarkness(Integer d) {
		this.mediaDarkness = d;
		return this;
	}

	public ZplLabel setPrintSpeed(Integer s) {
		this.printSpeed = s;
		return this;
	}

	public void writeTo(OutputStream out) throws Exception {
		writeTo(out, true);
	}

	/**
	 * Writes the whole buffer in one call; the stream is neither flushed nor closed here.
	 */
	public void writeTo(OutputStream out, boolean wrap) throws Exception {
		byte b[] = toBytes(wrap);
		out.write(b ,0, b.length);
	}
	
	/**
	 * Encodes with the platform default charset. This matters because formatField leaves non-ASCII
	 * letters unescaped.
	 */
	public byte[] toBytes() throws Exception {
		return toZplString(true).getBytes();
	}

	public byte[] toBytes(boolean wrap) throws Exception {
		return toZplString(wrap).getBytes();
	}

	public byte[] toBytes(String charset) throws Exception {
		return toZplString(true).getBytes(charset);
	}

	public byte[] toBytes(String charset, boolean wrap) throws Exception {
		return toZplString(wrap).getBytes(charset);
	}

	public String toZplString() throws Exception {
		return toZplString(true);
	}

	public String toZplString(boolean wrap) throws Exception {
		StringBuilder zpl = new StringBuilder();

		// With wrap false, ^XA and ^XZ are left out, so the output can be placed inside another
		// label's command stream.
		if (wrap) zpl.append("^XA\r\n");

		if (paperType != null) {
			zpl.append("^MN").append(paperType.value);
			if (paperTypeGap != null) zpl.append(",").append(paperTypeGap);
			zpl.append("\r\n");
		}
		if (labelHomeX != null) {
			zpl.append("^LH").append(labelHomeX);
			// The Y coordinate is written only when X is set; a Y set without an X is dropped.
			if (labelHomeY != null) zpl.append(",").append(labelHomeY);
			zpl.append("\r\n");
		}
		if (labeTop != null) zpl.append("^LT").append(labeTop).append("\r\n");
		if (labeShift != null) zpl.append("^LS").append(labeShift).append("\r\n");
		if (widthDots != null) zpl.append("^PW").append(widthDots).append("\r\n");
		if (heightDots != null) zpl.append("^LL").append(heightDots).append("\r\n");
		if (orientation != null) zpl.append("^PO").append(orientation.value).append("\r\n");
		if (printImageOfLabel != null) zpl.append("^PM").append(printImageOfLabel? "Y":"N").append("\r\n");
		if (mediaDarkness != null) zpl.append("^MD").append(mediaDarkness).append("\r\n");
		if (printSpeed != null) zpl.append("^PR").append(printSpeed).append("\r\n");

		// Every element's output is followed by CRLF, like the header lines.
		for (Element e:this.elements) zpl.append(e.generate()).append("\r\n");

		// The three fields after the count are always written as fixed values.
		if (copys != null) zpl.append("^PQ").append(copys).append(",0,1,Y\r\n");

		if (wrap) zpl.append("^XZ\r\n");
		return zpl.toString();
	}

	/**
	 * Letters, digits and spaces are copied; every other character becomes a backslash followed by
	 * Utils.asciiHex of its code. For example, "a-b" keeps a and b and replaces the dash with its
	 * escape. This matches the backslash marker declared by ^FH\ in fd and addQrCode.
	 */
	public static String formatField(final CharSequence str) {
		final StringBuilder sb = new StringBuilder(str.length());
		int c;
		for (int i=0; i<str.length(); i++) {
			c = str.charAt(i);
			// Character.isLetter also accepts non-ASCII letters, so those pass through unescaped
			// and depend on the output charset.
			if (Character.isLetter(c) || Character.isDigit(c) || c==' ') {
				sb.append((char)c);				
			} else {
				sb.append('\\').append(Utils.asciiHex(c));
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps the escaped data in ^FH\^FD and ^FS, so it closes the field that the caller started
	 * with ^FO.
	 */
	private static String fd(String data) {
		return "^FH\\^FD" +formatField(data) +"^FS";
	}
	
	/**
	 * Height is written before width, and the orientation is always N.
	 */
	private static String afont(FontType type, int width, int height) {
		return "^A"+type.value+"N" +"," +height +"," +width;
	}

	private static String block(int width, int numLines, BlockAlignment alignment) {
		// The third and fifth ^FB fields are fixed at 1 and 0.
		return "^FB" +width +"," +numLines +",1," +alignment.value +",0";
	}

	@FunctionalInterface
	public interface Element {
		String generate() throws Exception;
	}
}
