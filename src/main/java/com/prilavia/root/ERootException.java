package com.prilavia.root;

/**
 * The base of the checked exceptions of the project's objects.
 */
public class ERootException extends Exception {
	/**
	 * Fixed serial version, so serialized forms stay compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public ERootException(final String message) {
		super(message);
	}

	public ERootException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ERootException(final Throwable cause) {
		super(cause);
	}
}
