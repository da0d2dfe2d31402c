/*
 * Host-side USB channel on Android: it lists attached devices, opens one, claims an interface,
 * picks an IN and an OUT endpoint, and then moves bytes in one of two ways. Either it uses plain
 * bulk transfers, buffering the extra input in a ring buffer, or it uses a framed
 * request/acknowledge protocol whose packets carry a 4-byte header with a 4-bit sequence number
 * and a split checksum. Callers must use setUsbDevice first, which picks the framing and allocates
 * the ring buffer. Then connect, which gets permission, claims the interface, finds the endpoints
 * and watches for detach. After that come send, recv, recvNonBlocking and reset, and finally
 * disconnect. Most methods lock the instance, while the volatile recvActive flag and the connected
 * flag let cancelRecv, disconnect and the detach broadcast stop work that is in progress.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Timeouts (permissionTimeout, getSendTimeout, getRecvTimeout) are not declared here and come from
 * CommBase; every failure surfaces as CommException with code 1 for connect, 2 for send, 3 for
 * receive and 7 for a cancelled recv.
 */
class UsbCommHost extends CommBase implements ICommUsbHost {
    /**
     * All receivers are registered and unregistered through this same application context, so the
     * pairs match.
     */
    private Context appContext;

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    /**
     * Set only after a successful claim and cleared when released; selectedInterface is the one
     * chosen, which may not yet be claimed.
     */
    private UsbInterface claimedInterface = null;
    private UsbInterface selectedInterface = null;
    /**
     * Compared with UsbEndpoint.getType in findEndpoints; connect forces it to bulk only when it
     * chooses the interface itself.
     */
    private int endpointXferType;

    /**
     * When false, recvProtocolData asks the peer how much data is ready before each data request.
     */
    private boolean paxSpecialDevice = true;
    private PermissionWaiter permissionWaiter;
    private UsbEndpoint endpointOut = null;
    private UsbEndpoint endpointIn = null;
    /**
     * The -1 sentinel is checked by findEndpoints; the sizes split bulk transfers into
     * packet-sized pieces and decide when a zero-length packet must be read.
     */
    private int inMaxPacketSize = -1; //in endpoint max packet size
    private int outMaxPacketSize = -1; //out endpoint max packet size
    /**
     * Allocated only by setUsbDevice for raw framing, holding bytes of a packet that exceed what
     * recv asked for.
     */
    private RingBuffer ringBuffer = null;
    private UsbDeviceConnection deviceConnection = null;
    /**
     * True selects the framed protocol (sendPaxChunked, recvProtocolData); false selects plain
     * bulk transfers through the ring buffer.
     */
    private boolean usingPaxProtocol = true;
    /**
     * Volatile because cancelRecv, disconnect and reset clear it without the lock while recv holds
     * the lock and polls it.
     */
    private volatile boolean recvActive = false;
    /**
     * Checked before every bulk piece, so a disconnect from the detach receiver makes transfers
     * return -101.
     */
    private boolean connected = false;
    private final int VENDOR_SPECIFIC_CLASS = 0xff;
    private final int VENDOR_SPECIFIC_SUBCLASS = 0;
    private final int VENDOR_SPECIFIC_PROTOCOL = 0;
    private final int CDC_DATA_INTERFACE_CLASS = 0xA;
    private final int CDC_DATA_INTERFACE_SUBCLASS = 0;
    private final int CDC_DATA_INTERFACE_PROTOCOL = 0;
    private final int TRANSFER_TYPE_BULK = 2;
    private final int TRADITIONAL_UNREG_PRODUCT_ID = 0x0101;
    private final int TRADITIONAL_UNREG_VENDOR_ID = 0x1234;
    private final int PAYDROID_UNREG_VENDOR_ID = 0x327;
    private final int PAX_REG_VENDOR_ID = 0x2FB8;
    private final int CONTROL_SET_PROTOCOL_VALUE = 0x200;
    /**
     * Every framed packet starts with 4 bytes: byte 0 holds the sequence in its low nibble, byte 1
     * the command id in its low nibble, the two high nibbles hold the checksum, and bytes 2-3 hold
     * the payload length little-endian.
     */
    private final int PACKET_HEADER_LEN = 4;

    /**
     * Only USB_OTHER_VENDOR counts as a foreign device; the two TRADITIONAL types use the framed
     * protocol on a vendor-class interface, and the two PAYDROID types use plain bulk on a CDC
     * data class interface.
     */
    private enum PaxUsbDeviceType {
        USB_OTHER_VENDOR,
        USB_PAX_TRADITIONAL_UNREG, //旧pax traditional device: old monitor, prolin, allwinner Paydroid
        USB_PAX_PAYDROID_UNREG,   //旧Qualcomm Paydroid
        USB_PAX_TRADITIONAL_REG,  //新pax traditional device: new monitor, prolin
        USB_PAX_PAYDROID_REG       //新Paydroid
    }

    /**
     * Null means no receiver is registered; connect registers it once and disconnect unregisters
     * it and sets it back to null.
     */
    private BroadcastReceiver detachReceiver = null;
    /**
     * Filled from the status reply in queryPeerBufferStatus; it holds the number of bytes the peer
     * reports ready, and it caps framed reads.
     */
    private int peerSendBufferSize;
    private int peerRecvBufferSize;

    /**
     * Plain holder filled by getPeerDevice; isPaxDevice is true for any device type other than
     * USB_OTHER_VENDOR.
     */
    private class UsbDeviceInfoImpl implements IUsbDeviceInfo {
        private UsbDevice device;
        private boolean paxDevice;
        private ArrayList<UsbInterface> deviceInterfaces;

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        public void setDevice(UsbDevice device) {
            this.device = device;
        }

        @Override
        public ArrayList<UsbInterface> getDeviceInterfaces() {
            return deviceInterfaces;
        }

        public void setDeviceInterfaces(ArrayList<UsbInterface> deviceInterfaces) {
            this.deviceInterfaces = deviceInterfaces;
        }

        public void setIsPaxDevice(boolean isPaxDevice) {
            this.paxDevice = isPaxDevice;
        }

        @Override
        public boolean isPaxDevice() {
            return paxDevice;
        }
    }

    /**
     * No USB I/O happens here; nothing can be sent until setUsbDevice and connect succeed.
     */
    public UsbCommHost(Context context) {
        super();
        appContext = context.getApplicationContext();
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        usingPaxProtocol = true;
    }


