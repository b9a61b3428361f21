package com.solberen.soda.wske;

/**
 * Result of one WSKE call, delivered on the UI thread: the response, or the error message, its
 * cause and the server's error code (0 when the server could not be reached).
 */
public interface WSKECallback<T> {
	void onSuccess(T response);

	/**
	 * A non-zero statusCode means the server answered. 0 means it did not.
	 */
	void onError(String message, Throwable error, int statusCode);
}
