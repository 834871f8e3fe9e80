package com.dalvitro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvitro.sdk.escpos.EscPos;
import com.dalvitro.sdk.escpos.image.BitImageConfig;
import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.PixelImageSwing;
import com.dalvitro.sdk.tspl.TsplLabel;
import com.dalvitro.sdk.zpl.ZplLabel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

/** Images through the label builders: the graphic commands and the raster bits they carry. */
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
}
