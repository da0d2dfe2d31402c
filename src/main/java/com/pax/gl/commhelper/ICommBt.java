/*
 * Bluetooth link contract that adds, for BLE, the write type chosen for outgoing data and a
 * listener that reports the peer connecting and disconnecting.
 */
package com.pax.gl.commhelper;

/**
 * A Bluetooth link, classic or BLE.
 */
public interface ICommBt extends IComm {
	enum WriteType {
		WRITE_TYPE_DEFAULT, WRITE_TYPE_NO_RESPONSE
	}

	interface IBleClientListener {
		void onPeerConnected();

		void onPeerDisconnected();
	}

	/** BLE only: how data is written to the peer. */
	void setBleWriteType(WriteType writeType);

	/** BLE only: bit 0x01 write with response supported, bit 0x02 write without response. */
	int getBleWriteTypeSupported();
}
