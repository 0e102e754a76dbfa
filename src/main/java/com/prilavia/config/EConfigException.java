package com.prilavia.config;

/**
 * {@link EConfigException} reports a failed config repository operation.
 */
public class EConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public EConfigException(final String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an IOException, as the cause.
	 */
	public EConfigException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
