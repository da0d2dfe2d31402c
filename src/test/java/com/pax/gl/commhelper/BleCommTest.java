/*
 * Tests the BLE client and BLE server made by PaxGLComm, with the test itself acting as the remote
 * peer. The two shadows registered through @Config wrap BluetoothGatt and BluetoothGattServer:
 * they pass calls on to Robolectric's own shadows and record, in static lists, what the code under
 * test writes or notifies. Those lists are shared by both tests, and each test reads only the
 * lists it fills. The client test drives a connection through the peer device's shadow; the server
 * test drives peers through the server shadow's notify methods and callback.
 */
package com.pax.gl.commhelper;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pax.gl.commhelper.impl.PaxGLComm;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Jobs 16 and 18 (BLE) through PaxGLComm under Robolectric's GATT shadows: the BLE client (MTU
 * chunks out, notifications in) and the BLE server (with its connection limit). The test plays
 * the peer; two test shadows record what goes to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleCommTest.PeerGatt.class, BleCommTest.PeerGattServer.class})
public class BleCommTest {
    // This is the first peer's address. The server test gives its second peer another address so
    // that the limit of 1 is reached.
    private static final String MAC = "00:11:22:33:44:55";
    private final Context app = RuntimeEnvironment.getApplication();
    private final PaxGLComm comm = PaxGLComm.getInstance(app);
    private BluetoothAdapter adapter;

