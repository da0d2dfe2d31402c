package ru.galtatra.communication.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

/**
 * Независимый класс USB
 */
public class USBPax extends USBCommunication {

    // внутренние переменные
    private IComm device = null;

    /**
     * Конструктор
     *
     * @param context   - указатель на родительную формочку для запроса разрешения
     * @param usbDevice - USB-устройство
     */
    public USBPax(Context context, UsbDevice usbDevice) {
        // Delegates USB traffic to the PAX GL comm helper instead of raw endpoints.
        super(context, "USB Pax ");
        this.mDeviceType = DeviceType.USBTYPE;
        this.mUsbDevice = usbDevice;
        // If the context or the device is null, device stays null and open() tries to create it
        // again.
        this.getDevice();
    } // USBPax


    /**
     * Получение device
     */
    private void getDevice() {
        if (mContext != null && mUsbDevice != null) {

            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            ICommUsbHost item = PaxGLComm.getInstance(mContext).createUsbHost();

            item.setUsbDevice(this.mUsbDevice, null, 0);
            device = item;
            logger.d(logName + "Create USB " + item);
        }
    }

    /**
     * Открытие устройства
     *
     * @return - true если открыт, и false - не открыт
     */
    @Override
    public synchronized boolean open() {
        logger.d(logName + "open");

        // close() sets device to null, so opening again after close rebuilds it here.
        if (device == null)
            getDevice();
        error = ErrorNetwork.ERR_OPEN;

        //  сначала проверим на инит
        if (!isInit())
            error = ErrorNetwork.NO_INIT;

        else if (isOpen()) {

            logger.d(logName + "already open");
            error = ErrorNetwork.OK;

        } else {
            // затем берем разрешение для устройства
            boolean result = mUsbManager.hasPermission(this.mUsbDevice);
            logger.d("hasPermission = " + result);
            // device is checked because getDevice() may have left it null.
            if (result && !isOpen() && device != null) {
                try {
                    // прочитаем-таки что там в буфере, надоже
                    device.setRecvTimeout(100);
                    device.setSendTimeout(100);
                    device.connect();


                    byte[] buf = new byte[1];
                    int i = 0;
                    // Stale bytes are discarded before the link is marked open. read() does not
                    // check the open flag, so it works here. The loop ends when read() returns 0
                    // or -1.
                    while (read(buf) > 0)
                        i++;
                    logger.d(logName + "!!!! open read  " + i);

                    open.set(true);
                    error = ErrorNetwork.OK;
                    createBroadcastReceiver();

                } catch (CommException e) {
                    // A CommException from the setup calls leaves error as ERR_OPEN and the link
                    // not open.
                    logger.e(e.getMessage());
                }
            } else if (!result) {
                this.close();
                addErrDescription = "Request permission for USB device";
                logger.d(logName + "sets open " + open);
            }
        }
        if (error != ErrorNetwork.OK)
            logger.d(logName + "open error " + error);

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
        super.close();

        // закрываем USB соединение
        if (device != null) {
            try {
                // Unlike USBDeviceComm, the fields are cleared and the link is marked closed even
                // when disconnect() throws.
                device.disconnect();
            } catch (CommException e) {
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = e.getMessage();
                logger.d(logName + addErrDescription);
            } finally {
                device = null;
                mInterface = null;
                mOutEndpoint = null;
                mInEndpoint = null;
                open.set(false);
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

                // The whole array is sent in one call. On success its full length is reported.
                device.send(write);

                result = write.length;
                logger.d("written", write);
            } catch (CommException | NullPointerException e) {
                // NullPointerException: close() from the detach receiver has cleared device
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
            try {
                // recv may return fewer bytes than asked for. Only the received bytes are copied.
                byte[] temp = device.recv(read.length);
                if (temp != null && temp.length > 0) {
                    System.arraycopy(temp, 0, read, 0, temp.length);
                    result = temp.length;
                }
                // error is never set back to OK here, so after a TIMEOUT the log below is skipped
                // until something else sets OK.
                if (result <= 0)
                    error = ErrorNetwork.TIMEOUT;
            } catch (CommException | NullPointerException e) {
                // NullPointerException: close() from the detach receiver has cleared device
                result = -1;
                error = ErrorNetwork.ERR_READ;
            }
            if ((error == ErrorNetwork.OK) && (result > 0))
                logger.d("read", read);
        }
        return result;
    }
}
