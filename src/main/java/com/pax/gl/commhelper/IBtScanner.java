/*
 * Contract for classic Bluetooth discovery: start takes the listener that receives discovered
 * devices and a timeout in seconds, and stop ends it.
 */
package com.pax.gl.commhelper;

/**
 * Discovery of classic Bluetooth devices.
 */
public interface IBtScanner {
	interface IBtDevice {
		String getName();

		/** The MAC address. */
		String getIdentifier();
	}

	interface IBtScannerListener {
		void onDiscovered(IBtDevice device);

		void onFinished();
	}

	void start(IBtScannerListener listener, int timeoutSeconds);

	void stop();
}
