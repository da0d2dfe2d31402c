package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

/**
 * Lets a connect wait until the bond-state receiver reports a final bond result.
 */
class BondResultWaiter {
	private boolean resultKnown = false;

	synchronized void setResultUnKnown() {
		resultKnown = false;
	}

	synchronized void setResultKnown() {
		resultKnown = true;
		notifyAll();
	}

	/**
	 * Returns when the result is known, the device shows BOND_BONDED (in case the broadcast was
	 * missed) or timeoutMs has passed.
	 */
	synchronized void waitForResult(long timeoutMs, BluetoothDevice device) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!resultKnown && device.getBondState() != BluetoothDevice.BOND_BONDED) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			wait(Math.min(left, 1000));
		}
	}
}
