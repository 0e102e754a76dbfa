package com.prilavia;

/**
 * Stand-in for the project's JNI loader, whose native library is not among these sources.
 * {@link #initialize()} always throws, so every caller falls back to its pure Java path.
 */
public final class NativeKernel {
	private NativeKernel() {
	}

	public static synchronized void initialize() {
		throw new UnsatisfiedLinkError("native kernel not available");
	}
}
