/*
 * Bluetooth Low Energy client that bonds with one peer, opens a GATT connection to it, picks one
 * writable and one notifying characteristic, and exposes them as a byte stream through send and
 * recv. connect bonds first when needed, waiting on this object's monitor until the bond receiver
 * wakes it or the wait times out, then internalConnect opens GATT, waits for service discovery,
 * negotiates the MTU and enables notifications. The blocking steps share the latch field: each
 * step creates a fresh latch before it waits, and the matching GATT callback counts it down.
 * Notifications from the peer are appended to a ring buffer that recv and recvNonBlocking read
 * from, while send splits data into MTU-sized writes and waits for each one before the next.
 * Connection changes reach the optional listener on the main thread.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lint's NewApi check is suppressed for the whole class; the MTU request and the LE-transport
 * connectGatt call are gated on SDK_INT at run time instead.
 */
@SuppressLint("NewApi")
class BluetoothLeClient extends BleComm {

    private final static String TAG = "BluetoothLeClass";
    // Client characteristic configuration: the descriptor that turns the peer's notifications on
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * MTU asked of the peer; the value actually used comes from onMtuChanged and may be smaller.
     */
    private final int maxMtu = 512;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Live GATT client; each connectGatt call replaces it, and disconnect closes it and sets it to
     * null.
     */
    private BluetoothGatt gatt;
    private BluetoothDevice device;

    /**
     * Chosen by findCharacteristics. enableNotifications fails when it is null, and send throws on
     * each chunk while it is null.
     */
    private BluetoothGattCharacteristic sendCharacteristic;
    /**
     * Notifying characteristic whose value changes are copied into recvBuffer; compared with
     * equals in onCharacteristicChanged.
     */
    private BluetoothGattCharacteristic recvCharacteristic;

    private ICommBt.IBleClientListener listener;

    private String bluetoothIdentifier;
    private Context context;
    private boolean autoConnect = false;

    /**
     * Payload bytes per write, not the raw ATT MTU. It is 20 by default, or the negotiated MTU
     * minus the 3-byte ATT header.
     */
    private int mtu = 20;
    /**
     * Filled from the GATT callback thread and read by the recv methods, so it decouples arrival
     * from reading.
     */
    private RingBuffer recvBuffer;
    /**
     * Volatile so that cancelRecv, reset and disconnect, called from other threads, stop a recv
     * loop that is polling on another thread.
     */
    private volatile boolean recvCancelled;
    /**
     * Shared by connect, MTU negotiation, descriptor write and send. Callbacks count it down only
     * when it is non-null, so setting it to null after a wait makes late callbacks have no effect.
     */
    private CountDownLatch latch;

    // write type, default is write without response
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    private int characteristicProperties; // only keeps info on send uuid characteristic

    /**
     * Main-looper handler for bond retry tasks and listener callbacks;
     * removeCallbacksAndMessages(null) cancels everything pending on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of createBond calls in the current bonding round. While it is above zero, connect
     * returns at once without connecting.
     */
    private AtomicInteger bondAttempts = new AtomicInteger(0);

    /**
     * Lets connect unregister bondReceiver only when startBonding has registered it.
     */
    private volatile boolean receiverRegistered;

    /**
     * Object whose monitor bondReceiver notifies; initialize sets it to this, which is the monitor
     * connect waits on.
     */
    private BluetoothLeClient primaryInstance;

