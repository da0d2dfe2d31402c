/*
 * Contract of a Bluetooth server driven by start and shutdown; each connected peer reaches the
 * listener as an IComm with its socket, and failures arrive as ServerError values.
 */
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothSocket;

/**
 * A Bluetooth server whose events reach the listener on the server's own threads.
 */
public interface IBtServer {
	interface IListener {
		enum ServerError {
			ERROR_IS_SHUTTING_DOWN, ERROR_IS_RUNNING, ERROR_PARAM, ERROR_LISTENING
		}

		void onServerStarted();

		void onPeerConnected(IComm comm, BluetoothSocket socket);

		void onServerShuttingDown();

		void onServerStopped();

		void onError(ServerError error);
	}

	void start();

	void shutdown();
}
