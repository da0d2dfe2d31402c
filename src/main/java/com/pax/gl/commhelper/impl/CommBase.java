/*
 * Common base that holds the links' timeouts, with getters and setters for send and recv. The
 * connect and permission timeouts have no setter here and keep their defaults unless a subclass
 * writes the protected fields.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;

/**
 * Timeouts shared by the links, all in milliseconds. connectTimeout and connectTimeoutMillis hold
 * the same value (subclasses read one or the other).
 */
abstract class CommBase implements IComm {
	protected int connectTimeout = 20000;
	/**
	 * Copied once, at construction, from connectTimeout; assigning either one later does not
	 * update the other.
	 */
	protected long connectTimeoutMillis = connectTimeout;
	protected int sendTimeout = 20000;
	protected int recvTimeout = 20000;
	/** How long a USB connect waits for the user to grant permission. */
	protected int permissionTimeout = 30000;

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public void setSendTimeout(int timeoutMs) {
		sendTimeout = timeoutMs;
	}

	@Override
	public int getSendTimeout() {
		return sendTimeout;
	}

	@Override
	public void setRecvTimeout(int timeoutMs) {
		recvTimeout = timeoutMs;
	}

	@Override
	public int getRecvTimeout() {
		return recvTimeout;
	}
}
