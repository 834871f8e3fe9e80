package com.dalvitro.sdk.cpcl;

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
 * Builds a CPCL label program ready to be sent byte‑for‑byte to a
 * CPCL printer.
 *
 * <pre>{@code
 * CpclLabel label = new CpclLabel(203, 2.0f, Unit.INCH)   // 2″ + 203 dpi
 *     .setCopies(1)
 *     .addText(30, 10, "Hello CPCL", CpclLabel.Font._5)
 *     .addBarcode(30, 60, "123456789", CpclLabel.BarcodeType.CODE128, 2, 4, 50)
 *     .addQrCode(280, 30, "https://www.label.example", 6, CpclLabel.QrLevel.M)
 *     .addRectangle(10, 10, 380, 380, 2)
 *     ;
 *
 * byte[] payload = label.toBytes();
 * new DriverPrinter("Zebra ZM400").sendPrintJob(payload);
 * }</pre>
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class CpclLabel {

    // ── Enumerations ───────────────────────────────────────────────────────

    /** Built‑in font sizes available in CPCL. */
    public enum Font   { _0("0"), _1("1"), _2("2"), _3("3"), _4("4"), _5("5"), _6("6"), _7("7");
        public final String value;
        Font(String v){ this.value = v; }
    }

    /** Rotations for vertical / upside‑down text. */
    public enum Rotation { _0("TEXT"), _90("TEXT90"), _180("TEXT180"), _270("TEXT270");
        public final String textCmd;
        Rotation(String t){ this.textCmd = t; }
    }

    /** Barcode symbologies. */
    public enum BarcodeType {
        CODE128("128"), CODE39("39"), CODE93("93"), INT_2OF5("25"),
        EAN13("EAN13"), EAN8("EAN8"), UPCA("UPCA"), UPCE("UPCE"),
        CODABAR("CODABAR");
        public final String value;
        BarcodeType(String v){ this.value = v; }
    }

    /** QR‑Code error–correction levels. */
    public enum QrLevel { L, M, Q, H;
        public final String value;
        QrLevel(){ this.value = name(); }
    }

    // ── Internals ──────────────────────────────────────────────────────────
    protected int dpi;
    // Stays null until a height is given. The no-argument constructor leaves it unset, and toBytes
    // refuses to run in that case.
    protected Integer heightDots;
    // Null means the header asks for one copy.
    protected Integer copies;

    /**
     * Lazily‑rendered element emitted into the CPCL program.
     */
    @FunctionalInterface
    public interface Element { byte[] bytes() throws IOException; }

    // Insertion order is emission order. Elements render only inside toBytes, so an exception from
    // an element surfaces there.
    protected final List<Element> elements = new ArrayList<>();

    // ── Constructors ───────────────────────────────────────────────────────
    /** Creates a label with explicit dpi and total height (in dots). */
    public CpclLabel(int dpi, int heightDots) { this.dpi = dpi; this.heightDots = heightDots; }

    /** Creates a label with explicit dpi and height expressed in {@code unit}. */
    public CpclLabel(int dpi, float height, Unit unit) {
        // Height is converted to dots once, using this dpi; a later setDpi does not rescale it.
        this(dpi, unit.toDots(height, dpi));
    }

    /** Creates a label for 203 dpi printers with heightDots yet to be set. */
    public CpclLabel() { this.dpi = 203; }

    // ── Element helpers ────────────────────────────────────────────────────
    /** Adds an element to the label. */
    public CpclLabel add(Element e) { elements.add(e); return this; }
    /** Adds a raw CPCL command. Use only if no helper method fits. */
    public CpclLabel addCommand(String cmd) { return add(() -> cmd.getBytes(StandardCharsets.UTF_8)); }

    /** Normal text (TEXT). Coordinates are in dots. */
    public CpclLabel addText(int x, int y, String text, Font font, int size, Rotation r) {
        // Font 4, size 0 at (30,10) emits "TEXT 4 0 30 10 Hello CPCL". The text is inserted as-is
        // up to the end of the line.
        return add(() -> fmt("%s %s %d %d %d %s",
                r.textCmd, font.value, size, x, y, text));
    }
    /** Normal text with default size 0 and rotation 0 (TEXT). */
    public CpclLabel addText(int x, int y, String text, Font font) {
        return addText(x, y, text, font, 0, Rotation._0);
    }
    /** Normal text with default font and rotation 0 (TEXT). */
    public CpclLabel addText(int x, int y, String text) {
        return addText(x, y, text, Font._3);
    }

    /** Standard 1‑D barcode. */
    public CpclLabel addBarcode(int x, int y, String data,
                                BarcodeType type, int narrow, int wide, int height) {
        return add(() -> fmt("BARCODE %s %d %d %d %d %d %s",
                type.value, narrow, wide, height, x, y, data));
    }
    /** Standard 1‑D barcode with defaults. */
    public CpclLabel addBarcode(int x, int y, String data) {
        return addBarcode(x, y, data, BarcodeType.CODE128, 2, 4, 50);
    }

    /** 2‑D QR Code. */
    public CpclLabel addQrCode(int x, int y, String data, int cellWidth, QrLevel ecl) {
        // Model 2; the data line starts with the level and A (automatic input), and ENDQR closes it.
        return add(() -> fmt("B QR %d %d M 2 U %d\r\n%sA,%s\r\nENDQR", x, y, cellWidth, ecl.value, data));
    }
    /** 2‑D QR Code with defaults. */
    public CpclLabel addQrCode(int x, int y, String data) {
        return addQrCode(x, y, data, 4, QrLevel.M);
    }

    /** Downloaded EG (graphics) block. */
    public CpclLabel addImage(int x, int y, PixelImage image, int threshold) {
        return add(() -> {
            int bytesPerRow = Raster.getHorizontalBytes(image);
            int dotRows     = image.getHeight();
            byte[] raster   = Raster.toBytes(image, threshold);
            StringBuilder sb = new StringBuilder();
            // The header is followed directly by hex text with two characters per raster byte, so
            // the data takes bytesPerRow × dotRows × 2 characters.
            sb.append(String.format("EG %d %d %d %d ", bytesPerRow, dotRows, x, y));
            // Hex‑encoded payload follows the header
            for (byte b : raster) {
                // Shifting and then masking with 0xF keeps the table index in 0–15 even for
                // negative bytes. For example, (byte)0xA5 gives index 10 and then index 5, high
                // nibble first.
                sb.append(Raster.HEX[(b >> 4) & 0xF]);
                sb.append(Raster.HEX[b        & 0xF]);
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        });
    }
    /** Downloaded EG (graphics) block with default threshold. */
    public CpclLabel addImage(int x, int y, PixelImage image) {
        return addImage(x, y, image, 127);
    }

    /** Rectangle (BOX). */
    public CpclLabel addRectangle(int x, int y, int width, int height, int lineWidth) {
        // BOX takes the opposite corner, not a size: x=10 with width=380 gives an end x of 390.
        return add(() -> fmt("BOX %d %d %d %d %d", x, y, x + width, y + height, lineWidth));
    }

    /** Inverse Line / Bar (INVERSE-LINE). */
    public CpclLabel addBar(int x, int y, int width, int height) {
        // Uses the same conversion from size to end corner as BOX.
        return add(() -> fmt("INVERSE-LINE %d %d %d %d", x, y, x + width, y + height));
    }

    // ── Header getters / setters ──────────────────────────────────────────
    public int getDpi() { return dpi; }

    public Integer getHeightDots() { return heightDots; }

    public Integer getCopies() { return copies; }

    // Returns the live list, so changes made to it alter the serialised program.
    public List<Element> getElements() { return elements; }

    // Does not rescale a heightDots value that is already set.
    public CpclLabel setDpi(int d) { this.dpi = d; return this; }

    public CpclLabel setHeightDots(int h) { this.heightDots = h; return this; }

    public CpclLabel setHeight(float h, Unit unit) {
        // Converts with the current dpi, so call setDpi first when both change.
        this.heightDots = unit.toDots(h, dpi); return this;
    }

    public CpclLabel setCopies(Integer n) { this.copies = n; return this; }

    // ── Serialisation ─────────────────────────────────────────────────────
    public void writeTo(OutputStream out) throws Exception {
        out.write(toBytes());
    }

    public byte[] toBytes() throws Exception {
        if (heightDots == null) {
            throw new IllegalStateException("heightDots must be set before serialisation");
        }
        ByteArrayOutputStream cpcl = new ByteArrayOutputStream();
        try {

            // Label header:   ! <offset> <xdpi> <ydpi> <height> <qty>
            int c = (copies != null ? copies : 1);
            // With dpi 203, height 400 and no copies set, this writes "! 0 203 203 400 1".
            write(cpcl, String.format("! 0 %d %d %d %d", dpi, dpi, heightDots, c));

            for (Element e : elements) {
                cpcl.write(e.bytes());
                // Every line, each element included, ends with CR LF.
                cpcl.write('\r'); cpcl.write('\n');
            }

            // FORM and then PRINT always close the program, after every element.
            write(cpcl, "FORM");
            write(cpcl, "PRINT");
            return cpcl.toByteArray();
        } finally {
            cpcl.close();
        }
    }

    /** Same as {@link #toBytes()} but decoded with {@code charset}. */
    public String toCpclString(Charset charset) throws Exception {
        // Every command is encoded as UTF-8, so decoding with another charset may alter non-ASCII
        // text.
        return new String(toBytes(), charset);
    }

    public String toCpclString() throws Exception {
        return toCpclString(StandardCharsets.UTF_8);
    }

    private void write(ByteArrayOutputStream out, String cmd) throws IOException {
        out.write(cmd.getBytes(StandardCharsets.UTF_8));
        out.write('\r'); out.write('\n');
    }

    private static byte[] fmt(String format, Object... args) {
        return String.format(format, args).getBytes(StandardCharsets.UTF_8);
    }

    // ── Demo / CLI ─────────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        CpclLabel label = new CpclLabel(203, 2.0f, Unit.INCH)
                .setCopies(1)
                .addText(30, 10, "Hello CPCL", Font._4)
                .addBarcode(30, 60, "123456789")
                .addQrCode(280, 30, "https://www.label.example")
                .addRectangle(10, 10, 380, 380, 2);

        System.out.println(label.toCpclString());
    }
}
