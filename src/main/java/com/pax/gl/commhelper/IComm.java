/*
 * Contract that every link implements. connect, send and recv throw CommException with the codes
 * listed there, and recv and recvNonBlocking read bytes the link has buffered. reset and
 * cancelRecv act on that buffer, or on a waiting recv, from another thread. The timeout setters
 * take milliseconds.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * One communication link. Timeouts are in milliseconds.
 */
public interface IComm {
	enum EConnectStatus {
		CONNECTED, DISCONNECTED
	}

	void connect() throws CommException;

	void disconnect() throws CommException;

	void send(byte[] data) throws CommException;

	/**
	 * Waits up to the recv timeout for expLen bytes and returns what arrived, possibly fewer.
	 */
	byte[] recv(int expLen) throws CommException;

	/** Returns what has arrived so far, without waiting. */
	byte[] recvNonBlocking() throws CommException;

	/** Drops received data not yet read. */
	void reset();

	/** Ends a running recv with code 7. */
	void cancelRecv();

	EConnectStatus getConnectStatus();

	int getConnectTimeout();

	void setSendTimeout(int timeoutMs);

	int getSendTimeout();

	void setRecvTimeout(int timeoutMs);

	int getRecvTimeout();
}
