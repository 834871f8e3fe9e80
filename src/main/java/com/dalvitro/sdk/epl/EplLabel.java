/*
 * Builds an EPL2 label program as bytes. Each `add*` call stores a lambda that renders one command
 * line, and `toBytes` runs these lambdas only at serialisation, in the order they were added. The
 * header is written first, and each header line appears only if its field is set. Each element is
 * followed by CRLF, and the program ends with the `P` copies command. Header setters and element
 * helpers both return `this`, so they can be chained in any order, because nothing is rendered
 * until `toBytes` is called.
 */
package com.dalvitro.sdk.epl;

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

/**
 * Builds an EPL label program ready to be sent to the printer.
 *
 * @see com.dalvitro.sdk.cpcl.CpclLabel for the CPCL equivalent builder.
 */
@SuppressWarnings({"unused","UnusedReturnValue"})
public class EplLabel {

    // ── Orientation enum ──────────────────────────────────────────────────
    public enum PrintOrientation {
        /**
         * The code is written as a header line of its own, for example "ZT".
         */
        TOP("ZT"), BOTTOM("ZB");
        public final String value; PrintOrientation(String v){value=v;}
    }

    /** Text/barcode rotation – mapped to the EPL codes 0–3. */
    public enum Rotation { _0(0), _90(1), _180(2), _270(3);
        /**
         * The number fills the rotation field, which is the third field of the A and B commands.
         */
        public final int value; Rotation(int v){value=v;}
    }

    /** Fixed‑width fonts available in EPL2. */
    public enum Font { _1("1"), _2("2"), _3("3"), _4("4"), _5("5"),
        A("A"), B("B");
        public final String value;

        Font(String v) { this.value = v; }
    }

    /** Multiplier for font scaling (1 = 1×, 2 = 2×, …, 8 = 8×). */
    public enum FontMult {
        _1(1),_2(2),_3(3),_4(4),_5(5),_6(6),_7(7),_8(8);
        public final int value; FontMult(int v){value=v;}
    }

    /** Commonly‑used EPL2 bar‑code symbologies. */
    public enum BarcodeType { CODE128_AUTO("1"), CODE128_A("2"), CODE128_B("3"),
        /**
         * Each string is copied as-is into the type field of the B command.
         */
        CODABAR("4"), INT_2OF5("5"), INT_2OF5_CHECK("5C"),
        CODE39("6"), CODE39_CHECK("6C"), CODE93("7"),
        UPCA("8"), UPCE("9"), EAN13("A"), EAN8("B");
        public final String value; BarcodeType(String v){value=v;}
    }

    /** Human‑readable print flag for barcodes. */
    public enum BarcodeHR { YES("B"), NO("N");
        /**
         * This value fills the human-readable field that comes just before the quoted data of the
         * B command.
         */
        public final String value; BarcodeHR(String v){value=v;}
    }

    /** QR‑Code error‑correction levels (EPL2). */
    public enum QrLevel { L, M, Q, H;
        /**
         * The value is the constant's name, so the letter L, M, Q or H is written.
         */
        public final String value; QrLevel(){this.value = name();}
    }

    // ── Header attributes ────────────────────────────────────────────────
    protected final int dpi;
    // A null header field means its line is left out. Height is the exception: its gap falls back
    // to 24, and copies fall back to 1.
    protected Integer widthDots;
    protected Integer heightDots;
    protected Integer gapDots;
    protected Integer speed;
    protected Integer density;
    protected Integer referenceX;
    protected Integer referenceY;
    protected PrintOrientation orientation;
    protected Integer copies;

    @FunctionalInterface
    public interface Element { byte[] bytes() throws IOException; }
    // The list order is the output order, and getElements returns this same list, so callers can
    // reorder it or remove entries.
    protected final List<Element> elements = new ArrayList<>();

    // ── Construction ─────────────────────────────────────────────────────
    public EplLabel(int dpi) { this.dpi = dpi; }

    /** Creates a builder defaulting to 203 dpi. */
    public EplLabel() { this(203); }

    // ── Element helpers ───────────────────────────────────────────────────
    public EplLabel add(Element e) { elements.add(e); return this; }
    // The string is written as given in UTF-8, and toBytes adds CRLF after it, so a trailing CRLF
    // in cmd leaves a blank line.
    public EplLabel addCommand(String cmd) { return add(() -> cmd.getBytes(StandardCharsets.UTF_8)); }

