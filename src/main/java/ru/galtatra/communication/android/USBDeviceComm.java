/*
 * Drives a USB device through the Android host API by claiming a CDC data interface and moving
 * bytes over its bulk IN and OUT endpoints. The constructor asks for permission if it is missing.
 * open() must then succeed before read() or write() can transfer anything, because both use the
 * connection, the endpoints and the read buffer that open() sets up. Reads go through an inner
 * buffer that holds one received packet and hands it out across calls, while writes are split into
 * packet-sized bulk transfers. close() drops the connection and the endpoints, so a later open()
 * searches the interfaces again.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.util.Utils;

public class USBDeviceComm extends USBCommunication {

    /**
     * Created in open() once the IN endpoint is known and null until then, so read() returns 0
     * before the first successful open.
     */
    private InternalBufferManager mBuffer;

    /**
     * Конструктор
     *
     * @param name - префикс имени логгирования
     * @param context - указатель на родительную формочку для запроса разрешения
     */

    public USBDeviceComm(String name, Context context, UsbDevice usbDevice) {
        // Permission is only requested here, and the answer is not awaited, so open() may still
        // find hasPermission false until the user responds. Any exception from the request is
        // logged and dropped, so construction always completes.
        super(context, name);
        this.mDeviceType = DeviceType.USBTYPE;
        this.mUsbDevice = usbDevice;
        this.mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        try {
            if (!mUsbManager.hasPermission(mUsbDevice)) {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                logger.i("USBVerifone:  Request permission for USB device");
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            }
        } catch (Exception e) {
            logger.d(this.getName() + e.getMessage());
        }
        logger.d(logName + "Create");
    } // USBDeviceComm

    /**
     * Открытие устройства
     *
     * @return - true если открыт, и false - не открыт
     */
    @Override
    public synchronized boolean open() {
        logger.d(logName + "open");
        boolean result = mUsbManager.hasPermission(mUsbDevice);
        logger.d(logName + "hasPermission = " + result);
        // error starts as ERR_OPEN and is set to OK in this method only on the success path or the
        // already-open path.
        error = ErrorNetwork.ERR_OPEN;

        //  сначала проверим на инит
        if (!isInit())
            error = ErrorNetwork.NO_INIT;
            // затем берем разрешение для устройства
        else if (result && !isOpen()) {
            // открыть устройство
            this.mUSBConnection = mUsbManager.openDevice(this.mUsbDevice);

            if (this.mUSBConnection != null) {
                //  Найдем реальный интерфейс
                UsbEndpoint tmpEndpoint = null;
                // Looks for an interface of class CDC data with subclass and protocol 0 and takes
                // the first bulk OUT and first bulk IN endpoints it finds. The scan stops at the
                // first interface that completes the pair, and mInterface keeps the first
                // interface that offered any bulk endpoint.
                for (int nIf = 0; nIf < mUsbDevice.getInterfaceCount(); nIf++) {
                    UsbInterface mUsbInterface = mUsbDevice.getInterface(nIf);
                    if ((mUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) && (mUsbInterface.getInterfaceSubclass() == 0) && (mUsbInterface.getInterfaceProtocol() == 0)) {
                        for (int nEp = 0; nEp < mUsbInterface.getEndpointCount(); nEp++) {
                            tmpEndpoint = mUsbInterface.getEndpoint(nEp);

                            if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                                if ((mOutEndpoint == null) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT))
                                    mOutEndpoint = tmpEndpoint;
                                else if ((mInEndpoint == null) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN))
                                    mInEndpoint = tmpEndpoint;

                                if (mInterface == null)
                                    mInterface = mUsbInterface;
                            }
                        }
                        if ((mOutEndpoint != null) && (mInEndpoint != null))
                            break;
                    }
                }
                // Если с интерфейсом все ок, откроем устройство
                if ((mOutEndpoint != null) && (mInEndpoint != null)) {
                    // With force set to true, claimInterface detaches a kernel driver bound to the
                    // interface. If the claim fails, the connection and the chosen endpoints are
                    // discarded so the next open() starts from scratch.
                    if (this.mUSBConnection.claimInterface(mInterface, true)) {
                        logger.d(logName + "getMaxPacketSize = " + mInEndpoint.getMaxPacketSize());
                        mBuffer = new InternalBufferManager(mInEndpoint.getMaxPacketSize());
                        // Drains bytes already queued on the IN endpoint one at a time until a
                        // read times out or fails, so stale data from before open() never reaches
                        // the caller; i only counts them for the log.
                        byte[] buf = new byte[1];
                        int i = 0;
                        while (read(buf) > 0)
                            i++;
                        logger.d(logName + "!!!! open read  " + i);
                        open.set(true);
                        // Set after the drain, because a drain that ends on an empty endpoint
                        // leaves error at TIMEOUT.
                        error = ErrorNetwork.OK;
                        createBroadcastReceiver();
                    } else {
                        this.mUSBConnection.releaseInterface(mInterface);
                        this.mUSBConnection.close();
                        this.mUSBConnection = null;
                        this.mInEndpoint = null;
                        this.mOutEndpoint = null;
                        this.mInterface = null;
                    }
                } else {
                    // no bulk IN/OUT pair: the connection is closed, not left for the next open()
                    this.mUSBConnection.close();
                    this.mUSBConnection = null;
                }
            } else
                logger.d("mUsbManager.openDevice(mUsbDevice) is null");
        } else if (!result) {
            // Without permission, any existing connection is released and the reason is stored for
            // the caller.
            this.close();
            logger.d(logName + "sets open " + open);
            addErrDescription = "Request permission for USB device";
        } else if (isOpen()) {
            logger.d(logName + "already open");
            error = ErrorNetwork.OK;
        }
        if (error != ErrorNetwork.OK)
            logger.d(logName + "open error " + error);

        // The result comes from the open flag and not from error, so an already-open device
        // reports true.
        return isOpen();
    } // open()

    /**
     * Закрытие устройства
     *
     * @return - true если закрыт, и false - не закрыт
     */
    @Override
    public synchronized boolean close() {
        logger.d(logName + "close");
        // The base class is closed first. The connection and endpoints are released, and open is
        // cleared here, only when a connection exists.
        super.close();

        // закрываем USB соединение
        if (mUSBConnection != null) {
            try {
                this.mUSBConnection.close();
                this.mUSBConnection = null;
                this.mInterface = null;
                this.mOutEndpoint = null;
                this.mInEndpoint = null;
                open.set(false);
            } catch (RuntimeException rEx) {
                // If closing throws, the fields keep their values and ERR_CLOSE is reported, so
                // close() then returns false if the open flag is still set.
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = rEx.getMessage();
                logger.d(logName + "addErrDescription");
            }
        }
        return !isOpen();
    } // close()

    /**
     * Запись данных в устройство
     *
     * @param write - массив данных
     * @return - количество реально записанных данных
     */
    @Override
    public int write(byte[] write) {
        int result = 0;

        //проверим есть ли что слать и куда

        if ((write != null) && (write.length > 0)) {
            try {

                int offset = 0;
                int bytesRemaining = write.length;
                int ret = 0;

                // Data goes out in chunks no larger than the OUT endpoint's max packet size, each
                // with a 50 ms timeout; 150 bytes with a 64-byte packet are sent as 64, 64 and 22.
                int maximumPacketSize = mOutEndpoint.getMaxPacketSize();

                while (true) {
                    int amountToCopy = Math.min(bytesRemaining, maximumPacketSize);

                    byte[] bufTemp = new byte[amountToCopy];
                    System.arraycopy(write, offset, bufTemp, 0, amountToCopy);

                    ret = mUSBConnection.bulkTransfer(mOutEndpoint, bufTemp, amountToCopy, 50);

                    // A zero return counts as the whole chunk being sent, so it neither ends nor
                    // stalls the loop.
                    if (ret == 0) {
                        ret = amountToCopy;
                    }

                    logger.d("written (" + ret + ") " + Utils.byteToHexString(bufTemp));

                    // Negative values mean error.
                    if (0 >= ret) {
                        result = ret; // Nothing written yet: the negative error code goes outside,
                        // otherwise the amount already written is returned.

                        this.error = ErrorNetwork.ERR_WRITE;

                        // For 150 bytes in 64-byte chunks, a failure on the second chunk returns
                        // 64, and a failure on the first chunk returns the negative code.
                        return (0 < offset) ? offset : result;

                    }

                    // offset advances by the count the device reported, so after a partial
                    // transfer the next pass copies from that point onward.
                    offset += ret;

                    bytesRemaining -= ret;

                    if (0 >= bytesRemaining)
                        break;
                }

                result = offset;
            } catch (Exception e) {
                // Any exception, including a null endpoint or connection before open(), yields -1
                // with ERR_WRITE.
                logger.e(logName + " Exception = " + e.getMessage(), e);
                result = -1;
                error = ErrorNetwork.ERR_WRITE;
            }
        }    // if
        return result;

    } // write()

    /**
     * Чтение данных из устройства
     *
     * @param read - массив данных
     * @return - количество реально прочитанных данных
     */
    @Override
    public int read(byte[] read) {
        int result = 0;

        // читаем только если есть куда

        if ((read != null) && (read.length > 0)) {

            // All reading is done by the buffer manager. A null or empty array, or a device that
            // was never opened, returns 0 without touching error.
            if (mBuffer != null) {
                result = mBuffer.read(read);
            }
        }
        // Logging needs error to be OK, so a read that ended on a timeout is not logged even if it
        // returned bytes.
        if ((error == ErrorNetwork.OK) && (result > 0))
            logger.d("read", read);
        return result;
    }


    /**
     * Holds the last packet received from the IN endpoint and serves it out across calls:
     * mReadFrom is the next unread index and mRemainingBytesToRead is how many bytes after it are
     * still unread.
     */
    private class InternalBufferManager {

        private byte[] mUSBBuffer = null;

        private int mReadFrom = 0;
        private int mRemainingBytesToRead = 0;

        /**
         * Sized to the IN endpoint's max packet size at open(), so one bulk transfer always fits.
         */
        InternalBufferManager(int bufSize) {
            mUSBBuffer = new byte[bufSize];
        }

        /**
         * Fills readBuffer from buffered bytes first, then pulls more packets with a 100 ms
         * timeout each until the array is full. With a 64-byte packet and a 10-byte request, the
         * first pass copies 0, a transfer brings 64 bytes, and the second pass copies 10 and
         * returns, leaving 54 for the next call. On a timeout it returns what it has, possibly 0,
         * and sets TIMEOUT; an exception returns -1 and drops the partial count.
         */
        public int read(byte[] readBuffer) {
            int bytesRead = 0;
            int allBytesRead = 0;
            while (true) {

                // считываем имеющиеся в буфере байты
                allBytesRead += readBytesFromBuffer(readBuffer, allBytesRead);

                if (allBytesRead >= readBuffer.length) {
                    return allBytesRead;
                }

                try {

                    // если это условие выполняется, до в буфере данные закончились. Переходим к списыванию  из linux:
                    int readBufLength = Math.min(mUSBBuffer.length, mInEndpoint.getMaxPacketSize());
                    byte[] readBuf = new byte[readBufLength];

                    bytesRead = mUSBConnection.bulkTransfer(mInEndpoint, readBuf, readBufLength, 100);

                    // A new packet is fetched only after the old one is used up, so flush() never
                    // discards unread bytes.
                    if (bytesRead > 0) {
                        // кладем новые данные в буфер и продолжаем цикл
                        this.flush();
                        System.arraycopy(readBuf, 0, mUSBBuffer, 0, readBufLength);
                        // Only bytesRead bytes count as data, even though the whole transfer array
                        // is copied.
                        mRemainingBytesToRead = bytesRead;
                        logger.d(logName + "read " + Utils.byteToHexString(Arrays.copyOfRange(readBuf, 0, bytesRead)));

                    } else {
                        //не прочитали данных, возвращаем то, что успели
                        USBDeviceComm.this.error = ErrorNetwork.TIMEOUT;
                        break;
                    }
                } catch (Exception e) {
                    USBDeviceComm.this.error = ErrorNetwork.ERR_READ;
                    return -1;
                }
            }
            return allBytesRead;
        }

        private int readBytesFromBuffer(byte[] readBuffer, int readStartFrom) {

            // Copies the smaller of the space left in readBuffer and the unread count; with 6
            // unread and 10 free, 6 are copied and none remain.
            int howMuchWeCanCopy = (readBuffer.length - readStartFrom > mRemainingBytesToRead ? mRemainingBytesToRead : readBuffer.length - readStartFrom);
            System.arraycopy(mUSBBuffer, mReadFrom, readBuffer, readStartFrom, howMuchWeCanCopy);
            mReadFrom += howMuchWeCanCopy;
            mRemainingBytesToRead -= howMuchWeCanCopy;
            return howMuchWeCanCopy;
        }


        private void flush() {
            // Resets the read position before a new packet is stored, and zero-filling also clears
            // the leftover bytes.
            java.util.Arrays.fill(this.mUSBBuffer, (byte) 0);
            this.mReadFrom = 0;
            this.mRemainingBytesToRead = 0;
        }

    }
}
