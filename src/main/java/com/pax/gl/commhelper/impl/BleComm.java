/*
 * Shared base of the BLE client: building one logs the target and runs the BLE support check of
 * BluetoothLeClient with the given context.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommBt;

/**
 * Base of the BLE client: warns when the system lacks BLE.
 */
abstract class BleComm extends CommBase implements ICommBt {
	BleComm(Context context, String identifier) {
		GLCommDebug.debug("BleComm", "ble link to " + identifier);
		BluetoothLeClient.checkBleSupport(context);
	}
}
