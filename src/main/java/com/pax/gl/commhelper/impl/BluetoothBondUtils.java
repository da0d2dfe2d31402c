package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Starts bonding through reflection on the device class.
 */
class BluetoothBondUtils {
	private BluetoothBondUtils() {
	}

	/**
	 * @return true when bonding has started; the result comes as ACTION_BOND_STATE_CHANGED
	 */
	static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}
}
