/*
 * Checked exception that carries an integer code; the constructors without a message build "comm
 * error <code>", so the code always appears in the text.
 */
package com.pax.gl.commhelper.exception;

/**
 * Failure of a communication call. Codes: 1 connect, 2 send, 3 recv, 4 disconnect, 5 HTTP get,
 * 6 HTTP post, 7 recv cancelled, 8 HTTPS client set-up.
 */
public class CommException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errCode;

	public CommException(int errCode) {
		super("comm error " + errCode);
		this.errCode = errCode;
	}

	public CommException(int errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	/**
	 * Keeps the underlying exception as the cause, under the generic message.
	 */
	public CommException(int errCode, Throwable cause) {
		super("comm error " + errCode, cause);
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}
}
