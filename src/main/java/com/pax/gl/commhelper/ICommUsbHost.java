/*
 * USB host link contract: getPeerDevice lists the attached devices with their interfaces and
 * whether each is a PAX device, and setUsbDevice picks the device, interface and endpoint transfer
 * type for connect to use.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * A USB device attached to this host. PAX devices use the PAX framing, others plain bulk transfers.
 */
public interface ICommUsbHost extends IComm {
	interface IUsbDeviceInfo {
		UsbDevice getDevice();

		ArrayList<UsbInterface> getDeviceInterfaces();

		boolean isPaxDevice();
	}

	ArrayList<IUsbDeviceInfo> getPeerDevice();

	/**
	 * @param usbInterface null lets connect pick the interface of a PAX device
	 */
	void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endPointXferType);

	void setPaxSpecialDevice(boolean isPaxSpecial);
}
