/*
 * Holds the USB state shared by the Android links: the chosen device, the manager, the opened
 * connection with its interface and bulk endpoints, and the open flag. The connection fields are
 * protected for a subclass to fill while it opens the link and calls createBroadcastReceiver(). A
 * detach broadcast for the same device name then calls close(), which reaches the subclass
 * override. checkDevice() is a slower, polling way to see the same detach through the manager's
 * device list.
 */
package ru.galtatra.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

/**
 * Common part of the USB links. The device is fixed when the object is made (USBFactory picks it),
 * so init() only checks that the device and the USB manager are known; the parameters carry
 * nothing for USB. Subclasses open the link and register the detach receiver; close() here
 * unregisters it, and subclasses call it before closing their own link. init stays set after
 * close(), so the same object can be opened again.
 */
public abstract class USBCommunication implements IDevice {

    /**
     * Largest bulk transfer older Android versions accept in one call.
     */
    public static final int MAX_BULK_READ_SIZE = 16384;

    protected static Log logger = Log.getInstance();

    public enum DeviceType {
        USBTYPE
    }

    protected DeviceType mDeviceType;
    protected UsbDevice mUsbDevice;
    protected UsbManager mUsbManager;
    protected Context mContext;
    protected String logName;
    protected ErrorNetwork error = ErrorNetwork.NO_INIT;
    protected String addErrDescription;
    /**
     * Atomic because the detach receiver may call close() on the main thread while another thread
     * reads or writes the link.
     */
    protected AtomicBoolean open = new AtomicBoolean(false);
    protected UsbDeviceConnection mUSBConnection;
    protected UsbInterface mInterface;
    protected UsbEndpoint mOutEndpoint;
    protected UsbEndpoint mInEndpoint;
    private boolean init = false;
    private BroadcastReceiver mDetachReceiver;

    /**
     * Конструктор
     *
     * @param context - контекст для доступа к USB
     * @param logName - префикс имени логгирования
     */
    public USBCommunication(Context context, String logName) {
        this.mContext = context;
        this.logName = logName;
    }

    /**
     * Registers, once per open link, a receiver that closes the link when this device is
     * detached.
     */
    protected void createBroadcastReceiver() {
        // Guards against registering twice; close() resets the field, so the next open registers
        // again.
        if (mDetachReceiver != null)
            return;
        mDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The intent carries its own UsbDevice object, so the match is by device name
                // rather than by reference; a broadcast for another device is ignored.
                if (device != null && mUsbDevice != null && device.getDeviceName().equals(mUsbDevice.getDeviceName())) {
                    logger.i(logName + "detached");
                    close();
                }
            }
        };
        mContext.registerReceiver(mDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    @Override
    public boolean init(IParameters param) {
        if (!init) {
            // The parameters are not read. Once init is true, later calls return true at once and
            // leave error as it is.
            init = (mUsbManager != null) && (mUsbDevice != null);
            error = init ? ErrorNetwork.OK : ErrorNetwork.ERR_INIT_PARAMS;
        }
        return init;
    }

    /**
     * Unregisters the detach receiver; the subclass closes the link itself.
     */
    @Override
    public boolean close() {
        if (mDetachReceiver != null) {
            mContext.unregisterReceiver(mDetachReceiver);
            mDetachReceiver = null;
        }
        // True only when the subclass has already cleared open, so on its own this reports whether
        // the link is closed.
        return !isOpen();
    }

    @Override
    public ErrorNetwork getError() {
        return error;
    }

    @Override
    public String getName() {
        // The log prefix followed by the device name, or the prefix alone while no device is set.
        return logName + (mUsbDevice == null ? "" : mUsbDevice.getDeviceName());
    }

    @Override
    public String getErrorDescription() {
        return addErrDescription;
    }

    @Override
    public boolean isOpen() {
        return open.get();
    }

    @Override
    public boolean isInit() {
        return init;
    }

    /**
     * Waits 1 s, then tells whether the device is still attached.
     */
    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(1000);
            // The sleep comes first, so a caller looping on this method polls once a second; the
            // manager's list is keyed by device name, so a detached device is missing from it. An
            // interrupt also gives false.
            return (mUsbManager != null) && (mUsbDevice != null) && mUsbManager.getDeviceList().containsKey(mUsbDevice.getDeviceName());
        } catch (InterruptedException ex1) {
        }
        return false;
    }
}
