/*
 * Subclasses supply the page count and the decoding of one zero-based page. The base class adds a
 * forward cursor and a whole-document read, and both reach pages only through getImage.
 */
package text2barcode.imaging;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Page images walked one by one (hasMoreElements/nextElement) or all at once (list). */
public abstract class ImageSequence implements Closeable {

	/**
	 * This is the cursor for nextElement. It starts at 0 and is only ever incremented, so walking
	 * the pages again needs a new instance. list() ignores it.
	 */
	private int next;

	public abstract BufferedImage getImage(int pageIndex) throws IOException;

	public abstract int getPageCount();

	public boolean hasMoreElements() {
		return next < getPageCount();
	}

	public BufferedImage nextElement() throws IOException {
		return getImage(next++);
	}

	public List<BufferedImage> list() throws IOException {
		List<BufferedImage> pages = new ArrayList<>();
		for (int i = 0; i < getPageCount(); i++) {
			pages.add(getImage(i));
		}
		return pages;
	}
}