    /**
     * Returns an empty list when the platform lacks the USB host feature, otherwise one entry per
     * attached device with all its interfaces in index order.
     */
    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        GLCommDebug.debug("CommUsbHost", ">>>GetPeerDevice");
        ArrayList<IUsbDeviceInfo> usbDevArry = new ArrayList<>();
        if (appContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST)) {
            GLCommDebug.debug("CommUsbHost", "SUPPORT USB HOST!");
            HashMap<String, UsbDevice> map = usbManager.getDeviceList();
            GLCommDebug.debug("CommUsbHost", "device counts: " + map.size());
            for (UsbDevice device : map.values()) {
                    GLCommDebug.debug("CommUsbHost", "###########################################");
                    GLCommDebug.debug("CommUsbHost", "" + device);
                    UsbDeviceInfoImpl usbDeviceInfo = new UsbDeviceInfoImpl();

                    usbDeviceInfo.setDevice(device);
                    // Both the unregistered and the registered identifiers are flagged as vendor
                    // devices.
                    if (getPaxDeviceType(device) == PaxUsbDeviceType.USB_OTHER_VENDOR) {
                        usbDeviceInfo.setIsPaxDevice(false);
                    } else {
                        usbDeviceInfo.setIsPaxDevice(true);
                    }
                    usbDeviceInfo.setDeviceInterfaces(listInterfaces(device));

                    usbDevArry.add(usbDeviceInfo);

                    GLCommDebug.debug("CommUsbHost", "###########################################");
            }
        } else {
            GLCommDebug.error("CommUsbHost", "NOT SUPPORT USB HOST!");
        }

        return usbDevArry;

    }

    /**
     * A null device is ignored and the previous selection is kept; a null interface lets connect
     * choose one for known device types, and nothing is opened until connect.
     */
    @Override
    public synchronized void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endPointXferType) {
        GLCommDebug.debug("CommUsbHost", ">>>setUsbDevice");
        if (device == null)
            return;

        PaxUsbDeviceType type = getPaxDeviceType(device);

        // Only the two TRADITIONAL types use the framed protocol; every other device, foreign ones
        // included, uses plain bulk.
        if (type == PaxUsbDeviceType.USB_PAX_TRADITIONAL_UNREG || type == PaxUsbDeviceType.USB_PAX_TRADITIONAL_REG)
            usingPaxProtocol = true;
        else {
            usingPaxProtocol = false;
            // Allocated once with 5 * 1024 = 5120 bytes and then reused, so switching devices
            // keeps the same buffer.
            if (ringBuffer == null) {    //在connect之前分配内存
                ringBuffer = new RingBuffer(5 * 1024);
            }
        }

        usbDevice = device;
        selectedInterface = usbInterface;
        endpointXferType = endPointXferType;
    }

    @Override
    public void setPaxSpecialDevice(boolean isPaxSpecial) {
        paxSpecialDevice = isPaxSpecial;
    }

    /**
     * Classifies by vendor and product id. For example, a product id of 0x1105 under
     * PAX_REG_VENDOR_ID masks to 0x1000, giving USB_PAX_TRADITIONAL_REG. A product id of 0x2005
     * masks to 0x2000, giving USB_PAX_PAYDROID_REG. A product id of 0x3000 matches neither and
     * stays USB_OTHER_VENDOR.
     */
    private PaxUsbDeviceType getPaxDeviceType(UsbDevice device) {
        PaxUsbDeviceType ret = PaxUsbDeviceType.USB_OTHER_VENDOR;

        // The traditional unregistered type needs both ids to match, while the other unregistered
        // type accepts any product under its vendor id.
        if (device.getVendorId() == TRADITIONAL_UNREG_VENDOR_ID && device.getProductId() == TRADITIONAL_UNREG_PRODUCT_ID) {
            ret = PaxUsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
            GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner Paydroid device)");
        } else if (device.getVendorId() == PAYDROID_UNREG_VENDOR_ID) {
            ret = PaxUsbDeviceType.USB_PAX_PAYDROID_UNREG;
            GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm Paydroid device)");
        } else if (device.getVendorId() == PAX_REG_VENDOR_ID) {
            if ((device.getProductId() & 0xf000) == 0x0000 || (device.getProductId() & 0xf000) == 0x1000) {
                ret = PaxUsbDeviceType.USB_PAX_TRADITIONAL_REG;
                GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
            } else if ((device.getProductId() & 0xf000) == 0x2000) {
                ret = PaxUsbDeviceType.USB_PAX_PAYDROID_REG;
                GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Paydroid device)");
            }
        }

        if (ret == PaxUsbDeviceType.USB_OTHER_VENDOR) {
            GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
        }

        return ret;
    }

    /**
     * The steps run in a fixed order: permission, then interface choice, claim, the vendor control
     * request, endpoints, and the detach receiver. connected is set last, so send and recv refuse
     * a half-opened link.
     */
    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>connect");

        if (usbDevice == null) {
            GLCommDebug.error("CommUsbHost", "not set device to be connected");
            throw new CommException(1);
        }
        // Permission must come before claimUsbInterface, because UsbManager.openDevice fails on a
        // device the app has no permission for; this call blocks for up to permissionTimeout.
        int ret = requestUsbPermission(usbDevice, permissionTimeout);
        if (ret < 0) {
            GLCommDebug.error("CommUsbHost", "requestPermission error");
            throw new CommException(1);
        }

        PaxUsbDeviceType type = getPaxDeviceType(usbDevice);
        //设备是Pax设备
        if (type == PaxUsbDeviceType.USB_PAX_TRADITIONAL_UNREG ||
                type == PaxUsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            // An interface given to setUsbDevice wins, and its transfer type is kept as given.
            if (selectedInterface == null) {
                selectedInterface = findInterface(usbDevice,
                        VENDOR_SPECIFIC_CLASS,
                        VENDOR_SPECIFIC_SUBCLASS,
                        VENDOR_SPECIFIC_PROTOCOL);
                endpointXferType = UsbConstants.USB_ENDPOINT_XFER_BULK;
            }
        }
        else if (type == PaxUsbDeviceType.USB_PAX_PAYDROID_UNREG ||
                type == PaxUsbDeviceType.USB_PAX_PAYDROID_REG) {
            if (selectedInterface == null) {
                selectedInterface = findInterface(usbDevice,
                        CDC_DATA_INTERFACE_CLASS,
                        CDC_DATA_INTERFACE_SUBCLASS,
                        CDC_DATA_INTERFACE_PROTOCOL);
                endpointXferType = UsbConstants.USB_ENDPOINT_XFER_BULK;
            }
        }
        //设备不是Pax设备
        //默认手机自带串口是CDC设备，此处暂不实现具体判断逻辑。

        if (selectedInterface == null) {
            GLCommDebug.error("CommUsbHost", "invalid device interface");
            throw new CommException(1);
        }

        // Claiming also opens deviceConnection, which the control transfer below needs.
        if (!claimUsbInterface()) {
            GLCommDebug.error("CommUsbHost", "claimInterface error");
            throw new CommException(1);
        }

        if (type == PaxUsbDeviceType.USB_PAX_TRADITIONAL_UNREG ||
                type == PaxUsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            GLCommDebug.debug("CommUsbHost", "set pax transfer protocol to v2.00");
            // Vendor OUT request 0x01 with wValue CONTROL_SET_PROTOCOL_VALUE, index 0, no data
            // stage and a 200 ms timeout; a failure is only logged and connect goes on.
            ret = deviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                    0x01,
                    CONTROL_SET_PROTOCOL_VALUE,
                    0,                                 	// index
                    null,                              	// buffer
                    0,                                 	// length
                    200);
            if (ret < 0) {
                GLCommDebug.warn("CommUsbHost", "controlTransfer err:" + ret);
            }
        }

        if (!findEndpoints()) {
            GLCommDebug.error("CommUsbHost", "findEndpoints error");
            disconnect(); // releases the interface and the connection just opened
            throw new CommException(1);
        }

        // ATTACHED is also received but only logged; only DETACHED has an effect.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered only once; later connects reuse it until disconnect unregisters it.
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        GLCommDebug.debug("CommUsbHost", "vid=" + device.getVendorId());
                        GLCommDebug.debug("CommUsbHost", "pid=" + device.getProductId());

                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            GLCommDebug.debug("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            GLCommDebug.warn("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");
                            if (usbDevice != null) {
                                // All four properties must match, so unplugging a different device
                                // leaves this link open.
                                if (device.getDeviceId() == usbDevice.getDeviceId() &&
                                        device.getDeviceName().equals(usbDevice.getDeviceName()) &&
                                        device.getVendorId() == usbDevice.getVendorId() &&
                                        device.getProductId() == usbDevice.getProductId()) {
                                    GLCommDebug.warn("CommUsbHost", ">>>call disconnect");
                                    // Runs on the broadcast thread; because disconnect clears
                                    // recvActive before taking the lock, a recv in progress exits
                                    // before the close.
                                    disconnect();
                                }
                            }
                        }
                    }
                }
            };
            appContext.registerReceiver(detachReceiver, filter);
        }
        connected = true;
        GLCommDebug.debug("CommUsbHost", ">>>connect success");
    }

    /**
     * Not synchronized as a whole, so it can clear recvActive while recv holds the monitor; the
     * blocking part then waits for the lock.
     */
    @Override
    public void disconnect() {
        GLCommDebug.debug("CommUsbHost", ">>>disconnect");
        recvActive = false;
        synchronized (UsbCommHost.this) {
            GLCommDebug.debug("CommUsbHost", ">disconnect");
            //reset buffer
            if (ringBuffer != null) {
                ringBuffer.reset();
            }

            // deviceConnection itself is not set to null here, so later calls rely on connected
            // being false to refuse I/O.
            if (deviceConnection != null) {
                if (claimedInterface != null) {
                    deviceConnection.releaseInterface(claimedInterface);
                    claimedInterface = null;
                    GLCommDebug.debug("CommUsbHost", "release inteface");
                }

                deviceConnection.close();
                connected = false;
                GLCommDebug.debug("CommUsbHost", "device connection has been closed");
            }

            if (detachReceiver != null) {
                appContext.unregisterReceiver(detachReceiver);
                detachReceiver = null;
            }
        }
    }

    /**
     * send data to peer device
     *
     * @param sendData to be sent data
     */
    @Override
    public synchronized void send(byte[] sendData) throws CommException {
        // Connection and endpoint checks come before the empty-data check, so sending nothing on a
        // closed link still throws code 2.
        GLCommDebug.debug("CommUsbHost", ">>>send");

        if (deviceConnection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "send error - not connected");
            throw new CommException(2);
        }

        if (endpointOut == null) {
            GLCommDebug.error("CommUsbHost", "send error -mEndpointOut==null");
            throw new CommException(2);
        }

        if (sendData == null || sendData.length == 0) {
            GLCommDebug.debug("CommUsbHost", "no data, noting to do");
            return;
        }

        GLCommDebug.debug("CommUsbHost", "send data len=" + sendData.length);
        int ret = 0;
        // Framed sends go out in frames of at most 508 bytes, each acknowledged by the peer; raw
        // sends are one bulk transfer split into OUT packet-sized pieces.
        if (usingPaxProtocol) { //pax-cdc2.0-大数据传输
            GLCommDebug.debug("CommUsbHost", ">>>pax protocol send");
            ret = sendPaxChunked(sendData);
        } else {
            ret = bulkTransferOut(sendData, sendData.length, getSendTimeout());
        }

        // bulkTransferOut and sendPaxChunked return either the full length or a value of zero or
        // less, so a success always reports every byte.
        if (ret < 0) {
            GLCommDebug.error("CommUsbHost", "send error " + ret);
            throw new CommException(2);
        }
        else {
            GLCommDebug.debug("CommUsbHost", "send success, send bytes=" + ret);
        }
    }

    /**
     * recv data in a period of time
     *
     * @param expLen expect len of data
     * @return byte array, data from peer device
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        // Loops until expLen bytes arrive or the recv timeout passes. Each pass asks for only the
        // bytes still missing and writes them at offset readCount.
        GLCommDebug.debug("CommUsbHost", ">>>recv, expLen=" + expLen);
        if (deviceConnection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "recv error - not connected");
            throw new CommException(3);
        }
        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "recv error -mEndpointIn==null");
            throw new CommException(3);
        }

        // Zero or negative lengths return an empty array without any bus traffic.
        if (expLen <= 0) {
            GLCommDebug.warn("CommUsbHost", "expect len <=0, nothing to do");
            return new byte[0];
        }

        byte[] retBuffer = new byte[expLen];
        int ret = 0;    //读取一次的长度
        int readCount = 0;  //累计读取的字节数
        // From here, cancelRecv or disconnect on another thread ends the loop at its next pass,
        // after at most one transfer timeout.
        recvActive = true;
        // The deadline is computed once, so the total wait is the recv timeout plus at most one
        // pass (200 ms framed, 100 ms raw per transfer).
        long end = System.currentTimeMillis() + getRecvTimeout();

        while (readCount < expLen && System.currentTimeMillis() < end) {
            if (!recvActive) {
                GLCommDebug.warn("CommUsbHost", "recv terminated! currently recved " + readCount);
                throw new CommException(7);
            }

            if (usingPaxProtocol) {    //pax-cdc2.0 大数据传输
                GLCommDebug.debug("CommUsbHost", ">>>pax protocol recv,remaining data len =" + (expLen - readCount));
                ret = recvProtocolData(retBuffer, readCount, expLen - readCount, 200);
            } else {    //normal bulk transfer
                GLCommDebug.debug("CommUsbHost", ">>>normal recv,remaining data len =" + (expLen - readCount));
                ret = recvFromRingBuffer(retBuffer, readCount, expLen - readCount, 100);
            }
            if (ret > 0) {
                readCount += ret;
            }
            // Only -1 is fatal; other negative codes such as -100, -101 or -2 to -5 are ignored,
            // and the loop retries until the deadline.
            if (ret == -1) {
                GLCommDebug.error("CommUsbHost", "recv -1 error");
                throw new CommException(3);
            }
        }
        recvActive = false;

        // Example: expLen 100 with only 60 bytes before the deadline returns a 60-byte copy; with
        // nothing read it returns an empty array, not an exception.
        if (readCount > 0) {
            GLCommDebug.debug("CommUsbHost", "recved len=" + readCount);
            if (readCount < expLen) {
                GLCommDebug.warn("CommUsbHost", "recv not enough data");
                byte[] temp = new byte[readCount];
                System.arraycopy(retBuffer, 0, temp, 0, readCount);
                return temp;
            } else {
                return retBuffer;
            }

        }

        GLCommDebug.debug("CommUsbHost", "recv nothing ");
        return new byte[0];

    }


    /**
     * Reflects only the connected flag, which is set at the end of connect and cleared by
     * disconnect, including disconnects caused by a detach.
     */
    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (connected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }


    /**
     * Takes no lock, so it works while recv holds the monitor; it has no effect on a send.
     */
    @Override
    public void cancelRecv() {
        GLCommDebug.debug("CommUsbHost", ">>>cancelRecv");
        recvActive = false;
    }

    /**
     * Discards pending input; the data read is thrown away. The state checks happen before the
     * lock, and recvActive is cleared first so a running recv lets go of the lock.
     */
    @Override
    public void reset() {
        GLCommDebug.debug("CommUsbHost", ">>>reset");
        if (deviceConnection == null || !connected) {
            GLCommDebug.debug("CommUsbHost", "reset - not connected");
            return;
        }
        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
            return;
        }

        recvActive = false;

        synchronized (UsbCommHost.this) {
            GLCommDebug.debug("CommUsbHost", ">reset");

            if (!usingPaxProtocol) {
                if (ringBuffer != null) {
                    ringBuffer.reset();
                }

                byte[] ret;
                // recvRawChunk returns empty both on timeout and on error, so the loop ends at the
                // first 100 ms read that brings nothing; a peer that never stops sending keeps it
                // running.
                do {
                    ret = recvRawChunk();
                } while (ret.length != 0);

                GLCommDebug.debug("CommUsbHost", "clear cache buffer success");
            } else {
                // One status query plus reads of whatever the peer reported ready; data that
                // arrives later is not drained.
                recvAllPaxData();
            }
        }

    }

    /**
     * non-blocking recv data
     *
     * @return byte array, data from peer device
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        // Makes one attempt, bounded by short transfer timeouts rather than by the recv timeout.
        // Framed mode returns everything the peer reports ready, and raw mode returns the ring
        // buffer contents or one read of up to 1024 bytes.
        GLCommDebug.debug("CommUsbHost", ">>>recvNonBlocking");

        if (deviceConnection == null || !connected) {
            GLCommDebug.debug("CommUsbHost", "recvNonBlocking - not connected");
            throw new CommException(3);
        }
        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
            throw new CommException(3);
        }
        byte[] retBuffer = new byte[0];

        if (usingPaxProtocol) {
            retBuffer = recvAllPaxData();
        } else {

            retBuffer = recvRawChunk();
        }

        return retBuffer;
    }

    //note: only called from recv
    private int recvFromRingBuffer(byte[] retBuffer, int offset, int expLen, int timeout) {
        byte[] tmpBuf;
        int ringBufferAvailable = ringBuffer.available();

        if (ringBufferAvailable > 0) {
            if (ringBufferAvailable >= expLen) {
                ringBuffer.read(retBuffer, offset, expLen);
                return expLen;
            } else {    //排空剩余部分，继续读
                ringBuffer.read(retBuffer, offset, ringBufferAvailable);
                return ringBufferAvailable;
            }
        } else {
            // A whole packet is requested, so a packet is never split across reads; the surplus
            // stays in the ring buffer for later calls.
            tmpBuf = new byte[inMaxPacketSize];
            int ret = bulkTransferIn(tmpBuf, inMaxPacketSize, timeout);
            // Read errors and timeouts are turned into 0, so the raw path never ends recv early;
            // it just waits out the deadline.
            if (ret > 0) {
                ringBuffer.write(tmpBuf, ret);
            }
            tmpBuf = null;
            return 0;
        }
    }

    /**
     * The ring buffer is drained first through its no-argument read, so bytes left by recv are not
     * skipped. Otherwise one bulk read of up to 1024 bytes runs with a 100 ms timeout, and a short
     * packet ends it early.
     */
    private byte[] recvRawChunk() {
        if (ringBuffer != null && ringBuffer.available() > 0) {
            return ringBuffer.read();
        } else {
            final int MAX_SIZE = 1024;
            byte[] buffer = new byte[MAX_SIZE];

            int ret = bulkTransferIn(buffer, MAX_SIZE, 100);

            if (ret > 0) {
                if (ret == MAX_SIZE) {
                    return buffer;
                } else {
                    byte[] tmp = new byte[ret];
                    System.arraycopy(buffer, 0, tmp, 0, ret);
                    return tmp;
                }
            }
            return new byte[0];
        }
    }

    /**
     * Example: 1200 bytes go out as frames of 508, 508 and 184 bytes, each sent with a 4-byte
     * header from the 512-byte scratch (508 + 4 = 512). It returns the total sent, or the first
     * failing frame's result.
     */
    private int sendPaxChunked(byte[] buffer) {
        byte[] tbuf = null;
        int tlen = 0;
        int len = buffer.length;
        final int MaxPacketSize = 508;
        tbuf = new byte[512];

        while (tlen < len) {
            int toBeSendLen = 0;
            if (len - tlen > MaxPacketSize) {
                toBeSendLen = MaxPacketSize;
            } else {
                toBeSendLen = len - tlen;
            }
            //这里要留出proto层head部分的空间，否则需要重新申请一个带bug 的数组来存放。
            System.arraycopy(buffer, tlen, tbuf, PACKET_HEADER_LEN, toBeSendLen);
            int ret = sendProtoCommand(tbuf, toBeSendLen, 200);
            // A result of 0 can come only from a zero-length frame, which this loop never builds,
            // so any value of zero or less here is a failure code.
            if (ret <= 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut ret:" + ret + "\n");
                tbuf = null;
                return ret; // a frame that fails fails the send, even after earlier frames
            }

            tlen += ret;
        }
        tbuf = null;
        return tlen;
    }

    /**
     * Shared reply buffer for framed reads, holding header bytes 0-3 and the payload from byte 4.
     * The 507-byte clamp in readPaxPacket keeps a reply within 511 bytes, and callers hold the
     * instance lock, so uses never overlap.
     */
    private byte[] recvScratch = new byte[512];

    /**
     * Returns the payload length copied to retBuffer at offset, 0 when nothing is ready, or a
     * negative protocol code.
     */
    private int recvProtocolData(byte[] retBuffer, int offset, int expLen, int timeout) {

        // With the status check on, a peer that reports 0 ready bytes costs a 50 ms sleep and
        // returns 0, so recv polls instead of spinning; otherwise the request is capped at the
        // ready count.
        if (!paxSpecialDevice) {
            int retDataLen = queryPeerBufferStatus(timeout);
            if (retDataLen < 0) return retDataLen;

            if (peerSendBufferSize <= 0) {
                SystemClock.sleep(50);
                return 0;
            } else {
                if (expLen > peerSendBufferSize) {
                    expLen = peerSendBufferSize;
                }
            }
        }

        int retDataLen = readPaxPacket(recvScratch, expLen, timeout);

        if (retDataLen > 0) {
            System.arraycopy(recvScratch, PACKET_HEADER_LEN, retBuffer, offset, retDataLen);
        }

        return retDataLen;

    }

    /**
     * Example: the peer reports 1200 ready bytes, and the requests are clamped to 507, then 507
     * (693 left), then 186. The first zero or failed reply ends the loop, and the bytes collected
     * so far are returned.
     */
    private byte[] recvAllPaxData() {
        //通过查询对方的sendBufferStatus获得数据长度
        int retDataLen = queryPeerBufferStatus(200);
        if (retDataLen < 0) {
            GLCommDebug.error("CommUsbHost", "cmdStatus=" + retDataLen);
            return new byte[0];
        }
        int totalDataLen;
        if (peerSendBufferSize <= 0) {
            GLCommDebug.debug("CommUsbHost", "pax_recv_all-no data");
            SystemClock.sleep(10);
            return new byte[0];
        } else {
            totalDataLen = peerSendBufferSize;
        }

        //收到的数据依次写入缓冲区，最多写入收到的bufferSize
        ByteArrayOutputStream received = new ByteArrayOutputStream();

        int hasRecvedLen = 0;
        while (hasRecvedLen < totalDataLen) {
            retDataLen = readPaxPacket(recvScratch, totalDataLen - hasRecvedLen, 200);
            if (retDataLen > 0) {
                // A reply longer than what is still owed is cut to the reported total and ends the
                // loop, so the result never exceeds peerSendBufferSize.
                if (retDataLen <= totalDataLen - hasRecvedLen) {
                    received.write(recvScratch, PACKET_HEADER_LEN, retDataLen);
                    hasRecvedLen += retDataLen;
                    continue;
                } else {
                    received.write(recvScratch, PACKET_HEADER_LEN, totalDataLen - hasRecvedLen);
                    hasRecvedLen += (totalDataLen - hasRecvedLen);
                    break;
                }
            } else {
                break;
            }
        }
        if (hasRecvedLen > 0) {
            return received.toByteArray();
        } else {
            return new byte[0];
        }

    }

    /**
     * Requests of 508 bytes or more become 507 before the data-in command is sent.
     */
    private int readPaxPacket(byte[] protoBuffer, int expLen, int timeout) {
        int retDataLen = 0;

        if (expLen >= 508) {
            expLen = 507;
        }
        retDataLen = requestProtoIn(protoBuffer, expLen, timeout);

        if (retDataLen > 0) {
            //处理PC端零长包： 如果（数据包 + 4字节）的长度是最大包的整数倍，则需处理
            if ((retDataLen + PACKET_HEADER_LEN) % inMaxPacketSize == 0) {
                GLCommDebug.warn("CommUsbHost", "@@@current packet size=" + (retDataLen + PACKET_HEADER_LEN));
                processZeroLengthPacket();
            }
        }
        return retDataLen;
    }

    /**
     * 4-bit sequence shared by the data-out, status and data-in commands. It advances once per
     * command, not per attempt, so retries reuse the same number; 15 wraps to (16 & 0x0f) = 0.
     */
    private byte sequence;
    /**
     * Each framed command gets at most this many attempts before its error code is returned.
     */
    private static final int SEND_RETRY_CNT = 3;


    /**
     * Sends a data-out frame (id 0x00, payload already at offset 4), then reads a 20-byte
     * acknowledgement. That reply must pass verifyChecksum, carry id 0x02 and echo the sequence.
     * It returns len on success, -101 if the link closed, and -1 after three failed attempts.
     */
    private int sendProtoCommand(byte[] buffer, int len, int timeout) {
        int err = 0, i;
        byte[] response = new byte[20];
        if (len == 0)
            return 0;    //没有数据，直接返回无错
        sequence = (byte) ((sequence + 1) & 0x0f);
        for (i = 0; i < SEND_RETRY_CNT; i++) {
            // The header is rebuilt on every attempt because fillChecksum ORs checksum bits into
            // byte 1; rebuilding clears the previous attempt's bits first.
            buffer[0] = sequence;
            buffer[1] = 0x00;
            buffer[2] = (byte) (len & 0xff);
            buffer[3] = (byte) ((len >> 8) & 0xff);
            fillChecksum(buffer);

            //此处不记录data
            GLCommDebug.debug("CommUsbHost", "pax proto-out, send proto cmd (4 bytes head + " + len + " bytes data)");
            // 1st
            int ret = bulkTransferOut(buffer, len + PACKET_HEADER_LEN, timeout);

            if (ret < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101)
                    return -101;
                else {
                    if (err == 0)
                        err = -1;
                    resetProtoState();
                    continue;    //用相同的序列号重试
                }
            }
            // 2nd
            GLCommDebug.debug("CommUsbHost", "pax proto-out, recv 20 bytes cmd resp");
            ret = bulkTransferIn(response, 20, timeout);

            if (ret != 20) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut1 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101)
                    return -101;
                else {
                    if (err == 0)
                        err = -2;
                    resetProtoState();
                    continue;    //用相同的序列号重试
                }
            }

            ret = verifyChecksum(response);

            // A bad checksum has no continue of its own but is the last thing the loop body does,
            // so it simply moves on to the next attempt.
            if (ret < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut verify err! seq:" + sequence + "\n");
                if (err == 0)
                    err = -3;
            } else if (response[1] != 0x02) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + response[1] + " seq:" + sequence + "\n");
                if (err == 0)
                    err = -4;
                continue;    //用相同的序列号重试
            } else if (response[0] != sequence) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + response[1] + "\n");
                if (err == 0)
                    err = -5;
                resetProtoState();
                continue;    //用相同的序列号重试
            } else {
                response = null;
                return len;    //成功
            }
        }

        response = null;
        return -1;
    }

    @SuppressLint("NewApi")
    private synchronized int bulkTransferOut(byte[] buffer, int totalLen, int timeout) {
        GLCommDebug.debug("CommUsbHost", "bulkTransferOut, to be send data len=" + totalLen);

        int ret = 0;
        int toBeSendLen = 0;
        int hasSendLen = 0;

        while (hasSendLen < totalLen) {
            if (totalLen - hasSendLen > outMaxPacketSize) {
                toBeSendLen = outMaxPacketSize;
            } else {
                toBeSendLen = totalLen - hasSendLen;
            }
            if (!connected) {
                GLCommDebug.warn("CommUsbHost", "bulkTransferOut-connection is closed!");
                return -101;
            }

            ret = deviceConnection.bulkTransfer(endpointOut, buffer, hasSendLen, toBeSendLen, timeout);
            if (ret < 0) {
                GLCommDebug.error("CommUsbHost", "bulkTransfer-out err:" + ret);
                resetProtoState();
                return -1;
            }

            hasSendLen += ret;
        }

        GLCommDebug.debug("CommUsbHost", "bulkTransferOut, has send data len=" + hasSendLen);
        return hasSendLen;
    }

    /**
     * Status command with id 0x02 and zero payload, so only the 4 header bytes go out. The 20-byte
     * reply is read into the same 65-byte array, so a declared reply length above 61 fails
     * verifyChecksum. It returns 0 after updating the peer buffer sizes, -101 if the link closed,
     * or the first error code of -1 to -5 after three attempts.
     */
    private int queryPeerBufferStatus(int timeout) {
        byte[] status = new byte[65];
        int err = 0, i;
        sequence = (byte) ((sequence + 1) & 0x0f);
        for (i = 0; i < SEND_RETRY_CNT; i++) {
            status[0] = sequence;
            status[1] = 0x02;
            status[2] = 0x00;
            status[3] = 0x00;
            fillChecksum(status);

            // 1st
            int ret = bulkTransferOut(status, 4, timeout);    //send cmd

            if (ret != 4) {
                GLCommDebug.error("CommUsbHost", "get status0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101)
                    return -101;
                else {
                    if (err == 0)
                        err = -1;
                    resetProtoState();
                    continue;    //用相同的序列号重试
                }
            }


            // 2nd
            ret = bulkTransferIn(status, 20, timeout);

            if (ret != 20) {
                GLCommDebug.error("CommUsbHost", "get status1 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101)
                    return -101;
                else {
                    if (err == 0)
                        err = -2;
                    resetProtoState();
                    continue;    //用相同的序列号重试
                }
            }

            ret = verifyChecksum(status);
            if (ret != 0) {
                GLCommDebug.error("CommUsbHost", "status verfiy err seq:" + sequence + "\n");
                if (err == 0)
                    err = -3;
                continue;    //用相同的序列号重试
            } else if (status[0] != sequence) {
                GLCommDebug.error("CommUsbHost", "status seq err:" + sequence + " " + status[0] + "\n");
                if (err == 0)
                    err = -4;
                continue;    //用相同的序列号重试
            } else if (status[1] != 0x02) {
                GLCommDebug.error("CommUsbHost", "status id err:" + status[1] + "\n");
                if (err == 0)
                    err = -5;
                continue;    //用相同的序列号重试
            } else {
                peerSendBufferSize = 0;
                peerRecvBufferSize = 0;
                final int OFFSET = 8;
                // The two sizes are decoded with Convert as little-endian ints from bytes 12 and
                // 16 of the reply.
                peerSendBufferSize = Convert.getInstance().intFromByteArray(status, OFFSET + 4, Convert.EEndian.LITTLE_ENDIAN);
                peerRecvBufferSize = Convert.getInstance().intFromByteArray(status, OFFSET + 8, Convert.EEndian.LITTLE_ENDIAN);
                GLCommDebug.debug("CommUsbHost", "peer device send buffer size:" + peerSendBufferSize);
                GLCommDebug.debug("CommUsbHost", "peer device recv buffer size:" + peerRecvBufferSize);
                status = null;
                return 0;
            }
        }

        return err;
    }

    /**
     * Needs the payload length in bytes 2-3, at least length + 4 bytes in the buffer, and clear
     * high nibbles in bytes 0 and 1. It XORs bytes 2 through length + 3 with the low nibbles of
     * bytes 0 and 1, then puts the high nibble of the result in byte 0 and the low nibble in the
     * high half of byte 1. Example: sequence 3, id 0, payload 0x10 0x22: 0x02^0x00^0x10^0x22 =
     * 0x30, ^3 = 0x33, giving byte 0 = 0x33 and byte 1 = 0x30.
     */
    private void fillChecksum(byte[] buffer) {
        byte checksum = 0;
        int dn = 0;

        dn |= ((buffer[3] << 8) & 0xFF00);
        dn |= (buffer[2]) & 0xFF;

        dn += PACKET_HEADER_LEN;

        for (int i = 2; i < dn; i++) {
            checksum ^= buffer[i];
        }

        checksum ^= buffer[0] & 0x0F;
        checksum ^= buffer[1] & 0x0F;

        buffer[0] = (byte) ((buffer[0] & 0x0F) | (checksum & 0xF0));
        buffer[1] = (byte) ((buffer[1]) | ((checksum << 4) & 0xF0));
    }

    private int resetProtoState() {
        return 0;
    }

    /**
     * Reverses fillChecksum. It rebuilds the received checksum from the high nibble of byte 0 and
     * the high nibble of byte 1 shifted down; in the example, 0x33 and 0x30 give 0x30 | 0x03 =
     * 0x33, which matches the recomputed 0x33. It returns -2 when the declared length overruns the
     * array and -1 on a mismatch.
     */
    private int verifyChecksum(byte[] buffer) {

        byte checksum = 0;
        int dn = 0;

        dn |= ((buffer[3] << 8) & 0xFF00);
        dn |= (buffer[2]) & 0xFF;

        dn += PACKET_HEADER_LEN;
        if (dn > buffer.length) {
            GLCommDebug.error("CommUsbHost", "verify_checksum:dn=" + (dn) + ",buffer len=" + buffer.length + ",dn > buffer len");
            return -2;
        }
        for (int i = 2; i < dn; i++) {
            checksum ^= buffer[i];
        }

        checksum ^= buffer[0] & 0x0F;
        checksum ^= buffer[1] & 0x0F;

        byte receivedChecksum = (byte) ((buffer[1] >> 4) & 0x0F);
        receivedChecksum |= (buffer[0]) & 0xF0;
        if (checksum != receivedChecksum)
            return -1;
        // Stripping the checksum nibbles leaves the plain sequence in byte 0 and the plain id in
        // byte 1, which is what every caller compares afterwards.
        buffer[0] &= 0x0F;
        buffer[1] &= 0x0F;
        return 0;
    }

    /**
     * Sends a 6-byte data-in command: id 0x01, payload length 2, and the requested byte count as
     * that payload. The reply goes into the same buffer, which therefore needs room for max(len +
     * 4, 20) bytes. Reply id 0x02 means no data (returns 0), and id 0x01 carries the payload.
     */
    private int requestProtoIn(byte[] protoBuffer, int len, int timeout) {
        int err = 0, i;
        sequence = (byte) ((sequence + 1) & 0x0f);
        for (i = 0; i < SEND_RETRY_CNT; i++) {
            protoBuffer[0] = sequence;
            protoBuffer[1] = 0x01;
            protoBuffer[2] = 0x02;
            protoBuffer[3] = 0x00;
            protoBuffer[4] = (byte) (len & 0xff);
            protoBuffer[5] = (byte) ((len >> 8) & 0xff);
            fillChecksum(protoBuffer);

            //21.发送请求数据命令
            // 1st
            GLCommDebug.debug("CommUsbHost", "pax proto-in, send 6 bytes proto cmd");
            int ret = bulkTransferOut(protoBuffer, 6, timeout);
            if (ret != 6) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101)
                    return -101;
                else {
                    if (err == 0)
                        err = -1;
                    resetProtoState();
                    continue;    //用相同的序列号重试
                }
            }

            //22.接受数据（协议包，包含head和data两部分）
            //recv response head + response data,(返回数据中包含4字节head+ len字节数据)，此处不记录data
            GLCommDebug.debug("CommUsbHost", "pax proto-in, recv cmd resp(4 bytes head + " + len + " bytes data)");

            int tempLen = len + PACKET_HEADER_LEN;
            // A peer with nothing to send may answer with a 20-byte status-sized reply, so the
            // read length is raised to take it whole.
            if (tempLen < 20) {
                GLCommDebug.debug("CommUsbHost", "pax proto-in, change exp len=20, dev may resp 20 bytes data when no data");
                tempLen = 20;
            }
            int retLen = bulkTransferIn(protoBuffer, tempLen, timeout); //protoBuf is used again
            if (retLen < 0) {
                GLCommDebug.error("CommUsbHost", ">>>cmdBulkIn1 err:" + retLen + " seq:" + sequence + "\n");
                if (retLen == -101)
                    return -101;
                else {
                    if (err == 0)
                        err = -2;
                    resetProtoState();
                    continue;    //用相同的序列号重试
                }
            }
            //返回的数据大小==0  直接返回0,不用校验checksum。
            if (retLen == 0) {
                GLCommDebug.debug("CommUsbHost", ">>>cmdBulkIn1 return 0  seq:" + sequence + "\n");
                return 0;
            }
            //返回数据校验checksum
            ret = verifyChecksum(protoBuffer);
            if (ret < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn verify err! seq:" + sequence + "\n");
                if (err == 0)
                    err = -3;
            } else if (protoBuffer[0] != sequence) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn id err:" + protoBuffer[0] + " seq:" + sequence + "\n");
                if (err == 0)
                    err = -4;
                resetProtoState();
                continue;    //用相同的序列号重试
            } else if (protoBuffer[1] == 0x02) {
                GLCommDebug.debug("CommUsbHost", "cmdBulkIn:protocol indicate data len = 0,No data");
                return 0; //no data
            } else if (protoBuffer[1] == 0x01) {
                int tmp = 0;
                tmp |= protoBuffer[2] & 0xFF;
                tmp |= (((protoBuffer[3] << 8) & 0xFF00));
                GLCommDebug.debug("CommUsbHost", "cmdBulkIn:protocol indicate data len:" + tmp + " real len:" + (retLen - PACKET_HEADER_LEN));
                // Example: a request for 100 bytes reads up to 104. If 104 bytes arrive and the
                // header declares 100, it returns 100; if only 64 arrive, it returns 64 - 4 = 60,
                // the bytes actually present.
                if (retLen == tmp + PACKET_HEADER_LEN) {
                    return tmp;    //成功
                } else {
                    return retLen - PACKET_HEADER_LEN;
                }
            } else {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn seq err:" + protoBuffer[1] + "\n");
                if (err == 0)
                    err = -5;
                resetProtoState();
                continue;    //用相同的序列号重试
            }
        }
        return err;
    }

    @SuppressLint("NewApi")
    private synchronized int bulkTransferIn(byte[] buffer, int expLen, int timeout) {
        int ret = 0;
        int hasRecvedLen = 0;
        int toBeRecvLen = 0;

        GLCommDebug.debug("CommUsbHost", "bulkTransferIn expLen = " + expLen);
        while (hasRecvedLen < expLen) {
            // The >= means that when exactly one packet's worth is left, a full packet is
            // requested rather than a partial one.
            if (expLen - hasRecvedLen >= inMaxPacketSize) {
                toBeRecvLen = inMaxPacketSize;
            } else {
                toBeRecvLen = expLen - hasRecvedLen;
            }
            if (!connected) {
                GLCommDebug.warn("CommUsbHost", "bulkTransferIn-connection is closed!");
                return -101;
            }

            ret = deviceConnection.bulkTransfer(endpointIn, buffer, hasRecvedLen, toBeRecvLen, timeout);
            if (ret <= 0) {
                GLCommDebug.warn("CommUsbHost", "bulkTransfer-in error = " + ret);
                if (hasRecvedLen <= 0) {
                    //no data
                    if (ret == 0) {
                        return 0;
                    }
                    return -100;
                } else {
                    GLCommDebug.debug("CommUsbHost", "#bulkTransferIn hasRecvedLen=" + hasRecvedLen);
                    break;
                }
            }
            hasRecvedLen += ret;
            if(ret < toBeRecvLen){
                GLCommDebug.debug("CommUsbHost", "bulkTransferIn recved data < toBeRecvLen,break");
                break;
            }
        }

        GLCommDebug.debug("CommUsbHost", "bulkTransferIn hasRecvedLen=" + hasRecvedLen);
        return hasRecvedLen;
    }


    /**
     * 0 means granted and -1 means denied or not answered; the receiver thread writes it, and the
     * caller reads it after the wait.
     */
    int permissionResult = -1;

    /**
     * Returns 0 at once if permission is already held. Otherwise it registers a temporary receiver
     * for its own action string, sends the request with a PendingIntent that broadcasts that
     * action, waits up to timeout ms, and unregisters. A timeout leaves -1.
     */
    private int requestUsbPermission(UsbDevice device, int timeout) {
        GLCommDebug.debug("CommUsbHost", ">>>try request permission");
        permissionResult = -1;
        // A new waiter per request, so a late answer to an earlier request cannot release this
        // wait.
        permissionWaiter = this.new PermissionWaiter();
        if (!usbManager.hasPermission(device)) {
            GLCommDebug.warn("CommUsbHost", "No permission, request permission");
            IntentFilter usbPerFilter = new IntentFilter("com.android.usbcontroller.USB_PERMISSION");
            BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
                @SuppressLint("InlinedApi")
                public void onReceive(Context context, Intent intent) {
                    GLCommDebug.debug("CommUsbHost", "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();
                    if ("com.android.usbcontroller.USB_PERMISSION".equals(action)) {
                        // This locks the receiver object, not UsbCommHost, so it does not contend
                        // with the connect that is waiting.
                        synchronized (this) {
                            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (device != null) {
                                    GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
                                    permissionResult = 0;
                                }
                            } else {
                                GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED NULL");
                                permissionResult = -1;

                            }
                        }
                        // Called for both a grant and a denial, so waitForResult returns as soon
                        // as the user answers.
                        permissionWaiter.setResultKnown();
                    }
                }
            };

            appContext.registerReceiver(mUsbPermissionActionReceiver, usbPerFilter);
            PendingIntent pi =
                    PendingIntent.getBroadcast(appContext, 0, new Intent("com.android.usbcontroller.USB_PERMISSION"), 0);
            usbManager.requestPermission(device, pi);
            GLCommDebug.debug("CommUsbHost", "wait permation start....");
            permissionWaiter.setResultUnKnown();
            try {
                permissionWaiter.waitForResult(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            appContext.unregisterReceiver(mUsbPermissionActionReceiver);
            GLCommDebug.debug("CommUsbHost", "request permission end");
        } else {
            permissionResult = 0;
            GLCommDebug.debug("CommUsbHost", "Has permission");
        }

        return permissionResult;
    }

    /**
     * Used only by getPeerDevice to report every interface in index order, with no filtering.
     */
    private ArrayList<UsbInterface> listInterfaces(UsbDevice device) {
        ArrayList<UsbInterface> deviceInferfaces = new ArrayList<UsbInterface>();
        deviceInferfaces.clear();

        int intfCount = device.getInterfaceCount();

        for (int i = 0; i < intfCount; i++) {
            UsbInterface intf = device.getInterface(i);
            deviceInferfaces.add(intf);

        }

        return deviceInferfaces;
    }

    /**
     * Returns the first interface in index order whose class, subclass and protocol all match, or
     * null, which makes connect throw code 1.
     */
    private UsbInterface findInterface(UsbDevice usbDevice, int interfaceClass, int interfaceSubclass, int interfaceProtocol) {
        GLCommDebug.debug("CommUsbHost", "try find specilInterface");
        int intfCount = usbDevice.getInterfaceCount();
        GLCommDebug.debug("CommUsbHost", "findInterface-count : " + intfCount);

        for (int i = 0; i < intfCount; i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            GLCommDebug.debug("CommUsbHost", "current interface " + i + ":" + intf);

            if (intf.getInterfaceClass() == interfaceClass && intf.getInterfaceSubclass() == interfaceSubclass
                    && intf.getInterfaceProtocol() == interfaceProtocol) {
                GLCommDebug.debug("CommUsbHost", "has found sepcial interface" + " <" +
                        "interfaceClass=" + interfaceClass +
                        " interfaceSubclass=" + interfaceSubclass +
                        " interfaceProtocol=" + interfaceProtocol);

                return intf;
            }

        }
        GLCommDebug.error("CommUsbHost", "Not found sepcial interface" + " <" +
                "interfaceClass=" + interfaceClass +
                " interfaceSubclass=" + interfaceSubclass +
                " interfaceProtocol=" + interfaceProtocol);
        return null;
    }

    /**
     * Any earlier connection is released and closed first, so a repeated connect holds only one
     * open connection. The claim is tried without force, then with force, which on Android
     * detaches a kernel driver bound to the interface. On failure the new connection is closed and
     * deviceConnection stays null.
     */
    private boolean claimUsbInterface() {
        //check before claim intf
        if (deviceConnection != null) {
            if (claimedInterface != null) {
                deviceConnection.releaseInterface(claimedInterface);
                claimedInterface = null;
                GLCommDebug.debug("CommUsbHost", "release intf\n");
            }
            deviceConnection.close();
            deviceConnection = null;
            GLCommDebug.debug("CommUsbHost", "close device");
        }

        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection != null) {
            if (connection.claimInterface(selectedInterface, false)) {

                GLCommDebug.debug("CommUsbHost", "claim interface-false succeeded");
                deviceConnection = connection;
                claimedInterface = selectedInterface;
                return true;
            } else {
                GLCommDebug.error("CommUsbHost", "claim interface-false failed, try claim interface-true");
                if (connection.claimInterface(selectedInterface, true)) {
                    GLCommDebug.debug("CommUsbHost", "claim interface-true succeeded");
                    deviceConnection = connection;
                    claimedInterface = selectedInterface;
                    return true;
                } else {
                    GLCommDebug.error("CommUsbHost", "claim interface-true failed");
                    connection.close();
                    return false;
                }

            }
        } else {
            GLCommDebug.error("CommUsbHost", "open usb device failed");
            return false;
        }

    }

    /**
     * Keeps the first OUT and the first IN endpoint whose type equals endpointXferType and records
     * their packet sizes. It succeeds if either one is found; a missing direction leaves its
     * endpoint null, and send or recv then throws.
     */
    private boolean findEndpoints() {

        GLCommDebug.debug("CommUsbHost", "try findEndpoints");

        UsbEndpoint epOut = null, epIn = null;

        GLCommDebug.debug("CommUsbHost", "endpoint count = " + claimedInterface.getEndpointCount());

        for (int i = 0; i < claimedInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = claimedInterface.getEndpoint(i);
            // Once both are found, no later endpoint is inspected.
            if (epOut != null && epIn != null && i >= 2) {
                break;
            }
            GLCommDebug.debug("CommUsbHost", "############" + i + "###########");
            GLCommDebug.debug("CommUsbHost", "" + ep);
            if (ep.getType() != endpointXferType)
                continue;
            if (epOut == null && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                GLCommDebug.debug("CommUsbHost", "find Out endpoints success : " + ep.getAddress());
                epOut = ep;
                outMaxPacketSize = epOut.getMaxPacketSize();
                GLCommDebug.debug("CommUsbHost", "Out endpoint MaxPacketSize = " + outMaxPacketSize);
            } else if (epIn == null && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                GLCommDebug.debug("CommUsbHost", "find In endpoints success : " + ep.getAddress());
                epIn = ep;
                inMaxPacketSize = epIn.getMaxPacketSize();
                GLCommDebug.debug("CommUsbHost", "In endpoint MaxPacketSize = " + inMaxPacketSize);
            }
        }

        if (epOut == null && epIn == null) {
            GLCommDebug.error("CommUsbHost", "epOut & epIn Not found");
            return false;
        }

        // Guards against an endpoint found without its size having been recorded, since the
        // transfer helpers split data by these sizes.
        if ((epOut != null && outMaxPacketSize == -1) || (epIn != null && inMaxPacketSize == -1)) {
            GLCommDebug.error("CommUsbHost", "epOut or epIn max size Not found");
            return false;
        }

        endpointOut = epOut;
        endpointIn = epIn;

        return true;
    }

    //收到的数据包长度是最大包的整数倍时，需再读取对方随后发送的零长包
    private void processZeroLengthPacket() {
        GLCommDebug.warn("CommUsbHost", "@@@processZeroLenPack-need recv the zero-length packet");
        final int TIMEOUT = 5;
        byte[] temBuffer = new byte[0];
        // A 0-byte read with a 5 ms timeout takes in the empty packet; its result is only logged,
        // so a missing packet costs just the timeout.
        int ret = deviceConnection.bulkTransfer(endpointIn, temBuffer, 0, TIMEOUT);
        GLCommDebug.warn("CommUsbHost", "@@@processZeroLenPack-ret=" + ret);
    }



    /**
     * Monitor-based latch between the permission receiver and requestUsbPermission; setResultKnown
     * both marks the answer and wakes the waiter.
     */
    class PermissionWaiter {
        private boolean resultKnown = false; //in the notify thread,set to true when Permission received

        public synchronized void setResultUnKnown() {
            resultKnown = false;
        }

        public synchronized void setResultKnown() {
            resultKnown = true;
            this.notifyAll();
        }

        /**
         * Wakes every 1000 ms to check the deadline, so a timeout is rounded up to the next
         * second. Example: with a 2500 ms timeout and no answer, the checks at about 1000 and 2000
         * ms pass, and it returns at about 3000 ms.
         */
        public synchronized void waitForResult(int timeout) throws InterruptedException {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeout;
            while (!resultKnown) {
                //setResultKnown通过notifyAll提前唤醒等待
                this.wait(1000);
                if (endTime <= System.currentTimeMillis()) {
                    //如果超时则手动修改resultKnown的值，并跳出循环
                    resultKnown = true;
                    break;
                }
            }
        }
    }
}
