/*
 * Holds only the CommEvent enum, which unlike BtServerEvents includes DISCONNECTED.
 */
package com.pax.gl.commhelper.impl;

/**
 * Events of the IServer servers (BtServer, BleServer), posted to their listeners.
 */
class ServerEvents {
	enum CommEvent {
		STARTED, CONNECTED, DISCONNECTED, SHUTTINGDOWN, STOPPED, ERROR
	}
}
