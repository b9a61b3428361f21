/*
 * Authentication-token variant of AuthException; none of its constructors takes a translation key,
 * so getLocalizedMessage returns the plain message.
 */
package com.solberen.soda.auth;

/**
 * Authentication token error exception.
 */
public class AuthTokenException extends AuthException {
	private static final long serialVersionUID = 2797969252786292296L;

	public AuthTokenException() {
		super();
	}

	public AuthTokenException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AuthTokenException(String detailMessage) {
		super(detailMessage);
	}

	public AuthTokenException(Throwable throwable) {
		super(throwable);
	}
}
