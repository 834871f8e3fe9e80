package com.dalvitro.sdk.escpos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class EscPosXmlParseTest {

	@Test
	void plainTextAndZplHoldNoDocument() throws Exception {
		assertTrue(EscPosXmlParse.parseXml("^XA^FO10,10^FDa < b & c^FS^XZ", false).documents.isEmpty());
		assertTrue(EscPosXmlParse.parseXml("<html><body>hi</body></html>", false).documents.isEmpty());
	}

	@Test
	void compilesADocumentToEscPosBytes() throws Exception {
		var doc = EscPosXmlParse.parseXml("<escpos><document>"
				+ "<text align=\"center\" bold=\"true\">Hi \u00f1</text><line-feed/><cut/>"
				+ "</document></escpos>", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeTo(out);
		// ESC @, ESC a 1, ESC E 1, "Hi " and n-tilde in code page 437 (0xA4), LF, GS V 65 0.
		assertArrayEquals(new byte[] {0x1B, '@', 0x1B, 'a', 1, 0x1B, 'E', 1, 'H', 'i', ' ', (byte) 0xA4,
				'\n', 0x1D, 'V', 65, 0}, out.toByteArray());
	}
}