    /**
     * Leaves bluetoothManager or bluetoothAdapter null when the service or the adapter is
     * unavailable. internalConnect, send and both receive methods check the adapter for null and
     * throw.
     */
    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            GLCommDebug.error(TAG, "Unable to initialize BluetoothManager.");
            return;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                GLCommDebug.error(TAG, "Unable to obtain a BluetoothAdapter.");
            }
        }
    }

    /**
     * Blocks up to 5 seconds for onMtuChanged and updates mtu only through that callback.
     */
    private void negotiateMtu() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        GLCommDebug.debug(TAG, "currentapiVersion=" + currentapiVersion);
        // Reset first, so a refused, failed or timed-out request leaves the 20-byte default
        // instead of a value from an earlier connection.
        mtu = 20;

        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            latch = new CountDownLatch(1);
            GLCommDebug.debug(TAG, "requestMtu....");
            boolean result = gatt.requestMtu(maxMtu);
            if (result) {
                GLCommDebug.debug(TAG, "requestMtu success");
                try {
                    // onMtuChanged counts down whatever its status, so a rejected request ends
                    // this wait early rather than after the full 5 seconds.
                    latch.await(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                latch = null;
            } else {
                GLCommDebug.warn(TAG, "requestMtu fail");
            }
        } else {
            mtu = 20;
        }

        GLCommDebug.debug(TAG, "final mMtu=" + mtu);
    }

    /**
     * Returns true only when both characteristics exist and the peer confirms the
     * client-configuration descriptor write within 1 second. It also records the send
     * characteristic's properties and applies the chosen write type.
     */
    private boolean enableNotifications() {
        boolean setPropertyResult = false;
        if (sendCharacteristic != null) {
            // Saved for getBleWriteTypeSupported; until this runs, that method reports 0.
            characteristicProperties = sendCharacteristic.getProperties();
            sendCharacteristic.setWriteType(writeType);
            SystemClock.sleep(200);
        } else {
            GLCommDebug.error(TAG, "send uuid not found");
            return false;
        }

        if (recvCharacteristic != null) {

            // Enables local delivery of notifications. The descriptor write below asks the peer to
            // send them; only one GATT write may be outstanding, so no other descriptor is written.
            gatt.setCharacteristicNotification(recvCharacteristic, true);

            latch = new CountDownLatch(1);
            // turn on notification
            List<BluetoothGattDescriptor> descriptors = recvCharacteristic.getDescriptors();
            // Only the client-configuration descriptor is written. If the characteristic has none,
            // nothing releases the latch and the await below returns false after 1 second.
            for (BluetoothGattDescriptor descriptor : descriptors) {
                if (!CLIENT_CONFIG.equals(descriptor.getUuid()))
                    continue;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        } else {
            GLCommDebug.error(TAG, "recv uuid not found");
            return false;
        }

        // The latch is created before the descriptor write is issued, and its successful
        // onDescriptorWrite releases it. Returns false when no confirmation arrives
        // within 1 second.
        try {
            setPropertyResult = latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        latch = null;

        return setPropertyResult;
    }

    /**
     * Registered only during bonding. It ends connect's wait early when a bond completes and
     * cancels the pending retry tasks.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                GLCommDebug.debug(TAG, "ACTION_BOND_STATE_CHANGED from " + prev + " to " + state);

                // Removing the handler's callbacks stops any BondRetryTask from calling createBond
                // again once bonding has succeeded.
                if (BluetoothDevice.BOND_BONDED == state) {
                    GLCommDebug.debug(TAG, "bonded");
                    mHandler.removeCallbacksAndMessages(null);
                    if (primaryInstance != null) {
                        synchronized (primaryInstance) {
                            // notifyAll has to be called while holding the same monitor that
                            // connect waits on; connect's wait releases that monitor, so the
                            // receiver can take it.
                            primaryInstance.notifyAll();
                        }
                    }
                } else if (BluetoothDevice.BOND_BONDING == state) {
                    GLCommDebug.debug(TAG, "bonding");
                } else if (BluetoothDevice.BOND_NONE == state) {
                    GLCommDebug.debug(TAG, "bond none");
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                GLCommDebug.debug(TAG, "ACTION_PAIRING_REQUEST(dialog has jumped)");
            }
        }
    };

    /**
     * Keeps the application context, which registerReceiver and connectGatt use later, and
     * allocates the receive ring buffer with a fixed capacity.
     */
    private void initialize(Context context, String bluetoothIdentifier, ICommBt.IBleClientListener listener) {
        this.context = context.getApplicationContext();
        this.bluetoothIdentifier = bluetoothIdentifier;
        this.listener = listener;
        recvBuffer = new RingBuffer(0x19000);
        initBluetooth();

        // Guarded so that a second call keeps the first value instead of overwriting it.
        if (this.primaryInstance == null)
            this.primaryInstance = this;
    }

    /**
     * Without a listener, notifyListener does nothing, so connection changes are only visible
     * through getConnectStatus.
     */
    public BluetoothLeClient(Context context, String bluetoothIdentifier) {
        super(context, bluetoothIdentifier);
        initialize(context, bluetoothIdentifier, null);
    }

    public BluetoothLeClient(Context context, String bluetoothIdentifier, ICommBt.IBleClientListener listener) {
        super(context, bluetoothIdentifier);
        initialize(context, bluetoothIdentifier, listener);
    }

    /**
     * Reports whether the platform declares the Bluetooth LE feature; nothing is connected or
     * allocated.
     */
    static boolean checkBleSupport(Context context) {
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            GLCommDebug.warn("BluetoothLeClass", "the system unsupport bluetooth_le");
            return false;
        }
        return true;
    }

    /**
     * Bonds with the device when needed, then hands over to internalConnect. Throws if the device
     * cannot be obtained or bonding does not complete.
     */
    @Override
    synchronized public void connect() throws CommException {
        GLCommDebug.debug(TAG, ">>>connect");
        // A bonding round is already running, so this call returns without error and without
        // connecting.
        if (bondAttempts.get() > 0) {
            GLCommDebug.debug(TAG, ">>>tryBonding" + bondAttempts.get());
            return;
        }
        // Drops bond retry tasks left over from an earlier round before a new one may start.
        mHandler.removeCallbacksAndMessages(null);

        if (device == null)
            device = bluetoothAdapter.getRemoteDevice(bluetoothIdentifier);

        if (device != null) {
            boolean result = false;
            int bond_state = device.getBondState();
            if (bond_state != BluetoothDevice.BOND_BONDED) {
                startBonding();
                try {
                    // With the default bondTimeout of 14000 ms, the wait is 4 × 14000 + 2000 =
                    // 58000 ms. That covers three createBond attempts spaced 14000 ms apart. The
                    // receiver's notifyAll ends the wait early.
                    this.wait(4 * bondTimeout + 2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GLCommDebug.debug(TAG, "unregisterReceiver");
                if (receiverRegistered) {
                    context.unregisterReceiver(bondReceiver);
                    receiverRegistered = false;
                }

                // The bond state is read again because the wait may have ended by timeout rather
                // than by the bonded broadcast.
                if (device != null)
                    result = device.getBondState() == BluetoothDevice.BOND_BONDED;
                GLCommDebug.debug(TAG, "bond result:" + result);
                // Cleared on both outcomes; otherwise the next connect call would take the early
                // return above.
                bondAttempts.set(0);

                if (!result)
                    throw new CommException(1, "bond failed");

                try {
                    // Pauses 6 seconds after a fresh bond before opening GATT; the already-bonded
                    // path skips this pause.
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                internalConnect();
            } else if (bond_state == BluetoothDevice.BOND_BONDED) {
                internalConnect();
            }
        } else {
            GLCommDebug.debug(TAG, "Device not found.  Unable to connect.");
            throw new CommException(1, "Device not found.  Unable to connect");
        }
    }

    /**
     * Opens GATT and blocks until services are discovered, then negotiates the MTU and enables
     * notifications. Every failure after connectGatt calls disconnect before throwing.
     */
    private void internalConnect() throws CommException {
        GLCommDebug.debug(TAG, ">>>internalConnect");
        if (bluetoothAdapter == null || bluetoothIdentifier == null) {
            GLCommDebug.warn(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(1, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        GLCommDebug.debug(TAG, "ble id to be connected is: " + bluetoothIdentifier);
        GLCommDebug.debug(TAG, "connect timeout: " + getConnectTimeout());
        // Already connected to this device, nothing to do.
        if (device != null && (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)) {
            GLCommDebug.debug(TAG, "has connected");
            return;
        }

        // Cleared so findCharacteristics picks fresh characteristics; it only fills fields that
        // are still null.
        device = null;
        gatt = null;
        recvCharacteristic = null;
        sendCharacteristic = null;

        device = bluetoothAdapter.getRemoteDevice(bluetoothIdentifier);

        if (device == null) {
            GLCommDebug.debug(TAG, "Device not found.  Unable to connect.");
            throw new CommException(1, "Device not found.  Unable to connect");
        }
        int deviceType = device.getType();
        // Classic-only or unknown-type devices are rejected before any GATT attempt.
        if (deviceType != BluetoothDevice.DEVICE_TYPE_LE && deviceType != BluetoothDevice.DEVICE_TYPE_DUAL) {
            GLCommDebug.debug(TAG, "Device type is not ble or dual");
            throw new CommException(1, "Device type is not ble or dual, Unable to connect");
        }

        GLCommDebug.debug(TAG, "Trying to create a new connection");
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        GLCommDebug.debug(TAG, "currentapiVersion=" + currentapiVersion);

        // Connect to the GATT server on the device
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            // From Android M, TRANSPORT_LE forces an LE link even for a dual-mode device.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }

        // In auto-connect mode the GATT callbacks finish the setup on their own thread, so connect
        // returns before the link is up.
        if (autoConnect) {
            GLCommDebug.debug(TAG, "auto connect,just return");
            return;
        }

        // Released by onServicesDiscovered, which runs only after onConnectionStateChange has
        // started discovery for a bonded device.
        latch = new CountDownLatch(1);
        boolean awaitResult = false;

        try {
            awaitResult = latch.await(getConnectTimeout(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
            latch = null;
            GLCommDebug.warn(TAG, "connect await interrupted!");
            throw new CommException(1, "connect await interrupted");
        }

        latch = null;

        if (!awaitResult) {
            GLCommDebug.error(TAG, "connection timeout!");
            disconnect();
            throw new CommException(1, "connection timeout");
        } else {
            // Order matters: the MTU must be known before sending, and notifications must be on
            // before any peer data can reach recvBuffer.
            negotiateMtu();
            boolean enable_result = enableNotifications();

            if (!enable_result) {
                disconnect();
                throw new CommException(1, "connect error");
            } else {

                // Final check through BluetoothManager, because the link may have dropped during
                // the MTU and descriptor steps.
                if (isConnected()) {
                    GLCommDebug.debug(TAG, "connect success");
                    notifyListener();
                } else {
                    disconnect();
                    throw new CommException(1, "not connected");
                }
            }
        }
    }

    /**
     * Posts to the main thread and reads the connection status when the runnable runs, not when it
     * is posted, so the listener sees the state at delivery time.
     */
    private void notifyListener() {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getConnectStatus() == IComm.EConnectStatus.CONNECTED)
                        listener.onPeerConnected();
                    else
                        listener.onPeerDisconnected();
                }
            });
        }
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        GLCommDebug.debug(TAG, ">>>getConnectStatus");
        if (isConnected())
            return IComm.EConnectStatus.CONNECTED;
        else
            return IComm.EConnectStatus.DISCONNECTED;
    }

    // Various callback methods defined by the BLE API
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (device != null && (device.getBondState() == BluetoothDevice.BOND_BONDED)) {
                    gatt.discoverServices();
                    GLCommDebug.debug(TAG, "<<<Connected to GATT server.");
                    GLCommDebug.debug(TAG, "Attempting to start service discovery.");
                } else {
                    if (device != null && (device.getBondState() != BluetoothDevice.BOND_BONDED))
                        GLCommDebug.debug(TAG, "device do not bond to GATT server");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                GLCommDebug.debug(TAG, "<<<Disconnected from GATT server.");
                // Without auto-connect, a drop tears everything down. Because disconnect sets
                // device to null, the posted notification reports a disconnect.
                if (!autoConnect) {
                    disconnect();
                    notifyListener();
                } else {
                    // With auto-connect, a new GATT client is opened at once, and the reconnection
                    // runs through the same callbacks.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        BluetoothLeClient.this.gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        BluetoothLeClient.this.gatt = device.connectGatt(context, false, gattCallback);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                GLCommDebug.debug(TAG, "<<<Disconnecting from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug(TAG, "<<<onServicesDiscovered");

                findCharacteristics(gatt);

            } else {
                GLCommDebug.warn(TAG, "onServicesDiscovered received: " + status);
            }

            if (autoConnect) {
                // Runs on a separate thread because negotiateMtu and enableNotifications block on
                // the latch until later GATT callbacks arrive.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GLCommDebug.debug(TAG, "auto connect...");
                        negotiateMtu();
                        boolean enable_result = enableNotifications();

                        // On failure, device and gatt are set to null. isConnected then reports
                        // disconnected, so the notification below reaches the listener as a
                        // disconnect.
                        if (!enable_result) {
                            device = null;
                            BluetoothLeClient.this.gatt = null;
                        }
                        if (!isConnected()) {
                            device = null;
                            BluetoothLeClient.this.gatt = null;
                        }
                        GLCommDebug.debug(TAG, "auto-connect success");
                        notifyListener();
                    }
                });

                thread.start();
            } else {
                if (latch != null)
                    latch.countDown();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            GLCommDebug.debug(TAG, "<<<onCharacteristicWrite");
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic == sendCharacteristic) {
                GLCommDebug.debug(TAG, "onCharacteristicWrite len=" + characteristic.getValue().length);
                GLCommDebug.debug(TAG, "onCharacteristicWrite data=" + Convert.getInstance().bcdToStr(characteristic.getValue()));
                if (latch != null)
                    latch.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (characteristic.equals(recvCharacteristic)) {
                byte[] bytesRecved = characteristic.getValue();
                int bytesrecvedLen = bytesRecved.length;

                GLCommDebug.debug(TAG, " bytesrecvedLen= " + bytesrecvedLen);

                GLCommDebug.debug(TAG, " bytesRecved= " + Convert.getInstance().bcdToStr(characteristic.getValue()));

                // write returns how many bytes the buffer accepted; a short count means the buffer
                // lacked room for the whole notification.
                int ret = recvBuffer.write(bytesRecved, bytesrecvedLen);

                if (ret != bytesrecvedLen)
                    GLCommDebug.warn(TAG, "recv buffer don't have enough space");

                bytesRecved = null;
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            GLCommDebug.debug(TAG, "<<<onReliableWriteCompleted");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (latch != null)
                    latch.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            GLCommDebug.debug(TAG, "<<<onDescriptorWrite");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (latch != null)
                    latch.countDown();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug(TAG, "onMtuChanged mtu = " + mtu);
                BluetoothLeClient.this.mtu = mtu - 3;
            }

            if (latch != null)
                latch.countDown();
        }
    };

    /**
     * Requires both a known device and a GATT-connected state from BluetoothManager, so it is
     * false after disconnect has set device to null.
     */
    private synchronized boolean isConnected() {
        if (device != null && (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)) {
            GLCommDebug.debug(TAG, "isConnected ? - connected");
            return true;
        }

        GLCommDebug.debug(TAG, "isConnected ? - disconnected");
        return false;
    }

    @Override
    public void disconnect() {
        GLCommDebug.debug(TAG, ">>>disconnect");
        if (bluetoothManager == null || bluetoothAdapter == null || device == null) {
            GLCommDebug.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Set before taking the monitor so a recv loop, which holds the monitor, exits and
        // releases it; otherwise this method would block until that recv timed out.
        recvCancelled = true;

        synchronized (this) {

            if (gatt != null) {
                // disconnect ends the link and close frees the GATT client; a closed client is not
                // reused, which is why gatt is set to null.
                gatt.disconnect();
                gatt.close();
            }

            gatt = null;
            sendCharacteristic = null;
            recvCharacteristic = null;
            device = null;
        }
    }

    @Override
    synchronized public void send(byte[] data) throws CommException {
        GLCommDebug.debug(TAG, ">>>send");
        if (bluetoothAdapter == null || bluetoothIdentifier == null) {
            GLCommDebug.error(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(2, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        // Null or empty data returns without touching the connection.
        if (data == null || data.length == 0) {
            GLCommDebug.debug(TAG, "no data, noting to do");
            return;
        }

        if (!isConnected()) {
            GLCommDebug.error(TAG, "not connected");
            throw new CommException(2, "not connected");
        }

        int offset = 0;

        while (offset < data.length) {
            // Example with mtu 20 and 50 bytes: offsets 0 and 20 send 20 bytes each, and offset 40
            // sends the last 10, since 40 + 20 < 50 is false.
            int actualLen = offset + this.mtu < data.length ? this.mtu : data.length - offset;

            byte[] send_bytes = new byte[actualLen];
            System.arraycopy(data, offset, send_bytes, 0, actualLen);

            if (sendCharacteristic != null) {
                sendCharacteristic.setValue(send_bytes);
            } else {
                throw new CommException(2, "mCharacteristicSend null");
            }

            // Created before writeCharacteristic so a fast callback cannot arrive before the latch
            // exists.
            latch = new CountDownLatch(1);
            boolean result = false;
            boolean awaitResult = false;
            if (gatt != null)
                result = gatt.writeCharacteristic(sendCharacteristic);


            // offset advances once the write is queued; a timeout afterwards throws, so a chunk is
            // never retried.
            if (result) {
                offset += actualLen;
                GLCommDebug.debug(TAG, "offset = " + offset);
            } else {
                GLCommDebug.error(TAG, "writeCharacteristic return false");
                latch = null;
                throw new CommException(2, "send error");
            }

            try {
                awaitResult = latch.await(getSendTimeout(), java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                GLCommDebug.warn(TAG, "send await interrupted!");
                latch = null;
                throw new CommException(2, "send await interrupted!");
            }

            latch = null;

            if (false == awaitResult) {
                GLCommDebug.error(TAG, "send timeout");
                throw new CommException(1, "send timeout");
            }

        }
    }

    @Override
    synchronized public byte[] recv(int expLen) throws CommException {
        GLCommDebug.debug(TAG, ">>>recv,expLen=" + expLen);
        if (bluetoothAdapter == null || bluetoothIdentifier == null) {
            GLCommDebug.error(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.error(TAG, "not connected");
            throw new CommException(3, "not connected");
        }


        // A non-positive length returns an empty array, but only after the connection checks
        // above.
        if (expLen <= 0) {
            return new byte[0];
        }

        int totalLen = 0;
        byte[] buf = new byte[expLen];

        try {
            long countDown = recvTimeout;
            long end = System.currentTimeMillis() + countDown;
            // Cleared at the start so a cancel issued before this call does not abort it; only a
            // cancel during the loop does.
            recvCancelled = false;
            while (totalLen < expLen && System.currentTimeMillis() < end) {
                if (recvCancelled) {
                    GLCommDebug.warn(TAG, "recv terminated! currently recved " + totalLen);
                    throw new CommException(7);
                }

                // Reads into buf at totalLen. With expLen 10 and 4 bytes buffered, the first read
                // yields 4, and the next asks for the remaining 6.
                int cLen = recvBuffer.read(buf, totalLen, expLen - totalLen);

                totalLen += cLen;
                // Busy-waits with a yield instead of sleeping, so newly buffered bytes are seen
                // without delay.
                Thread.yield();
            }

            if (totalLen == 0)
                GLCommDebug.warn(TAG, "recv nothing");

            // Trimmed to the bytes received, so a timeout after 3 of 10 bytes returns a 3-byte
            // array.
            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3, e.getMessage());
        }

    }

    @Override
    public void reset() {
        GLCommDebug.debug(TAG, ">>>reset");
        recvCancelled = true;

        synchronized (this) {
            if (recvBuffer != null)
                recvBuffer.reset();
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.debug(TAG, ">>>cancelRecv");
        recvCancelled = true;
    }

    @Override
    synchronized public void setBleWriteType(ICommBt.WriteType wType) {
        switch (wType) {
            case WRITE_TYPE_NO_RESPONSE:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                if (sendCharacteristic != null)
                    sendCharacteristic.setWriteType(writeType);
                break;
            case WRITE_TYPE_DEFAULT:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (sendCharacteristic != null)
                    sendCharacteristic.setWriteType(writeType);
                break;
            default:
                break;
        }
    }

    /**
     * Scans services in order and takes the first notifying characteristic as recv and the first
     * writable one as send. Fields that are already set are left as they are.
     */
    private void findCharacteristics(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                int characterProperties = gattCharacteristic.getProperties();
                GLCommDebug.debug(TAG, "gattCharacteristic properties = 0X" + Integer.toHexString(characterProperties));

                // The property masks must match exactly, so a characteristic that has both notify
                // and write, for example, matches neither case. Because the write test is an
                // else-if, one characteristic never fills both fields.
                if (recvCharacteristic == null && (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY

                        || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY + BluetoothGattCharacteristic.PROPERTY_INDICATE
                        || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY + BluetoothGattCharacteristic.PROPERTY_READ
                        || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY + BluetoothGattCharacteristic.PROPERTY_INDICATE + BluetoothGattCharacteristic.PROPERTY_BROADCAST)) {
                    recvCharacteristic = gattCharacteristic;
                    GLCommDebug.debug(TAG, "mCharacteristicRecv uuid: " + recvCharacteristic.getUuid().toString());
                    GLCommDebug.debug(TAG, "mCharacteristicRecv properties = 0X" + Integer.toHexString(characterProperties));
                    GLCommDebug.debug(TAG, "found character uuid recv");
                } else if (sendCharacteristic == null && (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE
                        || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                )) {
                    sendCharacteristic = gattCharacteristic;
                    GLCommDebug.debug(TAG, "mCharacteristicSend uuid: " + sendCharacteristic.getUuid().toString());
                    GLCommDebug.debug(TAG, "mCharacteristicSend properties = 0X" + Integer.toHexString(characterProperties));
                    GLCommDebug.debug(TAG, "found character uuid send");
                }
            }

            // Stops after the service in which both are found, so later services are not scanned.
            if (sendCharacteristic != null && recvCharacteristic != null)
                break;

        }
    }

    @Override
    synchronized public byte[] recvNonBlocking() throws CommException {
        GLCommDebug.debug(TAG, ">>>recvNonBlocking");
        if (bluetoothAdapter == null || bluetoothIdentifier == null) {
            GLCommDebug.error(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.error(TAG, "not connected");
            throw new CommException(3, "not connected");
        }

        byte[] buf;
        if (recvBuffer != null) {
            buf = recvBuffer.read();
        } else {
            buf = new byte[0];
        }

        return buf;

    }

    @Override
    public int getBleWriteTypeSupported() {
        int supportedType = 0;
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
            supportedType |= 0x01;
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            supportedType |= 0x02;

        return supportedType;
    }

    /**
     * Delay between createBond attempts; connect's bond wait is derived from it.
     */
    private long bondTimeout = 14000L;

    /**
     * Runs bondTimeout after each createBond and tries again while the device is still unbonded,
     * up to a total of 3 attempts.
     */
    private class BondRetryTask implements Runnable {
        @Override
        public void run() {
            if (device != null) {
                int bond_state = device.getBondState();
                if (bond_state != BluetoothDevice.BOND_BONDED) {
                    if (bondAttempts.get() < 3) {
                        handleBond();
                    }
                }
            }
        }
    }

    /**
     * Each call increments bondAttempts and schedules the next check. Attempts happen at 0, 14 and
     * 28 seconds; the check at 42 seconds sees 3 and stops.
     */
    private void handleBond() {
        if (device != null) {
            device.createBond();
            bondAttempts.incrementAndGet();
            GLCommDebug.debug(TAG, "handleBond count:" + bondAttempts);
            mHandler.postDelayed(new BondRetryTask(), bondTimeout);
        }
    }

    /**
     * Registers bondReceiver with a high priority for bond-state and pairing broadcasts before the
     * first createBond, so the bonded broadcast is not missed.
     */
    private void startBonding() {
        GLCommDebug.debug(TAG, "createBond");
        bondAttempts.set(0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.setPriority(1000);
        context.registerReceiver(bondReceiver, filter);
        GLCommDebug.debug(TAG, "registerReceiver");
        receiverRegistered = true;
        handleBond();
    }
}
