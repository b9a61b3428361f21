package com.solberen.wske.client;

/**
 * A failed server call. The code is the server's error code when the reply carries one, else the
 * HTTP status; 0 means the server could not be reached.
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Keeps the lower-level failure as the cause, for the unreachable case.
	 */
	public ApiException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
