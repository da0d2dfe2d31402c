/*
 * Server-side link to one BLE peer. append fills a ring buffer, and recv polls it until expLen
 * bytes or the recv timeout. send splits data into notifications sized from onUpdateMTU. The
 * object's monitor serialises send, recv, recvNonBlocking and reset. disconnect, reset and
 * cancelRecv set a volatile flag first, so a polling recv that holds the monitor gives up.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;

/**
 * One peer of BleServer, connected when it is created. BleServer appends what the peer writes;
 * send notifies the peer on the notify characteristic in chunks of MTU - 3 bytes.
 */
class BleConnection extends CommBase {
	private static final String TAG = BleConnection.class.getSimpleName();
	private final BluetoothGattServer gattServer;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic notifyChar;
	private final RingBuffer recvBuffer = new RingBuffer(0x19000);
	private volatile boolean connected = true;
	private volatile boolean recvCancelled;
	private volatile int payloadSize = 20; // default ATT MTU 23 less 3 header bytes

	BleConnection(Context context, BluetoothGattServer gattServer, BluetoothDevice device,
			BluetoothGattCharacteristic notifyChar) {
		this.gattServer = gattServer;
		this.device = device;
		this.notifyChar = notifyChar;
	}

	/** Bytes the peer wrote. */
	void append(byte[] data) throws IOException {
		// RingBuffer stores only what fits, so a short count means the buffer was full; the bytes
		// already stored stay, and the rest are lost.
		if (recvBuffer.write(data, data.length) != data.length) {
			throw new IOException("recv buffer full, bytes dropped");
		}
	}

	void onUpdateMTU(int mtu) {
		payloadSize = mtu - 3;
	}

	@Override
	public void connect() throws CommException {
		// do nothing, the peer is connected when this object is created
	}

	@Override
	public void disconnect() throws CommException {
		GLCommDebug.debug(TAG, ">>>disconnect");
		// Set before taking the monitor, so a recv polling under it throws code 7 and lets
		// disconnect in.
		recvCancelled = true;
		synchronized (this) {
			// Only the first call cancels the connection. connected is cleared before the cancel,
			// so even a failing cancel leaves the link reported as disconnected.
			if (connected) {
				connected = false;
				try {
					gattServer.cancelConnection(device);
				} catch (Exception e) {
					e.printStackTrace();
					throw new CommException(4, e);
				}
			}
		}
	}

	@Override
	public synchronized void send(byte[] data) throws CommException {
		GLCommDebug.debug(TAG, ">>>send");
		if (!connected) {
			throw new CommException(2, "not connected");
		}
		if (data == null || data.length == 0) {
			return;
		}
		// Example: 50 bytes with payloadSize 20 go as chunks of 20, 20 and 10; a failed notify
		// stops the rest with code 2.
		for (int offset = 0; offset < data.length; offset += payloadSize) {
			byte[] chunk = new byte[Math.min(payloadSize, data.length - offset)];
			System.arraycopy(data, offset, chunk, 0, chunk.length);
			notifyChar.setValue(chunk);
			// false asks for a notification rather than an indication, so no confirmation from the
			// peer is awaited.
			if (!gattServer.notifyCharacteristicChanged(device, notifyChar, false)) {
				throw new CommException(2, "notify failed");
			}
		}
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.debug(TAG, ">>>recv, expLen=" + expLen);
		if (!connected) {
			throw new CommException(3, "not connected");
		}
		if (expLen <= 0) {
			return new byte[0];
		}
		byte[] buf = new byte[expLen];
		int totalLen = 0;
		// The deadline is fixed once, so the timeout bounds the whole call, not the gap between
		// bytes.
		long end = System.currentTimeMillis() + getRecvTimeout();
		// Cleared here, so a cancel made before this recv started does not affect it.
		recvCancelled = false;
		// Returns what arrived by the timeout, possibly fewer than expLen bytes or none.
		while (totalLen < expLen && System.currentTimeMillis() < end) {
			if (recvCancelled) {
				throw new CommException(7);
			}
			totalLen += recvBuffer.read(buf, totalLen, expLen - totalLen);
			Thread.yield();
		}
		byte[] ret = new byte[totalLen];
		System.arraycopy(buf, 0, ret, 0, totalLen);
		return ret;
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		if (!connected) {
			throw new CommException(3, "not connected");
		}
		return recvBuffer.read();
	}

	@Override
	public void reset() {
		recvCancelled = true;
		synchronized (this) {
			recvBuffer.reset();
		}
	}

	@Override
	public void cancelRecv() {
		recvCancelled = true;
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		return connected ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
	}
}
