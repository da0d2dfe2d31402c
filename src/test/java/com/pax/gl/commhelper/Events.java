/*
 * Gathers the callbacks of every server, scanner and BLE client listener the tests use as short
 * words in one ordered list, and keeps each link a server hands over in peers. Listener methods
 * with different signatures map to the same word, so TCP, Bluetooth and BLE servers all yield
 * sequences such as started, connected, shutting down, stopped. Tests start a server, call await
 * with the count they expect, then compare the returned copy or take a link from peers.
 */
package com.pax.gl.commhelper;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: records what the library's listeners report, in order, and the links that servers
 * hand over; await runs the main looper (where most servers post their events) until they come.
 */
public class Events implements IServer.IBtServerListener, IServer.IBleServerListener,
        IServer.ITcpServerListener, IBtServer.IListener, IBtScanner.IBtScannerListener,
        ICommBt.IBleClientListener {
    /**
     * Synchronized because listener calls arrive on server threads while the test thread reads the
     * size and copies the list; entries keep the order of the calls.
     */
    public final List<String> list = Collections.synchronizedList(new ArrayList<>());
    public final List<IComm> peers = Collections.synchronizedList(new ArrayList<>());

    /**
     * The link is added before the "connected" word, so once await has seen that word, peers
     * already holds the link.
     */
    private void peer(IComm comm) {
        peers.add(comm);
        list.add("connected");
    }

    /** Runs the main looper until n events have come (at most 5 s) and returns them. */
    public List<String> await(int n) throws InterruptedException {
        // Idling the main looper delivers events posted to it, and the short sleep lets events
        // from other threads land; the loop ends after n events or 5 s, whichever comes first, and
        // never fails, so callers assert on the copy returned.
        for (long end = System.currentTimeMillis() + 5000; list.size() < n && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return new ArrayList<>(list);
    }

    @Override public void onStarted() { list.add("started"); }
    @Override public void onStarted(List<String> localAddrs, int port) { list.add("started"); }
    @Override public void onServerStarted() { list.add("started"); }
    @Override public void onPeerConnected(IComm comm, BluetoothSocket socket) { peer(comm); }
    @Override public void onPeerConnected(IComm comm, Socket socket) { peer(comm); }
    @Override public void onPeerConnected(IComm comm, BluetoothGattServer server, BluetoothDevice device) { peer(comm); }
    @Override public void onPeerConnected() { list.add("connected"); }
    @Override public void onPeerDisconnected(IComm comm, BluetoothGattServer server, BluetoothDevice device) { list.add("disconnected"); }
    @Override public void onPeerDisconnected() { list.add("disconnected"); }
    @Override public void onShuttingDown() { list.add("shutting down"); }
    @Override public void onServerShuttingDown() { list.add("shutting down"); }
    @Override public void onStopped() { list.add("stopped"); }
    @Override public void onServerStopped() { list.add("stopped"); }
    /**
     * Records the enum constant's name, for example ERROR_LISTENING.
     */
    @Override public void onError(IServer.EServerError error) { list.add(error.name()); }
    @Override public void onError(IBtServer.IListener.ServerError error) { list.add(error.name()); }
    /**
     * A found device is recorded as its name and identifier, separated by a space.
     */
    @Override public void onDiscovered(IBtScanner.IBtDevice device) { list.add(device.getName() + " " + device.getIdentifier()); }
    @Override public void onFinished() { list.add("finished"); }
}
