/*
 * Checks that input without the parser's XML document markup, here ZPL with < and & or a plain
 * HTML page, yields no documents.
 */
package com.dalvitro.sdk.escpos;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EscPosXmlParseTest {

	@Test
	void plainTextAndZplHoldNoDocument() throws Exception {
		assertTrue(EscPosXmlParse.parseXml("^XA^FO10,10^FDa < b & c^FS^XZ", false).documents.isEmpty());
		assertTrue(EscPosXmlParse.parseXml("<html><body>hi</body></html>", false).documents.isEmpty());
	}
}
