/*
 * Picks a communication object for a USB device by matching its vendor ID and product ID against
 * three fixed lists. Given a device, it only classifies it. Given none, it walks the devices the
 * UsbManager reports and returns the first match. Devices on the VerifonePID or PaxAndroidPID
 * lists become USBDeviceComm, devices on PaxPID become USBPax, and an unmatched device yields
 * null.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.logging.Log;

/**
 * Фабрика по производству USB
 */
public class USBFactory {

    /**
     * Shared by the static methods, since no instance is ever made.
     */
    private static Log logger = Log.getInstance();

    // Список VID/PID производителей
    private enum VerifonePID {

        /**
         * Product IDs accepted only together with verifoneVID; they are compared as given with
         * getProductId().
         */
        VxUART_680(535), VxUART_520(536), VxUART_820(537),
        VxUART_805(544), VxUART_825(545), VxUART_52G(546),
        VxUART_68C(547), VxUART_68B(549), VxUART_68W(550),
        VxUART_52S(551), VxUART_820D(552), VxUART_805D(553),
        VxUART_675(554), VxUART_68G(555), VxUART_67G(556),
        VxUART_6903G(557), VxUART_685(558),
        VxUART_V200t_Composite(43690), VxUART_V200t_Serial(768),;

        private final int value;

        private VerifonePID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Does a linear scan over every constant and returns false for any ID that is not listed.
         */
        public static boolean contains(int test) {

            for (VerifonePID ver : VerifonePID.values()) {
                if (ver.getValue() == test)
                    return true;
            }
            return false;
        }
    }

    private enum PaxPID {
        /**
         * The single product ID accepted together with paxVID.
         */
        ALL_PAX(257),;

        private final int value;

        PaxPID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int test) {

            for (PaxPID val : PaxPID.values()) {
                if (val.getValue() == test)
                    return true;
            }

            return false;
        }

    }

    private enum PaxAndroidPID {
        /**
         * Product IDs accepted with paxAndroidVID; a match gives a USBDeviceComm rather than a
         * USBPax.
         */
        ALL_PAX_ANDROID(8614),
        ALL_PAX(4353),
        ALL_CDC_PAX(4354),;

        private final int value;

        PaxAndroidPID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int test) {

            for (PaxAndroidPID val : PaxAndroidPID.values()) {
                if (val.getValue() == test)
                    return true;
            }

            return false;
        }

    }

    /**
     * Vendor IDs compared with getVendorId(). Each is checked before its product list, so a listed
     * product ID under another vendor does not match.
     */
    private static final int verifoneVID = 0x11CA;
    private static final int paxVID = 0x1234;
    private static final int paxAndroidVID = 0x2FB8;

    private enum TerminalType {
        TYPE_UNKNOWN, TYPE_PAX, TYPE_PAX_ANDROID, TYPE_VERIFONE;
    }

    /**
     * Prevents instances from outside the class; all use goes through getCommunication.
     */
    private USBFactory() {
    }

    /**
     * Поиск по списку VID
     *
     * @param context   - указатель на родительную формочку для запроса разрешения
     * @param usbDevice - устройство, которое проверяется. Если NULL, то поиск по списку
     * @return - имеющийся адаптер
     */
    public static IDevice getCommunication(Context context, UsbDevice usbDevice) {
        IDevice res = null;

        // A null device triggers a search of all attached devices. The search follows the order of
        // the map from getDeviceList(), so when several devices match, the one chosen depends on
        // that order.
        if (usbDevice == null) {
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            logger.d("count USB device = " + mUsbManager.getDeviceList().size());

            for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                logger.v(device.toString());
                // Only this branch requests permission and makes a trial open. If openDevice
                // returns null, the loop moves on to the next device instead of stopping.
                if (verifoneVID == device.getVendorId() && VerifonePID.contains(device.getProductId())) {

                    // для автоматического поиска делаем здесь запрос
                    if (!mUsbManager.hasPermission(device)) {
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                        logger.i("USBFactory:  Request permission for USB device");
                        mUsbManager.requestPermission(device, mPermissionIntent);
                    }
                    UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(device);

                    if (usbDeviceConnection != null) {
                        // The trial connection is closed at once, because USBDeviceComm opens its
                        // own connection in open().
                        usbDeviceConnection.close();
                        res = new USBDeviceComm("USB Verifone ", context, device);
                        logger.d("Find USB VeriFone adapter " + device.getVendorId() + " " + device.getProductId());
                        break;
                    } else
                        logger.d("usbDeviceConnection = null");
                } else if (paxVID == device.getVendorId() && PaxPID.contains(device.getProductId())) {
                    // These devices are taken with no permission request or trial open here.
                    res = new USBPax(context, device);
                    logger.d("Find USB PAX adapter " + device.getVendorId() + " " + device.getProductId());
                    break;

                } else if (paxAndroidVID == device.getVendorId() && PaxAndroidPID.contains(device.getProductId())) {
                    res = new USBDeviceComm("USB PAX Android ", context, device);
                    logger.d("Find USB PAX Android adapter " + device.getVendorId() + " " + device.getProductId());
                    break;

                }
            }
        } else {
            // A supplied device is only classified. The factory makes no permission request or
            // open attempt here, although the USBDeviceComm constructor requests permission
            // itself.
            int prodId = usbDevice.getProductId();
            int vendId = usbDevice.getVendorId();
            if (verifoneVID == vendId && VerifonePID.contains(prodId)) {
                logger.d("checking USB VeriFone adapter " + vendId + " " + prodId);
                res = new USBDeviceComm("USB Verifone ", context, usbDevice);
            } else if (paxVID == vendId && PaxPID.contains(prodId)) {
                logger.d("checking USB PAX adapter " + vendId + " " + prodId);
                res = new USBPax(context, usbDevice);
            } else if (paxAndroidVID == vendId && PaxAndroidPID.contains(prodId)) {
                logger.d("checking USB PAX adapter " + vendId + " " + prodId);
                res = new USBDeviceComm("USB PAX Android ", context, usbDevice);
            }
        }
        // null when nothing matched, so callers must check the result.
        logger.d("communication = " + res);
        return res;
    } // getCommunication
} // USBFactory