    /** Keeps the chunks a client writes to the peer, and which descriptors it writes. */
    @Implements(BluetoothGatt.class)
    public static class PeerGatt extends ShadowBluetoothGatt {
        static final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        static final List<UUID> descriptors = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // The value is cloned so that a later setValue on the same characteristic cannot alter
            // a chunk already recorded. super keeps Robolectric's own write handling.
            written.add(characteristic.getValue().clone());
            return super.writeCharacteristic(characteristic);
        }

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            descriptors.add(descriptor.getUuid());
            return super.writeDescriptor(descriptor);
        }
    }

    /** Completes added services as the stack does and keeps what a server notifies to its peers. */
    @Implements(BluetoothGattServer.class)
    public static class PeerGattServer extends ShadowBluetoothGattServer {
        /**
         * opened is volatile because it is set on the thread that started the server and read on
         * the test thread.
         */
        static volatile BluetoothGattServer opened;
        static final List<String> notified = Collections.synchronizedList(new ArrayList<>());
        @RealObject
        private BluetoothGattServer real;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            // The real server is stored for the test, and the server under test gets its
            // service-added callback at once with GATT_SUCCESS.
            super.addService(service);
            opened = real;
            getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            return true;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm) {
            // The value is recorded as text, so the test can compare chunks as strings.
            notified.add(new String(characteristic.getValue()));
            return true;
        }
    }

    @Before
    public void enable() {
        // Each test starts with the default adapter enabled.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The device is reported as bonded and LE-only, so no bonding step is involved.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    /**
     * Job 16: the client connects to a peer with a notify and a write characteristic, turns the
     * notifications on (only the configuration descriptor is written: one GATT write at a time),
     * sends 1100 bytes in chunks of the negotiated MTU (512, less 3), receives two notifications,
     * disconnects.
     */
    @Test
    public void bleClientSendsInMtuChunksAndReceivesNotifications() throws Exception {
        BluetoothDevice peer = device(MAC);
        // The characteristic UUIDs are random, so the test expects the client to pick them by
        // their notify and write properties. Only the second descriptor added is the configuration
        // descriptor.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        UUID config = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(config, PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, PERMISSION_WRITE));
        // The interceptor runs when the client opens GATT. It gives the peer its service and
        // reports the device connected in BluetoothManager.
        shadowOf(peer).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT,
                    BluetoothProfile.STATE_CONNECTED, peer);
        });
        Events events = new Events();
        ICommBt ble = comm.createBle(MAC, events);
        // connect blocks until the link is up, so it runs on its own thread while this thread
        // plays the peer.
        FutureTask<Void> connecting = new FutureTask<>(() -> { ble.connect(); return null; });
        new Thread(connecting).start();
        while (!connecting.isDone()) { // the peer reports the link up until the client takes it
            if (!shadowOf(peer).getBluetoothGatts().isEmpty())
                shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            Thread.sleep(20);
        }
        // get rethrows any exception connect ended with.
        connecting.get();
        assertEquals(List.of("connected"), events.await(1));
        assertEquals(List.of(config), PeerGatt.descriptors);

        byte[] data = new byte[1100];
        // The fixed seed makes the 1100 bytes the same on every run.
        new Random(1).nextBytes(data);
        ble.send(data);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        List<Integer> sizes = new ArrayList<>();
        for (byte[] chunk : PeerGatt.written) {
            sizes.add(chunk.length);
            joined.write(chunk);
        }
        // An MTU of 512 less 3 gives 509 bytes per chunk, so 1100 bytes split as 509 + 509 + 82.
        assertEquals(List.of(509, 509, 82), sizes);
        // Joined in recording order, the chunks must equal the data, so nothing was lost or
        // reordered.
        assertArrayEquals(data, joined.toByteArray());

        // The first GATT registered for the peer is the client's own.
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        for (String part : new String[]{"po", "ng"}) {
            notify.setValue(part.getBytes());
            // Each part goes through the client's callback as a separate notification. recv(4)
            // must join them into "pong".
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
        assertEquals("pong", new String(ble.recv(4)));
        ble.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, ble.getConnectStatus());
        // After disconnect, the status is DISCONNECTED and the client's GATT is closed.
        assertTrue(shadowOf(gatt).isClosed());
    }

    /**
     * Job 18 (BleServer, limit 1): started, a bonded peer connects, writes data and gets a reply
     * notified in chunks of its MTU (a long write's execute answered too), a second peer is
     * refused, the first leaves, stopped. A start refused on the main thread, or whose
     * advertising fails, leaves it ready to start.
     */
    @Test
    public void bleServerServesPeersUpToItsLimit() throws Exception {
        // BLE is reported as supported, so the failed starts below come only from the causes the
        // test sets up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Events events = new Events();
        IServer server = comm.createBleServer(1, events);
        server.start(); // refused on the main thread
        events.await(1);
        new Thread(server::start).start(); // the shadow's default name does not fit the 31 bytes advertised
        events.await(2);
        // A three-letter name fits the advertising data, so this start succeeds.
        adapter.setName("POS");
        new Thread(server::start).start();
        assertEquals(List.of("ERR_START", "ERR_START", "started"), events.await(3));
        // The recorded events are cleared so the next asserted list holds only what follows.
        events.list.clear();
        // This is the GATT server the successful start opened, as captured by
        // PeerGattServer.addService.
        BluetoothGattServer gattServer = PeerGattServer.opened;
        ShadowBluetoothGattServer stack = Shadow.extract(gattServer);
        BluetoothDevice peer = device(MAC);
        stack.notifyConnection(peer);
        events.await(1);
        // The link the server hands over for the connected peer is the test's end of the exchange.
        IComm link = events.peers.get(0);

        // The server's service and write characteristic are looked up by the fixed UUIDs the
        // server exposes.
        BluetoothGattCharacteristic write = gattServer.getService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"))
                .getCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"));
        // The arguments are request 1, not a prepared write, response needed, offset 0, and the
        // value "ping".
        stack.notifyOnCharacteristicWriteRequest(peer, 1, write, false, true, 0, "ping".getBytes());
        assertEquals("ping", new String(link.recv(4)));
        stack.clearResponses();
        // After the responses are cleared, an execute write must get exactly one response.
        stack.getGattServerCallback().onExecuteWrite(peer, 2, true);
        assertEquals(1, stack.getResponses().size());
        // An MTU of 8 leaves 5 bytes per notification, so the 9 bytes of "pong!pong" go as "pong!"
        // and "pong".
        stack.getGattServerCallback().onMtuChanged(peer, 8);
        link.send("pong!pong".getBytes());
        assertEquals(List.of("pong!", "pong"), PeerGattServer.notified);

        BluetoothDevice second = device("00:11:22:33:44:66");
        stack.notifyConnection(second);
        events.await(2);
        // The second peer is over the limit of 1, so its connection is cancelled.
        assertTrue(stack.isConnectionCancelled(second));
        stack.notifyDisconnection(peer);
        events.await(3);
        server.stop();
        // These are all the events since the clear, in order: the refusal comes before the first
        // peer leaves, and stop reports shutting down before stopped.
        assertEquals(List.of("connected", "ERROR_MAX_CONNECTION", "disconnected", "shutting down", "stopped"),
                events.await(5));
    }
}
