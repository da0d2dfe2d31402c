/*
 * Emulates USB terminals for Robolectric tests. The constructor builds a UsbDevice with one
 * interface and two endpoints and connects a socket to the peer; attach() registers the terminal
 * in the static ATTACHED map under its device name and adds it to ShadowUsbManager. On each
 * transfer the Bridge shadow finds the terminal by the connection's device name and calls out() or
 * in(); for a PAX device out() decodes the command, talks to the peer and stores one reply frame,
 * which the next in() hands out once. out(), in() and Bridge's control-transfer reset all lock the
 * terminal, so these steps do not interleave across threads.
 */
package ru.galtatra.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * A USB terminal for tests under Robolectric: a UsbDevice attached through ShadowUsbManager whose
 * bulk transfers reach a TCP peer (a TerminalStandIn or a test's socket). Robolectric's stock
 * ShadowUsbDeviceConnection serves no IN transfers, so Bridge (a test shadow:
 * {@code @Config(shadows = UsbTerminal.Bridge.class)}) hands OUT transfers to the attached device
 * and serves IN transfers from it; a detached device's transfers fail (-1).
 * <p>
 * A raw device passes the bytes as they are. A PAX device (vendor id PAX_VID) speaks the framing of
 * UsbCommHost: a frame is 4 header bytes (seq | checksum high nibble, type | checksum low nibble
 * &lt;&lt; 4, payload length LE) and the payload; the checksum is the XOR of the length and
 * payload bytes and both low nibbles. Type 0 carries data out and is answered by a status frame;
 * type 1 asks for up to N bytes (payload: N LE) and is answered by a type 1 frame with the data, or
 * a status frame when there is none; type 2 asks for the status: 20 bytes, send buffer size at 12,
 * receive buffer size at 16. A command repeated with the same seq and type is a retry: its data is
 * not passed on again and its reply is sent again. The control transfer of connect restarts the
 * framing. Words put in faults spoil the next replies, one each: crc (bad checksum), seq (another
 * seq), drop (no reply).
 */
public class UsbTerminal {
    public static final int VERIFONE_VID = 0x11CA, VERIFONE_PID = 535, PAX_VID = 0x1234, PAX_PID = 0x0101;
    /**
     * These equal UsbConstants' CDC data and vendor-specific interface classes and its bulk and
     * interrupt transfer types.
     */
    public static final int CDC_DATA = 10, VENDOR = 0xff, BULK = 2, INTERRUPT = 3;
    /**
     * Static so the Bridge shadow, which holds only the real connection, can reach the terminal by
     * device name; concurrent because tests attach and detach on their own thread while transfers
     * may run on the server's threads.
     */
    private static final Map<String, UsbTerminal> ATTACHED = new ConcurrentHashMap<>();
    /**
     * Numbers the device names, so each device gets its own key in ATTACHED.
     */
    private static int count;

    public final UsbDevice device;
    /**
     * out() takes one word per OUT transfer, retries included; a word other than crc, seq or drop
     * still uses up an entry but leaves the reply intact.
     */
    public final Queue<String> faults = new ConcurrentLinkedQueue<>();
    private final boolean pax;
    private final Socket socket;
    private final InputStream in;
    /**
     * The frame the next IN transfer returns; null means none, and in() then gives -1.
     */
    private byte[] reply;
    /**
     * Kept so that a retried command gets the same payload without reading the peer again.
     */
    private byte[] lastPayload;
    /**
     * -1 lies outside the 4-bit seq range 0 to 15, so the first command, and the first after a
     * control transfer, is never taken for a retry.
     */
    private int lastSeq = -1, lastType, replyType;

    /**
     * A device with one interface of that class holding an OUT and an IN endpoint of that type,
     * linked to the TCP peer on port.
     */
    public UsbTerminal(int vendorId, int productId, int interfaceClass, int endpointType, int port) throws IOException {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        // Endpoint address 0x01 is OUT and 0x81 is IN (bit 7 gives the direction Bridge tests);
        // 512 is the maximum packet size.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, endpointType, 512, 0),
                new UsbEndpoint(0x81, endpointType, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vendorId, productId, 0, 0, 0, "maker", "terminal",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        pax = vendorId == PAX_VID;
        // Connects at once, so the peer must already be listening; TCP_NODELAY sends the small
        // frames right away instead of holding them back.
        socket = new Socket("127.0.0.1", port);
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Plugs the device into a USB host (the system feature is set too).
     */
    public UsbTerminal attach(boolean permission) {
        // So that code checking for USB host support finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Registered before the manager lists the device, so Bridge can serve the device as soon
        // as it can be found.
        ATTACHED.put(device.getDeviceName(), this);
        // With permission false the manager reports no permission for this device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    /**
     * Unplugs the device: its transfers fail, it leaves the device list, and
     * ACTION_USB_DEVICE_DETACHED reaches the receivers.
     */
    public void detach() throws IOException {
        // Removed first, so transfers made from here on fail with -1 even before the receivers
        // run.
        ATTACHED.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the main looper, where Robolectric delivers the broadcast, so the receivers have
        // run by the time detach returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the socket also ends the link on the peer's side.
        socket.close();
    }

    private int read(byte[] buffer, int offset, int length, int timeout) throws IOException {
        // A socket timeout of 0 would wait forever, so a timeout of 0 becomes 1 ms; a timeout
        // returns -1 like a USB transfer that timed out, and so does a peer that has closed.
        socket.setSoTimeout(Math.max(timeout, 1));
        try {
            return in.read(buffer, offset, length);
        } catch (SocketTimeoutException e) {
            return -1;
        }
    }

    private synchronized int out(byte[] buffer, int offset, int length) throws IOException {
        // A raw device passes every OUT byte straight to the peer and reports the whole length as
        // sent.
        if (!pax) {
            socket.getOutputStream().write(buffer, offset, length);
            return length;
        }
        // Only the low nibbles of the first two header bytes hold seq and type; their high nibbles
        // carry the checksum.
        int seq = buffer[offset] & 15, type = buffer[offset + 1] & 15;
        // A command with the seq and type of the last one is a retry: it skips forwarding data and
        // reading the peer, and only rebuilds the reply from lastPayload.
        if (seq != lastSeq || type != lastType) {
            int size = (buffer[offset + 2] & 255) | (buffer[offset + 3] & 255) << 8;
            // For type 1 the payload's first two bytes give N little-endian, so 0x05 0x00 asks for
            // 5 bytes; other types read nothing.
            byte[] data = new byte[type == 1 ? (buffer[offset + 4] & 255) | (buffer[offset + 5] & 255) << 8 : 0];
            if (type == 0)
                socket.getOutputStream().write(buffer, offset + 4, size);
            // Waits 20 ms for peer data: any bytes make a type 1 reply that carries them;
            // otherwise, and always for types 0 and 2, the reply is a type 2 status frame.
            int got = data.length > 0 ? read(data, 0, data.length, 20) : -1;
            replyType = got > 0 ? 1 : 2;
            lastPayload = got > 0 ? Arrays.copyOf(data, got) : status();
            lastSeq = seq;
            lastType = type;
        }
        String fault = faults.poll();
        // A seq fault answers with the next seq masked to 4 bits, so seq 15 gets 0 (it is (seq +
        // 1) & 15, as + binds tighter than &).
        reply = "drop".equals(fault) ? null : frame("seq".equals(fault) ? seq + 1 & 15 : seq, replyType, lastPayload);
        // Flips the lowest bit of the checksum's low nibble, which sits in the high nibble of byte
        // 1.
        if ("crc".equals(fault))
            reply[1] ^= 0x10;
        // The OUT transfer always reports every byte as sent, even when its reply is dropped.
        return length;
    }

    private byte[] status() throws IOException {
        byte[] status = new byte[16];
        // The peer's bytes still waiting to be read go at payload offsets 8 to 11 (frame offset
        // 12), and a fixed 4096 at 12 to 15 (frame offset 16), both little-endian; bytes 0 to 7
        // stay zero.
        int send = in.available(), receive = 4096;
        for (int i = 0; i < 4; i++) {
            status[8 + i] = (byte) (send >> 8 * i);
            status[12 + i] = (byte) (receive >> 8 * i);
        }
        return status;
    }

    private static byte[] frame(int seq, int type, byte[] payload) {
        // The header starts with zero seq and type bytes and the little-endian length, padded to
        // the frame's full length.
        byte[] frame = Arrays.copyOf(new byte[]{0, 0, (byte) payload.length, (byte) (payload.length >> 8)}, payload.length + 4);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        // Example: seq 3, type 2 and an empty payload give checksum 3 ^ 2 ^ 0 ^ 0 = 1, so byte 0
        // is 0x03 and byte 1 is 0x12. Only the low 8 bits are used, so the sign bits a negative
        // byte brings in never reach the frame.
        int checksum = seq ^ type;
        for (int i = 2; i < frame.length; i++)
            checksum ^= frame[i];
        frame[0] = (byte) (seq | checksum & 0xf0);
        frame[1] = (byte) (type | checksum << 4 & 0xf0);
        return frame;
    }

    private synchronized int in(byte[] buffer, int offset, int length, int timeout) throws IOException {
        // A raw device reads the peer directly, with the caller's timeout.
        if (!pax)
            return read(buffer, offset, length, timeout);
        // No pending reply (none made, dropped or already taken) looks like a transfer that timed
        // out.
        if (reply == null)
            return -1;
        // A buffer shorter than the reply gets its start and the rest is lost, since each reply is
        // handed out once.
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, n);
        reply = null;
        return n;
    }

    /**
     * UsbDeviceConnection with bulk transfers to and from the attached UsbTerminal.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Bridge extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;

        private UsbTerminal terminal() {
            // mDevice is the device the connection was opened for, read by reflection; its name is
            // the key in ATTACHED.
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return ATTACHED.get(device.getDeviceName());
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbTerminal terminal = terminal();
            try {
                // A detached or never attached device fails every bulk transfer with -1, and so
                // does an I/O error such as a closed socket.
                if (terminal == null)
                    return -1;
                // The endpoint's direction decides: OUT goes to out(), IN to in().
                return endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? terminal.out(buffer, offset, length)
                        : terminal.in(buffer, offset, length, timeout);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Override
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            UsbTerminal terminal = terminal();
            // Any control transfer restarts the framing: lastSeq goes back to -1 under the
            // terminal's lock, so the next command counts as new even with the last seq and type.
            // Nothing reaches the peer, and the whole length is reported as done.
            if (terminal != null)
                synchronized (terminal) {
                    terminal.lastSeq = -1;
                }
            return length;
        }
    }
}
