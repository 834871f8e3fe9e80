package com.dalvitro.sdk.image;

import com.dalvitro.sdk.util.Base64;
import com.dalvitro.sdk.util.IOUtils;
import com.dalvitro.sdk.util.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every source goes through create, which builds the Swing or Android image for the current
 * Platform.
 */
public final class PixelImageFactory {

	private PixelImageFactory() {}

	public static PixelImage fromMatrix(int[][] pixelMatrix) {
		return create(pixelMatrix);
	}

	/**
	 * Create a PixelImage from an InputStream containing binary image data.
	 *
	 * @param is the InputStream to read from
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromInputStream(InputStream is) throws IOException {
		return create(is);
	}

	/**
	 * Create a PixelImage from a File containing binary image data.
	 *
	 * @param file the File to read from
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromFile(File file) throws IOException {
		return create(file);
	}

	/**
	 * Create a PixelImage from a file path containing binary image data.
	 *
	 * @param filename the File to read from
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromFile(String filename) throws IOException {
		return create(new File(filename));
	}

	/**
	 * Create a PixelImage from a byte array containing binary image data.
	 *
	 * @param data the byte array to read from
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromByteArray(byte[] data) throws IOException {
		return create(data);
	}

	/**
	 * Create a PixelImage from a base64-encoded string containing binary image data.
	 *
	 * @param data the base64-encoded string to read from
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromBase64(String data) throws IOException {
		return fromByteArray(Base64.getDecoder().decode(data));
	}

	/**
	 * Create an image using data from an HTTP or HTTPS URL
	 *
	 * @param src url to get image data from
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromURL(URL src) throws IOException {
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) src.openConnection();
			urlConnection.setDoInput(true);
			// Sent with a browser-style User-Agent header.
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
			urlConnection.connect();
			// Only status 200 is accepted; any other code, including other 2xx codes, fails.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + urlConnection.getResponseCode());
			}
			in = urlConnection.getInputStream();
			// A null stream is reported as an I/O failure rather than passed on.
			if (in == null) {
				throw new IOException("input is null");
			}
			return fromInputStream(in);
		} catch (IOException e) {
			// Every IOException from this block, including the two thrown above, is rewrapped with
			// the URL in the message and the cause kept.
			throw new IOException("could not get resource '" + src + "'", e);
		} finally {
			// Runs after fromInputStream has returned, so the image is fully read before the
			// stream and connection close.
			IOUtils.closeQuietly(in);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * creates a PixelImage from one of the following URI protocols: data:, http:, https:, or file:
	 *
	 * @param uri the URI address
	 * @return a PixelImage instance
	 * @throws IOException if an I/O error occurs
	 */
	public static PixelImage fromURI(String uri) throws IOException {
		// Prefixes are matched case-sensitively; anything else is rejected.
		if (uri.startsWith("data:")) {
			// Decodes everything after the first comma as base64 and ignores the media type; with
			// no comma the whole string is decoded.
			return fromBase64(uri.substring(uri.indexOf(',') + 1));
		} else if (uri.startsWith("https://")) {
			return fromURL(new URL(uri));
		} else if (uri.startsWith("http://")) {
			return fromURL(new URL(uri));
		} else if (uri.startsWith("file://")) {
			return fromFile(new File(uri.replace("file://", "")));
		} else {
			throw new IOException("'" + uri + "' has invalid uri format");
		}
	}

	/* PRIVATE RUNTIME POLYMORPHISM */

	private static PixelImage create(Object src) throws RuntimeException {
		// I/O errors while decoding come out as RuntimeException, not IOException.
		Platform platform = Platform.get();
		try {
			if (platform instanceof Platform.JavaSwing) {
				return createSwing(src);
			} else if (platform instanceof Platform.Android) {
				return createAndroid(src);
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		throw new RuntimeException("Platform not supported: " + platform);
	}

	private static PixelImage createSwing(Object src) throws IOException {
		if (src instanceof int[][]) {
			return new PixelImageSwing((int[][]) src);
		} else if (src instanceof InputStream) {
			return new PixelImageSwing((InputStream) src);
		} else if (src instanceof File) {
			return new PixelImageSwing((File) src);
		} else if (src instanceof byte[]) {
			return new PixelImageSwing((byte[]) src);
		} else {
			throw new IllegalArgumentException("Unsupported source: " + src.getClass());
		}
	}

	private static PixelImage createAndroid(Object src) throws IOException {
		if (src instanceof int[][]) {
			return new PixelImageAndroid((int[][]) src);
		} else if (src instanceof InputStream) {
			return new PixelImageAndroid((InputStream) src);
		} else if (src instanceof File) {
			return new PixelImageAndroid((File) src);
		} else if (src instanceof byte[]) {
			return new PixelImageAndroid((byte[]) src);
		} else {
			throw new IllegalArgumentException("Unsupported source: " + src.getClass());
		}
	}
}