    /** Device‑resident scalable/bitmapped font. */
    public EplLabel addText(int x, int y, String text,
                            Font font, Rotation rot,
                            FontMult hMult, FontMult vMult, boolean reverse) {
        // For example, addText(30,10,"Hi",Font._4) renders A30,10,0,4,1,1,N,"Hi". With reverse set
        // to true the N becomes R.
        return add(() -> fmt("A%d,%d,%d,%s,%d,%d,%s,\"%s\"",
                x, y, rot.value, font.value, hMult.value, vMult.value,
                reverse?"R":"N", esc(text)));
    }
    /** Text with horizontal / vertical multiplier 1. */
    public EplLabel addText(int x, int y, String text, Font font) {
        return addText(x, y, text, font, Rotation._0, FontMult._1, FontMult._1, false);
    }
    /** Text with font "3" and horizontal / vertical multiplier 1. */
    public EplLabel addText(int x, int y, String text) {
        return addText(x, y, text, Font._3);
    }

    /** 1‑D barcode. */
    public EplLabel addBarcode(int x, int y, String data,
                               BarcodeType type, int narrowWidth, int wideWidth, int height,
                               Rotation rot, BarcodeHR humanReadable) {
        // With the defaults, addBarcode(30,60,"123") renders B30,60,0,1,2,4,50,B,"123".
        return add(() -> fmt("B%d,%d,%d,%s,%d,%d,%d,%s,\"%s\"", x, y, rot.value, type.value, narrowWidth, wideWidth, height, humanReadable.value, data));
    }
    /** 1‑D barcode with defaults. */
    public EplLabel addBarcode(int x, int y, String data) {
        return addBarcode(x, y, data, BarcodeType.CODE128_AUTO, 2, 4, 50, Rotation._0, BarcodeHR.YES);
    }

    /** 2‑D QR Code. */
    public EplLabel addQrCode(int x, int y, String data, QrLevel level, int cellWidth) {
        // With the defaults, the data is drawn at level M with cell width 4, for example
        // b280,30,Q,M,4,"abc".
        return add(() -> fmt("b%d,%d,Q,%s,%d,\"%s\"", x, y, level.value, cellWidth, data));
    }
    /** 2‑D QR Code with defaults. */
    public EplLabel addQrCode(int x, int y, String data) {
        return addQrCode(x, y, data, QrLevel.M, 4);
    }

    /** Bit‑mapped graphic block GW. */
    public EplLabel addImage(int x, int y, PixelImage image, int threshold) {
        // The raster is computed at serialisation, so changes made to the image after this call
        // still show up in the output.
        return add(() -> {
            int bytesPerRow = Raster.getHorizontalBytes(image);
            int dotRows     = image.getHeight();
            byte[] raster = Raster.toBytes(image, threshold);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The header is text, but the raster after it is appended as raw binary. CpclLabel's
            // EG block hex-encodes its raster instead.
            out.write(fmt("GW%d,%d,%d,%d,",
                    x, y, bytesPerRow, dotRows));
            out.write(raster);
            return out.toByteArray();
        });
    }
    /** Bit‑mapped graphic block GW with default threshold. */
    public EplLabel addImage(int x, int y, PixelImage image) {
        return addImage(x, y, image, 127);
    }

    /** Draw box. */
    public EplLabel addRectangle(int x, int y, int width, int height, int lineWidth) {
        // Line width comes before the end corner, which X takes instead of a size.
        return add(() -> fmt("X%d,%d,%d,%d,%d", x, y, lineWidth, x + width, y + height));
    }

    /** Draw a bar/solid line. */
    public EplLabel addBar(int x, int y, int width, int height) {
        // LO takes the width and height directly, while X takes the end corner. For example,
        // addBar(10,20,100,5) renders LO10,20,100,5.
        return add(() -> fmt("LO%d,%d,%d,%d", x, y, width, height));
    }

    // ── Header helpers ─────────────────────────────────────────────────────
    public int getDpi() { return dpi; }
    public Integer getWidthDots() { return widthDots; }
    public Integer getHeightDots() { return heightDots; }
    public Integer getGapDots() { return gapDots; }
    public Integer getSpeed() { return speed; }
    public Integer getDensity() { return density; }
    public Integer getReferenceX() { return referenceX; }
    public Integer getReferenceY() { return referenceY; }
    public PrintOrientation getOrientation() { return orientation; }
    public Integer getCopies() { return copies; }

