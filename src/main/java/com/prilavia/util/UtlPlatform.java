package com.prilavia.util;

/**
 * {@link UtlPlatform} tells about platform names.
 */
public final class UtlPlatform {
	private UtlPlatform() {
	}

	/**
	 * Tells whether the platform name (win32, win64, windows, in any case) is a Windows one.
	 */
	public static boolean isWindowsPlatform(final String platform) {
		// Any name starting with "win" matches, e.g. "Win32" and "windows".
		return platform != null && platform.toLowerCase().startsWith("win");
	}
}
