/*
 * Tests the classic Bluetooth client, scanner and servers made by PaxGLComm. The ListeningAdapter
 * shadow records each server socket the code listens on, and two static switches let a test refuse
 * listening or hand out an already closed socket; @Before resets them for every test. exchange
 * checks one round trip over any link against the peer end of its shadow socket. Server tests
 * follow the server's events through Events and connect peers through the recorded server socket.
 */
package com.pax.gl.commhelper;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/**
 * Jobs 15, 17 and 18 (classic Bluetooth) through PaxGLComm under Robolectric's Bluetooth shadows:
 * the client (bonded and bonding), the scanner, BtServer (with its connection limit) and
 * BtServerLegacy. The peer end of each link is the shadow socket's stream pair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothCommTest.ListeningAdapter.class)
public class BluetoothCommTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context app = RuntimeEnvironment.getApplication();
    private final PaxGLComm comm = PaxGLComm.getInstance(app);
    private BluetoothAdapter adapter;

    /**
     * Keeps the server socket a Bluetooth server listens on, for its peers to connect to; refuses
     * to listen while refused is set, and hands out a socket whose accept fails (Bluetooth gone
     * off) while off is set.
     */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * These fields are static because Robolectric creates the shadow, not the test. They are
         * volatile because the server and the test may use different threads.
         */
        static volatile BluetoothServerSocket listening;
        static volatile boolean refused, off;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // refused fails listening with the IOException the framework method declares.
            if (refused)
                throw new IOException("refused");
            listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
            // With off set, the socket is closed before it is returned, so the server's accept on
            // it fails, as it does when Bluetooth goes off.
            if (off)
                listening.close();
            return listening;
        }

        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            // The throw keeps the compiler satisfied, although refusal never returns.
            if (refused)
                throw ListeningAdapter.<RuntimeException>refusal();
            return super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }

        /** The IOException the framework's method declares and this shadow's does not. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> E refusal() throws E {
            // The cast to E is erased, so the checked IOException passes out of a method whose
            // type argument at the call site is RuntimeException.
            throw (E) new IOException("refused");
        }
    }

    @Before
    public void enable() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The static switches and the recorded socket would otherwise carry over from one test to
        // the next.
        ListeningAdapter.listening = null;
        ListeningAdapter.refused = ListeningAdapter.off = false;
    }

    private BluetoothDevice device(String mac, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** The link sends "ping" to its peer's socket and receives "pong" from it. */
    static void exchange(IComm link, BluetoothSocket peer) throws Exception {
        link.send("ping".getBytes());
        byte[] sent = new byte[4];
        // readFully waits until all 4 bytes have reached the peer's sink.
        new DataInputStream(shadowOf(peer).getOutputStreamSink()).readFully(sent);
        assertEquals("ping", new String(sent));
        PipedOutputStream feeder = shadowOf(peer).getInputStreamFeeder();
        feeder.write("pong".getBytes());
        feeder.flush(); // wakes the link's reader at once
        assertEquals("pong", new String(link.recv(4)));
    }

    /** The socket the shadow device hands to every RFCOMM client. */
    private BluetoothSocket clientSocket() throws IOException {
        // Every RFCOMM client gets the same socket, so the UUID passed here does not matter.
        return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Job 15: connect to a bonded device, bytes both ways, disconnect. */
    @Test
    public void clientExchangesWithABondedDevice() throws Exception {
        device(MAC, BOND_BONDED);
        ICommBt bt = comm.createBt(MAC);
        bt.connect();
        assertEquals(IComm.EConnectStatus.CONNECTED, bt.getConnectStatus());
        exchange(bt, clientSocket());
        bt.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, bt.getConnectStatus());
        // The same socket now reports itself unconnected, so disconnect closed it.
        assertFalse(clientSocket().isConnected());
    }

    /** An unbonded device is bonded first: a refused bond fails the connect (1), an accepted one connects. */
    @Test
    public void clientBondsFirst() throws Exception {
        BluetoothDevice device = device(MAC, BOND_NONE);
        ICommBt bt = comm.createBt(MAC);
        try {
            // The shadow refuses to create the bond, so connect must fail with error code 1.
            bt.connect();
            throw new AssertionError("connected unbonded");
        } catch (CommException e) {
            assertEquals(1, e.getErrCode());
        }
        // Once bonding is accepted, the same client connects on its second attempt.
        shadowOf(device).setCreatedBond(true);
        bt.connect();
        exchange(bt, clientSocket());
        bt.disconnect();
    }

    /** Job 17: named classic or dual devices are reported once each; stopped, the scan finishes. */
    @Test
    public void scannerReportsDevicesThenFinishes() throws Exception {
        Events events = new Events();
        IBtScanner scanner = comm.getBtScanner();
        scanner.start(events, 10);
        // The same device found twice must be reported once. The LE-only device and the unnamed
        // one must not be reported; the dual-mode device must be.
        found("00:00:00:00:00:01", "Terminal", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:00:00:00:00:01", "Terminal", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:00:00:00:00:02", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        found("00:00:00:00:00:03", null, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:00:00:00:00:04", "Printer", BluetoothDevice.DEVICE_TYPE_DUAL);
        // The two reports are awaited before stop, so "finished" comes last.
        events.await(2);
        scanner.stop();
        assertEquals(Arrays.asList("Terminal 00:00:00:00:00:01", "Printer 00:00:00:00:00:04", "finished"),
                events.await(3));
    }

    private void found(String mac, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        // This broadcasts ACTION_FOUND with the device as its extra, as the system does during
        // discovery.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Job 18 (BtServer, limit 1): started, a peer connects and exchanges data, a second peer is
     * refused while the first is connected, stop closes the peer's link. BtServer is one per
     * process, so its failures are here too: it starts after a stop before any start, after a
     * start that could not listen and after accept failed (Bluetooth off).
     */
    @Test
    public void btServerServesPeersUpToItsLimit() throws Exception {
        Events events = new Events();
        IServer server = comm.createBtServer(1, events);
        // A stop before any start still reports "stopped".
        server.stop();
        events.await(1);
        ListeningAdapter.refused = true;
        server.start();
        events.await(2);
        ListeningAdapter.refused = false;
        server.start();
        assertEquals(List.of("stopped", "ERROR_LISTENING", "started"), events.await(3));
        events.list.clear();
        ShadowBluetoothServerSocket listening = shadowOf(ListeningAdapter.listening);
        // deviceConnected simulates a peer connecting to the recorded socket and returns the
        // peer's end.
        BluetoothSocket peer = listening.deviceConnected(device(MAC, BOND_BONDED));
        events.await(1);
        exchange(events.peers.get(0), peer);
        BluetoothSocket second = listening.deviceConnected(device("00:11:22:33:44:66", BOND_BONDED));
        events.await(2);
        server.stop();
        assertEquals(List.of("connected", "ERROR_MAX_CONNECTION", "shutting down", "stopped"),
                events.await(4));
        // The peer over the limit is refused, and its socket is closed.
        assertFalse(second.isConnected());
        assertFalse(peer.isConnected());

        events.list.clear();
        ListeningAdapter.off = true;
        // Listening succeeds but accept fails on the closed socket, so the events are "started"
        // then "ERROR_LISTENING".
        server.start();
        events.await(2);
        ListeningAdapter.off = false;
        // The next start listens normally again.
        server.start();
        events.await(3);
        server.stop();
        assertEquals(List.of("started", "ERROR_LISTENING", "started", "shutting down", "stopped"), events.await(5));
    }

    /** Job 18 (BtServerLegacy): started, a peer connects and exchanges data, stopped. */
    @Test
    public void btServerLegacyServesAPeer() throws Exception {
        Events events = new Events();
        IBtServer server = comm.createBtServerLegacy(1, events);
        server.start();
        events.await(1);
        // The peer connects once "started" has been seen, so the socket exists by then.
        BluetoothSocket peer = shadowOf(ListeningAdapter.listening).deviceConnected(device(MAC, BOND_BONDED));
        events.await(2);
        exchange(events.peers.get(0), peer);
        server.shutdown();
        assertEquals(List.of("started", "connected", "shutting down", "stopped"), events.await(4));
    }

    /**
     * BtServerLegacy starts again after a shutdown before it listened, a start that could not
     * listen and accept failing (Bluetooth off).
     */
    @Test
    public void btServerLegacyStartsAgainAfterFailures() throws Exception {
        Events events = new Events();
        IBtServer server = comm.createBtServerLegacy(1, events);
        // A shutdown before any start still reports "stopped".
        server.shutdown();
        events.await(1);
        ListeningAdapter.refused = true;
        server.start();
        events.await(2);
        ListeningAdapter.refused = false;
        ListeningAdapter.off = true;
        // Listening works but accept fails, which gives two events, "started" and
        // "ERROR_LISTENING", so the await count jumps from 2 to 4.
        server.start();
        events.await(4);
        ListeningAdapter.off = false;
        server.start();
        events.await(5);
        server.shutdown();
        assertEquals(List.of("stopped", "ERROR_LISTENING", "started", "ERROR_LISTENING", "started", "shutting down",
                "stopped"), events.await(7));
    }
}
