package com.dalvitro.sdk.escpos;

import com.dalvitro.sdk.escpos.image.ImageConfig;
import com.dalvitro.sdk.image.PixelImage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Writes ESC/POS commands to a stream. */
public class EscPos {

	/** The n of ESC a n. */
	public enum Justification {
		Left_Default(0), Center(1), Right(2);

		public final int value;

		Justification(int value) {
			this.value = value;
		}
	}

	private final OutputStream out;

	public EscPos(OutputStream out) {
		this.out = out;
	}

	/** ESC @: initialise the printer. */
	public EscPos init() throws IOException {
		return command(0x1B, '@');
	}

	public EscPos write(PixelImage image, ImageConfig config) throws IOException {
		out.write(config.getBytes(image));
		return this;
	}

	public EscPos text(String text, Charset charset) throws IOException {
		out.write(text.getBytes(charset));
		return this;
	}

	public EscPos justification(Justification justification) throws IOException {
		return command(0x1B, 'a', justification.value);
	}

	/** ESC E n: emphasised on or off. */
	public EscPos bold(boolean on) throws IOException {
		return command(0x1B, 'E', on ? 1 : 0);
	}

	public EscPos lineFeed() throws IOException {
		return command('\n');
	}

	/** GS V 65 0: feed to the cutter, then cut. */
	public EscPos cut() throws IOException {
		return command(0x1D, 'V', 65, 0);
	}

	private EscPos command(int... bytes) throws IOException {
		for (int b : bytes) out.write(b);
		return this;
	}
}
