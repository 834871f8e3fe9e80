package com.dalvitro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvitro.sdk.cpcl.CpclLabel;
import com.dalvitro.sdk.epl.EplLabel;
import com.dalvitro.sdk.escpos.EscPos;
import com.dalvitro.sdk.escpos.image.BitImageConfig;
import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.PixelImageSwing;
import com.dalvitro.sdk.image.Raster;
import com.dalvitro.sdk.tspl.TsplLabel;
import com.dalvitro.sdk.zpl.ZplLabel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

/** Images and other commands through the label builders: the graphic commands and the raster bits they carry. */
class LabelImageTest {

	static final int B = 0xFF000000, W = 0xFFFFFFFF, CLEAR = 0x00000000;

	/**
	 * 10x2 pixels, two bytes a row. Row 0: eight black, two white (FF 00). Row 1: black, a
	 * transparent pixel (prints white), seven white, black (80 40).
	 */
	static PixelImage image() {
		return new PixelImageSwing(new int[][] {
				{B, B, B, B, B, B, B, B, W, W},
				{B, CLEAR, W, W, W, W, W, W, W, B}});
	}

	static final byte[] RASTER = {(byte) 0xFF, 0x00, (byte) 0x80, 0x40};

	@Test
	void zplCarriesTheImageAsCompressedGraphicField() throws Exception {
		String zpl = new ZplLabel().addImage(5, 6, image()).toZplString();
		// ^GF type A, byte count and field count 4 (2 bytes x 2 rows), 2 bytes per row, Z64 data, CRC.
		Matcher m = Pattern.compile("\\^XA\r\n\\^FO5,6\\^GFA,4,4,2,:Z64:([A-Za-z0-9+/=]+):[0-9A-F]{4}\r\n\\^XZ\r\n").matcher(zpl);
		assertTrue(m.matches(), zpl);
		byte[] raster = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1)))).readAllBytes();
		assertArrayEquals(RASTER, raster);
	}

	@Test
	void tsplBitmapIsInvertedPaddingIncluded() throws Exception {
		byte[] tspl = new TsplLabel().addImage(3, 4, image()).toBytes();
		byte[] header = "CLS\r\nBITMAP 3,4,2,2,0,".getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(header, Arrays.copyOf(tspl, header.length));
		// TSPL prints 0 bits, so both pixels and row padding are inverted: 00 FF 7F BF.
		assertArrayEquals(new byte[] {0x00, (byte) 0xFF, 0x7F, (byte) 0xBF, '\r', '\n'},
				Arrays.copyOfRange(tspl, header.length, tspl.length));
	}

	@Test
	void escPosRasterBitImage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new EscPos(out).init().write(image(), new BitImageConfig(127).setJustification(EscPos.Justification.Center));
		// ESC @, ESC a 1, GS v 0 mode 0, width 2 bytes, height 2 rows, raster.
		assertArrayEquals(new byte[] {0x1B, '@', 0x1B, 'a', 1, 0x1D, 'v', '0', 0, 2, 0, 2, 0,
				(byte) 0xFF, 0x00, (byte) 0x80, 0x40}, out.toByteArray());
	}

	@Test
	void otsuThresholdOfAPhotoSizedBrightImage() throws Exception {
		// 12 megapixels: the sum of their gray levels is past the int range.
		BufferedImage photo = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = photo.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 1000, 4000, 2000);
		g.setColor(new Color(200, 200, 200));
		g.fillRect(0, 200, 4000, 800);
		g.dispose();
		// Black (rows 0-199) against gray and white.
		assertEquals(0, Raster.calculateOtsuThreshold(new PixelImageSwing(photo)));
	}

	@Test
	void barcodeQrBoxAndDownloadCommandsTakeTheirFieldsInOrder() throws Exception {
		ZplLabel zpl = new ZplLabel().addQrCode(1, 2, "Q")
				.addBarcode(3, 4, "39", ZplLabel.BarcodeType.CODE39)
				.addBarcode(5, 6, "A1B", ZplLabel.BarcodeType.CODABAR)
				.addBarcode(7, 8, "12", ZplLabel.BarcodeType.PLANET_CODE);
		assertEquals("^XA\r\n^FO1,2^BQN,2,4^FH\\^FDMA,Q^FS\r\n"
				+ "^FO3,4^BY2^B3N,,40,Y,N^FH\\^FD39^FS\r\n^FO5,6^BY2^BKN,,40,Y,N^FH\\^FDA1B^FS\r\n"
				+ "^FO7,8^BY2^B5N,40,Y,N,N^FH\\^FD12^FS\r\n^XZ\r\n", zpl.toZplString());

		// X takes the end corner; the CPCL QR code has a data line and ENDQR.
		assertTrue(new EplLabel().addRectangle(10, 10, 380, 180, 2).toEplString().contains("\r\nX10,10,2,390,190\r\n"));
		assertTrue(new CpclLabel(203, 400).addQrCode(280, 30, "https://x.example").toCpclString()
				.contains("\r\nB QR 280 30 M 2 U 4\r\nMA,https://x.example\r\nENDQR\r\n"));

		// The downloaded bytes follow the header's comma directly.
		byte[] tspl = new TsplLabel().addDownload("A.BMP", new byte[] {1, 2}).toBytes();
		assertArrayEquals("CLS\r\nDOWNLOAD \"A.BMP\",2,\u0001\u0002\r\n".getBytes(StandardCharsets.US_ASCII), tspl);
	}
}
