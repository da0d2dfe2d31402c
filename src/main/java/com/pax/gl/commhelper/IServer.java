/*
 * Contract of the TCP, Bluetooth and BLE servers, driven by start and stop. Each kind has its own
 * listener, which reports start, shutdown, stop and errors. It also hands over each peer as an
 * IComm together with its native handle: a socket, or a GATT server and device. Only the BLE
 * listener hears of a peer disconnecting.
 */
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothSocket;

import java.net.Socket;
import java.util.List;

/**
 * A server (TCP, Bluetooth or BLE). Its events reach the listener on the main thread.
 */
public interface IServer {
	enum EServerError {
		ERR_START, ERROR_IS_SHUTTING_DOWN, ERROR_MAX_CONNECTION, ERROR_IS_RUNNING, ERROR_PARAM,
		ERROR_LISTENING, ERROR_COMMON
	}

	interface IBleServerListener {
		void onStarted();

		void onPeerConnected(IComm comm, BluetoothGattServer gattServer, BluetoothDevice device);

		void onPeerDisconnected(IComm comm, BluetoothGattServer gattServer, BluetoothDevice device);

		void onShuttingDown();

		void onStopped();

		void onError(EServerError error);
	}

	interface IBtServerListener {
		void onStarted();

		void onPeerConnected(IComm comm, BluetoothSocket socket);

		void onShuttingDown();

		void onStopped();

		void onError(EServerError error);
	}

	interface ITcpServerListener {
		/** @param localAddrs "interface-IPv4" of each non-loopback address */
		void onStarted(List<String> localAddrs, int port);

		void onPeerConnected(IComm comm, Socket socket);

		void onShuttingDown();

		void onStopped();

		void onError(EServerError error);
	}

	void start();

	void stop();
}
