/*
 * Classic Bluetooth link over a socket that its creator has already connected. send writes
 * straight to the socket's output stream. recv lazily starts a SocketReadThread that copies the
 * input stream into a RingBuffer, then polls that buffer until expLen bytes or the recv timeout.
 * The object's monitor serialises send, recv, recvNonBlocking, reset and disconnect. The reader
 * reports failure only through readError: a failure during a recv ends it with code 3, and the
 * next recv starts a fresh reader.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a BluetoothSocket that is already connected when it is handed in. connect() does nothing,
 * so after disconnect this object stays disconnected.
 */
class BtComm extends CommBase {
	private static final String TAG = BtComm.class.getSimpleName();
	private Context appContext;
	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean connected;
	private volatile boolean recvCancelled;

	public void setConnectedSocket(BluetoothSocket socket) {
		this.socket = socket;
		// If getting the streams fails, connected stays false and send and recv throw.
		try {
			outputStream = this.socket.getOutputStream();
			inputStream = this.socket.getInputStream();
			connected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BtComm(Context context, BluetoothSocket socket) {
		this.appContext = context;
		setConnectedSocket(socket);
	}

	@Override
	public synchronized void connect() throws CommException {
		// do nothing, the socket is already connected when it is set
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		if (connected) {
			return IComm.EConnectStatus.CONNECTED;
		}
		return IComm.EConnectStatus.DISCONNECTED;
	}

	@Override
	public void disconnect() throws CommException {
		GLCommDebug.debug(TAG, ">>>disconnect");
		// Set before locking, so a recv holding the monitor exits with code 7 and lets the close
		// proceed.
		recvCancelled = true;
		synchronized (this) {
			try {
				GLCommDebug.debug(TAG, "closing...");
				// An object that never connected skips the close, yet the finally still clears the
				// fields. A close failure gives code 4, but the object ends up disconnected either
				// way.
				if (connected) {
					socket.close();
					GLCommDebug.debug(TAG, "socket closed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommException(4);
			} finally {
				socket = null;
				inputStream = null;
				outputStream = null;
				connected = false;
				GLCommDebug.debug(TAG, "close finally");
			}
		}
	}

	@Override
	public synchronized void send(final byte[] data) throws CommException {
		GLCommDebug.debug(TAG, ">>>send");
		// A null or empty payload returns without error only when connected; when not connected
		// the call always gives code 2.
		if (connected && outputStream != null) {
			if (data == null || data.length == 0) {
				return;
			}
		} else {
			GLCommDebug.warn(TAG, "not connected");
			throw new CommException(2);
		}
		try {
			outputStream.write(data); 
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(2);
		}
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.debug(TAG, ">>>reccv");
		if (!connected || inputStream == null) {
			GLCommDebug.warn(TAG, "not connected");
			throw new CommException(3);
		}
		if (expLen <= 0) {
			return new byte[0];
		}
		
		// The reader starts lazily on the first recv. Until then, bytes wait in the socket and
		// recvNonBlocking returns an empty array.
		startReader();
		
		byte[] buf = new byte[expLen];
		int len = 0;
		try {
			// block, timeout or cursor >= buffer.length or app-cancelled
			long countDown = getRecvTimeout();
			long end = System.currentTimeMillis() + countDown;
			recvCancelled = false;
			int cLen = 0;
			int totalLen = 0;
			// Returns whatever arrived by the timeout, possibly fewer than expLen bytes or none. A
			// cancel gives code 7, and any other failure gives code 3.
			while (totalLen < expLen && System.currentTimeMillis() < end) {
				if (recvCancelled) {
					GLCommDebug.warn(TAG, "recv cancelled! currently recved " + totalLen);
					throw new CommException(7);
				}
				// Takes at most the bytes still missing, so buf never overflows; with expLen 10
				// and 4 already read, at most 6 are copied.
				cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
				totalLen += cLen;
				Thread.yield();
				// A reader failure seen during the wait goes to the generic catch and becomes code
				// 3, and the bytes read so far in this call are lost.
				if(readError != null)
					throw readError;
			}
			if (totalLen == 0) {
				GLCommDebug.warn(TAG, "recv nothing");
			}
			len = totalLen;
			byte[] ret = new byte[len];
			System.arraycopy(buf, 0, ret, 0, len); 
			return ret;
		} catch (CommException ce) {
			ce.printStackTrace();
			if (ce.getErrCode() == 7) {
				throw ce;
			} else {
				throw new CommException(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}
	}
	
	private Exception readError = null;
	private SocketReadThread readThread = null;
	private RingBuffer ringBuffer;
	private ConditionVariable readyCondition;

	/**
	 * Runs under the monitor of recv, so two concurrent recvs never start two readers.
	 */
	private void startReader() {
		// if the reader failed, start it again
		if(readError != null) {
			readThread = null;
			readError = null;
		}
		if (readThread == null) { // start only once
			readThread = new SocketReadThread();
			readyCondition = new ConditionVariable();
			readThread.start();
			// Waits up to 2000 ms for the thread to signal that it runs, and returns after that
			// even if the condition was never opened.
			readyCondition.block(2000); 
		}
	}

	class SocketReadThread extends Thread {
		private byte[] buffer = new byte[10240];
		public SocketReadThread() {
			// Created in the constructor, on the calling recv thread, so ringBuffer exists before
			// recv polls it.
			ringBuffer = new RingBuffer(10240);
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				if (readyCondition != null) {
					// Opened before the first blocking read, releasing startReader as soon as the
					// thread is running.
					readyCondition.open();
				}
				int len;
				while (true) {
					len = inputStream.read(buffer);
					// A negative count means the stream has ended; turning it into an exception
					// sends it down the same path that records readError.
					if (len < 0) {
						throw new IOException("input stream read error: " + len);
					}
					ringBuffer.write(buffer, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The ring buffer is kept here, so recvNonBlocking can still read bytes already
				// buffered. The next recv starts a new reader, whose constructor replaces the
				// buffer and drops them.
				readError = e;
			}
		}
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.debug(TAG, ">>>recvNonBlocking");
		if (!connected || inputStream == null) {
			GLCommDebug.warn(TAG, "not connected");
			throw new CommException(3);
		}
		if (ringBuffer != null) {
			return ringBuffer.read();
		} else {
			return new byte[0];
		}
	}

	@Override
	public void reset() {
		GLCommDebug.debug(TAG, ">>>reset");
		// The cancel flag releases a recv holding the lock before the buffer is cleared.
		recvCancelled = true;
		synchronized (this) {
			if(ringBuffer != null) { 
				ringBuffer.reset();
			}
		}
	}

	@Override
	public void cancelRecv() {
		GLCommDebug.debug(TAG, ">>>cancelRecv");
		// Only raises the flag: a recv in progress throws code 7 at its next poll, and the next
		// recv clears the flag again.
		recvCancelled = true;
	}
}
