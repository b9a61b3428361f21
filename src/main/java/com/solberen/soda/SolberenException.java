package com.solberen.soda;

/**
 * Raised when the session lacks what a call needs (not started, no activity, no callback).
 */
public class SolberenException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message names what was missing, as the session's getters show.
	 */
	public SolberenException(String message) {
		super(message);
	}
}
