/*
 * Runs the PAX library's USB host over UsbTerminal's framing emulator: attach() plugs in a PAX
 * device whose TCP peer is accepted here, so bytes the host sends come out on peer and bytes
 * written to peer are what the host can receive. Each test must call setUsbDevice and connect
 * before sending or receiving. Words queued in pax.faults spoil the emulator's next replies, one
 * per OUT transfer, which is how framingErrorsAreRetried counts the host's tries: two spoilt
 * replies still succeed, three make the call fail.
 */
package ru.galtatra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 14: the library's USB host (PaxGLComm.createUsbHost) with a PAX terminal (UsbTerminal's
 * framing emulator) whose data goes to a socket of the test; then the framing errors and retries
 * it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTerminal.Bridge.class)
public class UsbHostTest {
    private ServerSocket server;
    private Socket peer;
    private UsbTerminal pax;
    private ICommUsbHost host;

    @Before
    public void attach() throws Exception {
        // Port 0 picks a free port; the server socket must exist before UsbTerminal connects in
        // its constructor.
        server = new ServerSocket(0);
        pax = new UsbTerminal(UsbTerminal.PAX_VID, UsbTerminal.PAX_PID, UsbTerminal.VENDOR, UsbTerminal.BULK, server.getLocalPort()).attach(true);
        // The constructor's connect has completed in the backlog, so accept returns the PAX
        // device's link.
        peer = server.accept();
        host = PaxGLComm.getInstance(RuntimeEnvironment.getApplication()).createUsbHost();
        // Bounds each recv to 2 seconds.
        host.setRecvTimeout(2000);
    }

    @After
    public void close() throws Exception {
        peer.close();
        server.close();
    }

    private byte[] peerReads(int n) throws Exception {
        byte[] data = new byte[n];
        InputStream is = peer.getInputStream();
        // One socket read may return fewer bytes than asked, so this loops until n bytes have
        // arrived.
        for (int off = 0; off < n; )
            off += is.read(data, off, n - off);
        return data;
    }

    @Test
    public void listConnectSendRecvDisconnectDetach() throws Exception {
        // A second, non-PAX device on the same server port; its connection is never accepted, and
        // it serves only the device list.
        new UsbTerminal(UsbTerminal.VERIFONE_VID, UsbTerminal.VERIFONE_PID, UsbTerminal.CDC_DATA, UsbTerminal.BULK, server.getLocalPort()).attach(true);
        List<ICommUsbHost.IUsbDeviceInfo> peers = host.getPeerDevice();
        assertEquals(2, peers.size());
        for (ICommUsbHost.IUsbDeviceInfo info : peers)
            assertEquals(info.getDevice().equals(pax.device), info.isPaxDevice());

        host.setUsbDevice(pax.device, null, 0);
        host.connect();
        assertEquals(IComm.EConnectStatus.CONNECTED, host.getConnectStatus());
        byte[] big = new byte[1200]; // three PAX frames
        // The values wrap every 256 bytes, so a frame that is lost, repeated or out of order
        // breaks the comparison.
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) i;
        host.send(big);
        assertArrayEquals(big, peerReads(big.length));
        peer.getOutputStream().write("reply".getBytes());
        // recv asks the emulator for bytes, which it reads from peer and returns in a type 1
        // frame.
        assertArrayEquals("reply".getBytes(), host.recv(5));

        host.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, host.getConnectStatus());
        // Reconnecting makes a control transfer again, which resets the emulator's last seq, so
        // the first new command is not taken for a retry.
        host.connect();
        host.send("again".getBytes());
        assertArrayEquals("again".getBytes(), peerReads(5));
        // The detach broadcast reaches the library's receiver, which the status check shows as
        // DISCONNECTED; a later send fails with error code 2.
        pax.detach();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, host.getConnectStatus());
        try {
            host.send("lost".getBytes());
            fail("sent to a detached device");
        } catch (CommException e) {
            assertEquals(2, e.getErrCode());
        }
    }

    @Test
    public void framingErrorsAreRetried() throws Exception {
        host.setUsbDevice(pax.device, null, 0);
        host.connect();
        // a bad checksum and a wrong seq: the same frame again, passed on once
        pax.faults.addAll(List.of("crc", "seq"));
        host.send("one".getBytes());
        peer.getOutputStream().write("two".getBytes());
        assertArrayEquals("one".getBytes(), peerReads(3));
        // a lost reply and a bad checksum of a data frame: the data comes again
        Thread.sleep(100);
        // The first reply to the read is dropped and the second spoilt; the retries replay the
        // stored payload without reading the socket again.
        pax.faults.addAll(List.of("drop", "crc"));
        assertArrayEquals("two".getBytes(), host.recv(3));
        // three spoilt replies: send fails, the next one goes through
        pax.faults.addAll(List.of("crc", "seq", "drop"));
        try {
            host.send("three".getBytes());
            fail("sent without an answer");
        } catch (CommException e) {
            assertEquals(2, e.getErrCode());
        }
        assertArrayEquals("three".getBytes(), peerReads(5));
        // The fault queue is empty again and a new seq is used, so this send goes through.
        host.send("four".getBytes());
        assertArrayEquals("four".getBytes(), peerReads(4));
        // the second of three frames spoilt three times: the whole send fails, not just its frame
        pax.faults.addAll(List.of("ok", "crc", "seq", "drop"));
        try {
            host.send(new byte[1200]);
            fail("sent in part");
        } catch (CommException e) {
            assertEquals(2, e.getErrCode());
        }
        // Every queued word was taken by an OUT transfer.
        assertFalse(pax.faults.iterator().hasNext());
        // Failed sends leave the connection open.
        assertTrue(host.getConnectStatus() == IComm.EConnectStatus.CONNECTED);
    }
}
