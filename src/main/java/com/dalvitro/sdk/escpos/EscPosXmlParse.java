package com.dalvitro.sdk.escpos;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ESC/POS in XML, compiled to printer bytes:
 * <pre>
 * &lt;escpos&gt;
 *   &lt;document charset="IBM437"&gt;
 *     &lt;text align="center" bold="true"&gt;TICKET&lt;/text&gt;&lt;line-feed/&gt;
 *     &lt;text&gt;Total 9.99&lt;/text&gt;&lt;line-feed/&gt;&lt;cut/&gt;
 *   &lt;/document&gt;
 * &lt;/escpos&gt;
 * </pre>
 * Each document starts with ESC @. A text is written in the document's charset (default IBM437),
 * after ESC a (align left|center|right, default left) and ESC E (bold, default false).
 */
public class EscPosXmlParse {

	/** The &lt;document&gt; elements; empty when the text is not an &lt;escpos&gt; document. */
	public final List<Element> documents = new ArrayList<>();

	/**
	 * @param strict true to throw on text that is not well-formed XML; false to return no
	 *               document for it (plain text, ZPL)
	 */
	public static EscPosXmlParse parseXml(String text, boolean strict) throws Exception {
		EscPosXmlParse result = new EscPosXmlParse();
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // throws on errors instead of printing them
			root = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (SAXException e) {
			if (strict) throw e;
			return result;
		}
		if (root.getTagName().equals("escpos")) {
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals("document")) {
					result.documents.add((Element) n);
				}
			}
		}
		return result;
	}

	public void writeTo(OutputStream out) throws IOException {
		EscPos escPos = new EscPos(out);
		for (Element document : documents) {
			Charset charset = Charset.forName(attribute(document, "charset", "IBM437"));
			escPos.init();
			for (Node n = document.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) continue;
				Element e = (Element) n;
				switch (e.getTagName()) {
					case "text" -> escPos
							.justification(justification(attribute(e, "align", "left")))
							.bold(Boolean.parseBoolean(attribute(e, "bold", "false")))
							.text(e.getTextContent(), charset);
					case "line-feed" -> escPos.lineFeed();
					case "cut" -> escPos.cut();
					default -> throw new IOException("Unknown ESC/POS element <" + e.getTagName() + ">");
				}
			}
		}
	}

	private static String attribute(Element e, String name, String otherwise) {
		return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
	}

	private static EscPos.Justification justification(String align) throws IOException {
		switch (align) {
			case "left": return EscPos.Justification.Left_Default;
			case "center": return EscPos.Justification.Center;
			case "right": return EscPos.Justification.Right;
			default: throw new IOException("Unknown align \"" + align + "\"");
		}
	}
}