    public List<Element> getElements() { return elements; }

    public EplLabel setWidthDots(Integer w) { this.widthDots = w; return this; }
    public EplLabel setHeightDots(Integer h) { this.heightDots = h; return this; }
    public EplLabel setGapDots(Integer g) { this.gapDots = g; return this; }

    public EplLabel setSize(float width, float height, float gap, Unit unit) {
        // All three values are converted with the same final dpi, so they agree with the
        // resolution given to the constructor.
        this.widthDots  = unit.toDots(width,  dpi);
        this.heightDots = unit.toDots(height, dpi);
        this.gapDots    = unit.toDots(gap,    dpi);
        return this;
    }

    public EplLabel setSpeed(Integer s) { this.speed = s; return this; }
    public EplLabel setDensity(Integer d) { this.density = d; return this; }
    public EplLabel setReference(Integer x,Integer y){this.referenceX=x;this.referenceY=y;return this;}
    public EplLabel setOrientation(PrintOrientation o) {this.orientation=o;return this;}
    public EplLabel setCopies(Integer n){this.copies=n;return this;}


    // ── Serialisation ─────────────────────────────────────────────────────
    public void writeTo(OutputStream out) throws Exception {
        out.write(toBytes());
    }

    public byte[] toBytes() throws Exception {
        // The element lambdas run here, so an IOException from any of them comes out of toBytes,
        // and no partial program is returned.
        ByteArrayOutputStream epl = new ByteArrayOutputStream();
        try {

            // Header
            write(epl, "N");
            // Each optional header line is written only when its field is non-null, and always
            // after the leading "N".
            if (widthDots  != null) write(epl, "q"   + widthDots);
            // A gap without a height is never written. For example, a height of 406 with no gap
            // renders "Q406,24".
            if (heightDots != null)
                write(epl, "Q" + heightDots + "," + (gapDots != null ? gapDots : 24));
            if (speed      != null) write(epl, "S" + speed);
            if (density    != null) write(epl, "D" + density);
            if (orientation!= null) write(epl, orientation.value);
            // Both coordinates must be set, so setting only one of them leaves out the R line.
            if (referenceX != null && referenceY != null)
                write(epl, "R" + referenceX + "," + referenceY);

            for (Element e : elements) {
                epl.write(e.bytes());
                epl.write('\r'); epl.write('\n');
            }

            // The P line always comes last. With copies unset it is "P1".
            write(epl, "P" + (copies != null ? copies : 1));
            return epl.toByteArray();
        } finally {
            epl.close();
        }
    }

    // The charset affects only the decoding here, because toBytes always encodes text as UTF-8 and
    // the GW raster as raw bytes.
    public String toEplString(Charset charset) throws Exception {
        return new String(toBytes(), charset);
    }

    public String toEplString() throws Exception {
        return toEplString(StandardCharsets.UTF_8);
    }

    private void write(ByteArrayOutputStream out, String cmd) throws IOException {
        out.write(cmd.getBytes(StandardCharsets.UTF_8));
        out.write('\r'); out.write('\n');
    }

    private static byte[] fmt(String format, Object... args) {
        return String.format(format, args).getBytes(StandardCharsets.UTF_8);
    }

    // Only double quotes are escaped, and backslashes are left as they are. For example, He said
    // "hi" becomes He said \"hi\".
    public static String esc(String s){ return s.replace("\"", "\\\""); }

    // ── Demo / CLI ─────────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        // The demo prints the rendered program to standard output and sends nothing to a printer.
        EplLabel label = new EplLabel(203)
                .setSize(4.0f, 2.0f, 0.12f, Unit.INCH)     // 4″ × 2″ , 3 mm gap
                .setSpeed(3)                               // print speed
                .setDensity(10)                            // heat setting
                .addText(30,10, "Hello EPL", Font._4)
                .addBarcode(30,60, "123456789")
                .addQrCode(280,30, "https://www.label.example")
                .addRectangle(10,10, 380, 180, 2)
                .setCopies(1);

        System.out.println(label.toEplString());
    }
}
