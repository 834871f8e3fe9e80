package com.dalvitro.sdk.util;

/** Length units of label sizes; converts to printer dots. */
public enum Unit {
	MM(25.4f), INCH(1f);

	private final float perInch;

	Unit(float perInch) {
		this.perInch = perInch;
	}

	/** Dots at the given resolution, rounded: 72 mm at 203 dpi gives 575. */
	public int toDots(float value, int dpi) {
		return Math.round(value / perInch * dpi);
	}
}
