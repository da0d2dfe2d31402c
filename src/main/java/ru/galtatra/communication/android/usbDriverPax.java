/*
 * Talks to a USB device over the bulk endpoints of one vendor-specific interface, wrapping each
 * exchange in frames with a 4-byte header. The header holds a 4-bit sequence number, a frame type,
 * a little-endian payload length and a checksum split across the upper nibbles of the first two
 * bytes. A caller first asks for permission, then connect claims the interface, picks the
 * endpoints and runs a status exchange before marking the driver open. write sends data in chunks
 * through cmdBulkOut, which never exceeds the room rx_left reports. read serves bytes from an
 * internal buffer and refills it through internalRead and cmdBulkIn. The connection, endpoints,
 * seq, rx_left and the ret field are shared by cmdStatus, cmdBulkIn and cmdBulkOut without
 * synchronization.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.util.logging.Log;

public class usbDriverPax  
{

    protected static Log logger= Log.getInstance();
    /**
     * Set together with mDeviceConnection by setInterface, and non-null only while an interface is
     * claimed.
     */
    private UsbInterface mInterface;
    UsbManager mManager;
    private UsbDeviceConnection mDeviceConnection;

    /**
     * Chosen in connect; the command methods use them without null checks, so a successful connect
     * must come first.
     */
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    /**
     * A 4-bit frame counter, incremented and masked to 0..15 once per command. Retries reuse the
     * same value so a reply can be matched; for example, 15 becomes 16 & 0x0f = 0.
     */
    private byte seq;
    /**
     * A 32-bit little-endian value taken from bytes 16-19 of a status reply; cmdBulkOut never
     * sends a payload larger than this.
     */
    private int rx_left;
    /**
     * Used by cmdStatus, cmdBulkIn and cmdBulkOut; write and internalRead declare a local ret that
     * shadows it.
     */
    private int ret;
    /**
     * Becomes true only after connect's status exchange succeeds.
     */
    private boolean isOpen = false;
    private boolean mdebug=false;
    
    
    /*
     * mUSBBuffer holds bytes already read from the device but not yet handed out;
     * mReadFrom is the position of the next unread byte.
     * */
    private byte[] mUSBBuffer = new byte[USBCommunication.MAX_BULK_READ_SIZE];
    private int mReadFrom = 0;
    /**
     * Count of unread bytes starting at mReadFrom; the two fields always move together.
     */
    private int mRemainingBytesToRead = 0;

    /*
     * Read. If there are unread bytes, reading from there first.
     * */
    public int read(byte[] buff, int length){
        int totalBytesRead = 0;
        int b;

        int totalToRead = length;
        
        /*
         * reading till we reach 'length'
         * */
        int offset;
        while (true){
            offset = totalBytesRead;

            // Takes at most length - offset bytes from what is buffered. For example, with length
            // 10 and 4 bytes buffered, the first pass copies 4; after a 64-byte refill the second
            // pass copies 6 and leaves 58 for the next call.
            b = readBytesFromBuffer(buff, totalToRead, offset);
            //incoming buffer completely filled?
            //looks like just move on. we have all that we need
            totalBytesRead += b;
            if (totalBytesRead >= length){
                return totalBytesRead;
            }

            //We have emptied USBBuffer but still not enough new bytes.
            //Reading new bytes from device. Amount of new bytes should not exceed
            //the endpoint's max packet size
            byte[] newBuff = new byte[Math.min(mUSBBuffer.length, mEndpointIn.getMaxPacketSize())];
            // internalRead may return fewer bytes than newBuff.length, or 0 when the device
            // answers with a status frame instead of data.
            b = internalRead(newBuff, newBuff.length);

            // The old buffer is kept on 0 or a negative code, so bytes still in it survive.
            if (b <= 0){
                //don't flush if there are not enough bytes to read
                break;
            }

            //flushing USB buffer before fill it again
            flush();
            // The whole packet array is copied, but only the first b bytes are counted as unread.
            System.arraycopy(newBuff, 0, mUSBBuffer, 0, newBuff.length);
            mRemainingBytesToRead = b;
        }

        // bytes already taken from the buffer are not lost when the device has no more
        return totalBytesRead > 0 ? totalBytesRead : b;
    }

    /*
     * functions won't reset output buffer if
     * there are missing data.
     * */
    private int readBytesFromBuffer(byte[] buff, int wholeBuffLen, int offset){
        // Returns min(wholeBuffLen - offset, remaining), which is 0 when the buffer is empty, so
        // it can be called before any refill.
        int usbBuffLen = mRemainingBytesToRead;

        //if we request more bytes than we have
        if (wholeBuffLen - offset > usbBuffLen){
            wholeBuffLen = usbBuffLen;
        } else {
            wholeBuffLen = wholeBuffLen - offset;
        }

        System.arraycopy(mUSBBuffer, mReadFrom, buff, offset, wholeBuffLen);
        mReadFrom += wholeBuffLen;
        mRemainingBytesToRead -= wholeBuffLen;

        return wholeBuffLen;
    }

    private void flush(){
        // Zeroes the bytes and resets both positions; read calls it just before copying in a new
        // packet.
        Arrays.fill(mUSBBuffer, (byte)0);
        mReadFrom = 0;
        mRemainingBytesToRead = 0;
    }
    
    /**
     * Only stores the manager; no device work happens until requestPermission or connect.
     */
    public usbDriverPax(UsbManager manager) {
        mManager = manager; 
        }

    public int getver() {
        return 0x66;
        }

    /**
     * Returns -1 when no vendor-specific interface with subclass 0 and protocol 0 exists.
     * Otherwise it returns 0, both when permission is already held and when a request was issued;
     * the grant arrives later through the PendingIntent.
     */
    public int requestPermission(UsbDevice device, PendingIntent pi) {
        UsbInterface intf;
        intf = findInterface(device);

        if (intf == null) {
            return -1;
            }

        if (!mManager.hasPermission(device)) {
            logger.i("usbDriverPax:  Request permission for USB device");
            mManager.requestPermission(device, pi);
            }

        return 0;
        }

    /**
     * Returns 0 on success, -1 without permission, -4 when there is no matching interface or the
     * open or claim fails, -2 without a bulk endpoint pair, and -3 when the status exchange fails.
     */
    public int connect(UsbDevice device) {
        UsbInterface intf;

        if (!mManager.hasPermission(device)) {
            logger.i("usbDriverPax:  permission error for USB device");
            return -1;
            }

        intf = findInterface(device);

        if (intf == null) {
            log("connect intf==null\n");
            }

        // setInterface first closes any earlier connection, so reconnecting releases the old one.
        if (!setInterface(device, intf)) {
            return -4;
        }

        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;

        // Keeps the last bulk OUT and last bulk IN endpoint seen. With endpoints [bulk in, bulk
        // out, interrupt], both are set at i=0 and i=1, and the loop stops at i=2.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);

            if ((epOut != null) && (epIn != null) && (i >= 2)) {
                break;
                }

            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
                }

            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                epOut = ep;
                } else {
                epIn = ep;
                }
            }

        if ((epOut == null) || (epIn == null)) {
            // Closing here leaves the driver closed after a partial connect.
            setInterface(null, null);
            return -2;
            }

        mEndpointOut = epOut;
        mEndpointIn  = epIn;
        log("epout:" + epOut.getAddress() + " epin:" + epIn.getAddress()+"\n");
        // cmdStatus increments seq, so the first frame carries 1, and it also fills rx_left.
        seq = 0;
        rx_left = 0;
        ret = cmdStatus();

        if (ret < 0) {
            setInterface(null, null);
            return -3;
            }

        isOpen = true;
        return 0;
        }

    public int disconnect() {
        // Failed connects have already closed the connection, so only an open driver needs
        // teardown.
        if (!isOpen) {
            return 0;
            }

        setInterface(null, null);
        isOpen = false;
        return 0;
        }

    /**
     * Returns the bytes accepted, or a partial count when a later chunk fails. If the first chunk
     * fails it returns cmdBulkOut's 0 or negative code. offset advances by the accepted count,
     * which can be below tmplen when rx_left is small.
     */
    public int write(byte[] buffer, int length) {
        boolean tlen=false;
        byte tbuf[] = new byte[512];

        int j;
        // 508 is the 512-byte frame minus the 4-byte header.
        final int maxchunk = 508;
        int tmplen;
        int ret;

        int offset;

        for (offset = 0 ; offset < length ; offset += ret) {
            if (length - offset > maxchunk) {
                tmplen = maxchunk;
                } else {
                tmplen = length - offset;
                }

            for(j=0;j<tmplen;j++) {
                tbuf[j] = buffer[j + offset];
                }

            ret = cmdBulkOut(tbuf,tmplen);
            // A return of 0 means rx_left stayed zero even after a status refresh, so the loop
            // stops instead of repeating.
            if (ret <= 0) {
                log("cmdBulkOut ret:" + ret + "\n");
                if (offset != 0) {
                    return offset;
                    }
                return ret;
                }
            }

        return offset;
        }

    /**
     * Asks for up to 508 bytes at a time and stops at the first short chunk. For length 1024 it
     * asks for 508, 508 and then 8; if the first reply holds 100 bytes, it returns 100.
     */
    private int internalRead(byte[] buffer, int length) {
        int j;
        byte tbuf[] = new byte[512];
        final int maxchunk = 508;
        int tmplen;
        int offset;
        int ret;


        offset = 0;
        while(true) {
            if (offset >= length) {
                break;
                }

            if (length - offset > maxchunk) {
                tmplen = maxchunk;
                } else {
                tmplen = length - offset;
                }

            ret = cmdBulkIn(tbuf,tmplen);
            if (ret<=0) {
                // An error after some data returns the data count and drops the error code.
                if (offset == 0) {
                    return ret;
                    }
                return offset;
                }

            for(j=0;j<ret;j++) {
                buffer[offset+j] = tbuf[j];
                }

            offset += ret;

            //deficiency
            if (ret != tmplen) {
                break;
                }
            }

        return offset;
        }

    /**
     * Returns the first interface that is vendor-specific with subclass and protocol 0, or null.
     */
    private UsbInterface findInterface(UsbDevice device) {
        int count = device.getInterfaceCount();

        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);

            if ( (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) &&
                    (intf.getInterfaceSubclass() == 0) &&
                    (intf.getInterfaceProtocol() == 0) ) {
                return intf;
                }
            }

        return null;
        }

    /**
     * Always tears down the current connection first, so passing nulls only closes it and returns
     * false. On success the driver holds the connection until the next call.
     */
    private boolean setInterface(UsbDevice device, UsbInterface intf) {
        if (mDeviceConnection != null) {
            if (mInterface != null) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
                log("release intf\n");
                }
            mDeviceConnection.close();
            mDeviceConnection = null;
            log("DeviceCon close\n");
            }

        if ((device == null) || (intf == null)) {
            return false;
            }

        UsbDeviceConnection connection = mManager.openDevice(device);

        if (connection != null) {
            log("open succeeded\n");
            if (connection.claimInterface(intf, false)) {
                log("claim interface succeeded\n");

                mDeviceConnection = connection;
                mInterface = intf;
                return true;
                }
            else {
                log("claim interface failed\n");
                // A failed claim leaves no open connection behind.
                connection.close();
                }
            }
        else {
            log("open failed\n");
            }

        return false;
        }

    /**
     * Payload length comes from bytes 2-3 plus 4 header bytes. The checksum XORs bytes 2 to the
     * end with the low nibbles of bytes 0 and 1, then stores its high nibble in byte 0 and its low
     * nibble in byte 1's upper half. For a status request (seq 1, type 2, length 0) the XOR is 3,
     * so byte 1 becomes 0x32.
     */
    private void setChecksum(byte[] buffer) {
        int length = 0;
        byte checksum = 0;

        // The masks remove sign extension from the byte-to-int conversion.
        length = length | (((buffer[3]<<8)) & 0xff00);
        length = length | ((buffer[2]) & 0x00ff);
        length += 4;

        checksum = 0;
        for(int i=2;i<length;i++) {
            checksum^=buffer[i];
            }

        checksum = (byte)(checksum ^ (buffer[0]&0x0f) );
        checksum = (byte)(checksum ^ (buffer[1]&0x0f) );

        buffer[0] = (byte)((buffer[0]&0x0f)|(checksum&0xf0));
        // Byte 1 is ORed rather than masked, so its upper nibble must be clear beforehand.
        buffer[1] = (byte)(buffer[1]|((checksum<<4)&0xf0));
        }

    /**
     * Rebuilds the received checksum from the two upper nibbles and compares it with a fresh XOR.
     * On success it clears those nibbles, so byte 0 holds the sequence and byte 1 the type for the
     * callers' comparisons.
     */
    private int verifyChecksum(byte[] buffer) {
        int length = 0;
        byte checksum = 0;
        byte checksumIn = 0;

        length = length | (((buffer[3]<<8)) & 0xff00);
        length = length | ((buffer[2]) & 0x00ff);
        length += 4;

        // The declared length is checked against the array size, not against the bytes received.
        if (length > buffer.length) {
            return -1;
            }

        checksum = 0;

        for(int i=2;i<length;i++) {
            checksum^=buffer[i];
            }

        checksum = (byte)(checksum ^ (buffer[0]&0x0f));
        checksum = (byte)(checksum ^ (buffer[1]&0x0f));

        checksumIn = (byte)((buffer[1]>>4)&0x0f);
        checksumIn |= buffer[0]&0xf0;

        if(checksum != checksumIn) {
            return -1;
            }

        buffer[0] = (byte)(buffer[0]&0x0f);
        buffer[1] = (byte)(buffer[1]&0x0f);

        return 0;
        }

    /**
     * Sends an empty type-2 frame and expects an exact 20-byte reply, trying up to 3 times with
     * one seq. Returns 0 and sets rx_left, or the code of the first failure: -1 send, -2 receive,
     * -3 checksum, -4 sequence, -5 type.
     */
    private int cmdStatus() {
        // Request and reply share this array, so each attempt rewrites the header.
        byte[] status = new byte[65];
        byte err = 0;

        seq++;
        seq = (byte) (seq & 0x0f);

        for (int k = 0; k < 3; k++) {
            status[0] = seq;
            status[1] = 2;
            status[2] = 0;
            status[3] = 0;

            setChecksum(status);

            ret = mDeviceConnection.bulkTransfer(mEndpointOut, status, 4, 300);
            if (ret != 4) {
                log("get status0 err:"+ret+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -1;
                    }
                cmdClear();
                continue;
                }

            ret = mDeviceConnection.bulkTransfer(mEndpointIn, status, 20, 300);
            if (ret != 20) {
                log("get status1 err:"+ret+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -2;
                    }
                cmdClear();
                continue;
                }
            ret = verifyChecksum(status);
            if (ret != 0) {
                log("status verfiy err seq:"+seq+"\n");
                if (err == 0) {
                    err = -3;
                    }
                continue;
                }

            if (status[0] != seq) {
                log("status seq err:"+seq+" "+status[0]+"\n");
                if (err == 0) {
                    err = -4;
                    }
                continue;
                }

            if (status[1] != 2) {
                log("status id err:"+status[1]+"\n");
                if (err == 0) {
                    err = -5;
                    }
                continue;
                }

            // For example, bytes 16-19 of 0x00, 0x02, 0x00, 0x00 give rx_left = 512.
            rx_left = 0;
            rx_left = rx_left | (status[16] & 0x000000ff);
            rx_left = rx_left | ((status[17] << 8) & 0x0000ff00);
            rx_left = rx_left | ((status[18] << 16) & 0x00ff0000);
            rx_left = rx_left | ((status[19] << 24) & 0xff000000);
            return 0;
            }

        return err;
        }

    /**
     * Sends a type-1 request whose 2-byte payload holds the wanted length. A type-2 reply updates
     * rx_left and returns 0; a type-1 reply copies its payload to buffer[0..len) and returns len.
     * Otherwise it retries up to 3 times and returns the first error code.
     */
    private int cmdBulkIn(byte[] buffer, int length) {
        int tmplen;
        byte[] pkg = new byte[512];
        byte err = 0;
        int len = 0;

        if(length>508) {
            tmplen = 508;
            } else {
            tmplen = length;
            }

        seq++;
        seq = (byte) (seq & 0x0f);

        for (int k = 0; k < 3; k++) {
            pkg[0] = seq;
            pkg[1] = 1;
            pkg[2] = 2;
            pkg[3] = 0;
            // The requested length goes little-endian into payload bytes 4-5.
            pkg[4] = (byte) (tmplen & 0xff);
            pkg[5] = (byte) ((tmplen >> 8) & 0xff);

            setChecksum(pkg);

            ret = mDeviceConnection.bulkTransfer(mEndpointOut, pkg, 6, 300);
            if (ret != 6) {
                log("cmdBulkIn0 err:"+ret+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -1;
                    }
                cmdClear();
                continue;
                }

            // 512 bytes hold the 4-byte header plus the 508-byte maximum payload.
            // Fewer than the 4 header bytes leave the request frame in pkg, which would verify.
            ret = mDeviceConnection.bulkTransfer(mEndpointIn, pkg, tmplen +4, 300);
            if (ret < 4) {
                log("cmdBulkIn1 err:"+ret+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -2;
                    }
                cmdClear();
                continue;
                }

            ret = verifyChecksum(pkg);
            if (ret < 0) {
                log("cmdBulkIn verify err! seq:"+seq+"\n");
                if (err == 0) {
                    err = -3;
                    }
                continue;
                }

            if (pkg[0] != seq) {
                log("cmdBulkIn id err:"+pkg[0]+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -4;
                    }
                cmdClear();
                continue;
                }

            if (pkg[1] == 2) {
                rx_left = 0;
                rx_left = rx_left | (pkg[16] & 0x000000ff);
                rx_left = rx_left | ((pkg[17] << 8) & 0x0000ff00);
                rx_left = rx_left | ((pkg[18] << 16) & 0x00ff0000);
                rx_left = rx_left | ((pkg[19] << 24) & 0xff000000);
                return 0;
                }
            else if (pkg[1] == 1) {
                len = 0;
                len = len | (pkg[2] & 0xff);
                len = len | ((pkg[3] << 8) & 0xff00);

                // Rejects a payload longer than requested, which would overrun the caller's chunk.
                if (len > tmplen) {
                    log("cmdBulkIn len err:"+len+" seq:"+seq+"\n");
                    if (err == 0) {
                        err = -3;
                        }
                    cmdClear();
                    continue;
                    }

                for (int i = 0; i < len; i++) {
                    buffer[i] = pkg[4 + i];
                    }
                return len;
                }
            else {
                log("cmdBulkIn seq err:"+pkg[1]+"\n");
                if (err == 0) {
                    err = -5;
                    }
                cmdClear();
                continue;
                }
            }

        return err;
        }

    /**
     * Clamps the chunk to 508 bytes, then to rx_left after a status refresh, returning 0 when
     * there is no room. For 600 bytes with rx_left 300, it sends 300 and write continues from
     * offset 300. Success needs a type-2 reply with a matching seq.
     */
    private int cmdBulkOut(byte[] buffer, int length) {
        int tmplen;
        byte[] pkg = new byte[512];
        byte err = 0;

        if(length>508) {
            tmplen = 508;
            } else {
            tmplen = length;
            }

        if (tmplen > rx_left) {
            // cmdStatus uses its own seq value before the data frame takes the next one.
            ret = cmdStatus();
            if (ret != 0) {
                return ret;
                }

            if (tmplen > rx_left) {
                tmplen = rx_left;
                }
            }

        if (tmplen == 0) {
            return 0;
            }

        seq++;
        seq = (byte) (seq & 0x0f);

        for (int k = 0; k < 3; k++) {
            pkg[0] = seq;
            pkg[1] = 0;
            pkg[2] = (byte) (tmplen & 0xff);
            pkg[3] = (byte) ((tmplen >> 8) & 0xff);

            // The payload is rebuilt on each attempt because the reply read at the next transfer
            // overwrites pkg.
            for (int i = 0; i < tmplen; i++) {
                pkg[i + 4] = buffer[i];
                }

            setChecksum(pkg);

            ret = mDeviceConnection.bulkTransfer(mEndpointOut, pkg, tmplen+4, 300);
            if (ret != (tmplen +4)) {
                log("cmdBulkOut0 err:"+ret+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -1;
                    }
                cmdClear();
                continue;
                }

            ret = mDeviceConnection.bulkTransfer(mEndpointIn, pkg, 20, 300);
            if (ret < 0) {
                log("cmdBulkOut1 err:"+ret+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -2;
                    }
                cmdClear();
                continue;
                }

            ret = verifyChecksum(pkg);
            if (ret < 0) {
                log("cmdBulkOut verify err! seq:"+seq+"\n");
                if (err == 0) {
                    err = -3;
                    }
                continue;
                }

            if (pkg[1] != 2) {
                log("cmdBulkOut id err:"+pkg[1]+" seq:"+seq+"\n");
                if (err == 0) {
                    err = -4;
                    }
                continue;
                }

            // The new rx_left from this reply limits the next chunk without another status
            // exchange.
            if (pkg[0] == seq) {
                rx_left = 0;
                rx_left = rx_left | (pkg[16] & 0x000000ff);
                rx_left = rx_left | ((pkg[17] << 8) & 0x0000ff00);
                rx_left = rx_left | ((pkg[18] << 16) & 0x00ff0000);
                rx_left = rx_left | ((pkg[19] << 24) & 0xff000000);
                return tmplen;
                }

            log("cmdBulkOut id err:"+pkg[1]+"\n");
            if (err == 0) {
                err = -5;
                }
            cmdClear();
            }

        return -1;
        }

    private int cmdClear() {
        return 0;
        }

    public void setDebug(boolean value) {
        mdebug = value;
    }
    /**
     * Writes only when setDebug(true) was called, and logs at error level.
     */
    private void log(String s) {
        if (mdebug) {
            logger.e(s);
        }
    }
    }
