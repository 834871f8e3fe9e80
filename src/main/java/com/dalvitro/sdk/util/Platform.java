package com.dalvitro.sdk.util;

/** The runtime the SDK runs on, which decides the image backend. */
public abstract class Platform {

	public static final class JavaSwing extends Platform {}

	public static final class Android extends Platform {}

	private static final Platform CURRENT =
			"Dalvik".equals(System.getProperty("java.vm.name")) ? new Android() : new JavaSwing();

	public static Platform get() {
		return CURRENT;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
