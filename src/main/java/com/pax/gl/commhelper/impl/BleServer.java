/*
 * Runs a Bluetooth Low Energy peripheral. start() checks the adapter and platform support, opens a
 * GATT server and adds a device information service; that service's onServiceAdded callback then
 * adds the data service, while start() blocks until the advertiser reports whether connectable
 * advertising began. Bonded centrals get a BleConnection in mConnections, up to a limit; writes to
 * the write characteristic are fed into that connection and MTU changes are forwarded to it. Every
 * lifecycle, connection and error event goes through postEvent, so the listener is called on the
 * main thread. stop() unwinds advertising, connections and the GATT server and clears the fields
 * so start() can run again.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.ServerEvents.CommEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * bluetooth low energy(ble)java server class
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleServer implements IServer {

    //Device information service uuid
    private static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    //Characteristic
    private static final UUID CHAR_MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    /**
     * Like the manufacturer characteristic, this is read-only and needs an encrypted link; its
     * value is set in createDeviceInfoService.
     */
    private static final UUID CHAR_HARDWARE_VERSION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    private static final UUID CHAR_FIRMWARE_VERSION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    //Configuration Descriptors Configuration switch
    private static final UUID DESCRIPTOR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //data service uuid
    private static final UUID SERVICE_DATA = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    //Write data uuid
    private static final UUID CHAR_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    //Get Notification Data uuid
    private static final UUID CHAR_NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    /**
     * Application context, taken in the constructor so the long-lived singleton never holds a
     * shorter-lived context. Used for system services and receiver registration.
     */
    private final Context mContext;
    /**
     * Never null, because the constructor passes it through checkNotNull.
     */
    private final IBleServerListener mListener;
    /**
     * Keyed by remote device and holds only devices accepted by onDeviceConnected. Compound steps
     * (check then remove, iterate then clear, look up then append) also lock the map object
     * itself, on top of the map's own thread safety.
     */
    private final Map<BluetoothDevice, BleConnection> mConnections = new ConcurrentHashMap<>();
    /**
     * Looked up again on each start(). stop() reads it to decide whether the adapter is still
     * enabled before calling into the stack.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Opened in start(), then closed and nulled on a failed start or in stop(). The GATT callbacks
     * use it to send every response.
     */
    private BluetoothGattServer mGattServer;
    /**
     * Non-null while the server counts as started; see the check at the top of start().
     */
    private BluetoothLeAdvertiser mAdvertiser;
    /**
     * Assigned by createDataService, which runs from onServiceAdded. It is handed to each new
     * BleConnection as the channel for data sent back to the client.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Kept after start() so the GATT callback and StateReceiver can query a device's GATT-server
     * connection state.
     */
    private BluetoothManager mBluetoothManager;

    //Default 6
    private final int DEFAULT_MAX_TASK_NUM = 6;
    //maximum number of links saved
    private int mMaxTaskNum = DEFAULT_MAX_TASK_NUM;

    /**
     * The single process-wide instance, created lazily by getInstance.
     */
    private static volatile BleServer sInstance;
    /**
     * A fresh latch is made on each start(). The advertise callback counts it down once, which
     * releases the wait in start().
     */
    private CountDownLatch mAdvertiseLatch;
    /**
     * Holds the advertising outcome: 0 for success and -1 for failure. It is reset to 0 before
     * each attempt.
     */
    private AtomicInteger mAdvertiseResult = new AtomicInteger(0);

    // ui线程Hanlder的抽象
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // CommBleServer 的蓝牙状态监听器
    private BroadcastReceiver mStateReceiver;

    /**
     * Returns the one shared server. Only the first call's context, limit and listener are used;
     * later calls return the existing instance and ignore their arguments. Synchronized so two
     * concurrent first calls cannot create two instances.
     */
    public static synchronized BleServer getInstance(Context context, int maxTaskNum,
                                                     IBleServerListener listener) {
        if (sInstance == null) {
            sInstance = new BleServer(context, maxTaskNum, listener);
        }

        return sInstance;
    }

    private BleServer(Context context, int maxTaskNum, IBleServerListener listener) {
        mContext = context.getApplicationContext();

        // A limit of zero or below keeps the default. For example, maxTaskNum 0 gives 6 and
        // maxTaskNum 3 gives 3.
        if (maxTaskNum > 0) {
            mMaxTaskNum = maxTaskNum;
        }

        mListener = checkNotNull(listener);
    }

    /**
     * Returns its argument unchanged and throws NullPointerException when it is null. The message
     * names the listener because the constructor's listener check is its only caller.
     */
    private static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("IBleServerListener can not be null");
        }

        return reference;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void start() {
        GLCommDebug.debug("CommBleServer", ">>>start");

        // mAdvertiser doubles as the started flag. It stays set from here until stop nulls it, or a
        // start that fails after setting it.
        if (mAdvertiser != null) {
            // A second start() while running only posts ERR_START and leaves the running server
            // untouched.
            reportError(IServer.EServerError.ERR_START, "ERR_SERVER_ALREADY_STARTED");
            return;
        }

        // Each failed check below posts ERR_START through the listener and returns without
        // throwing, so the caller learns the outcome only from events.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            reportError(IServer.EServerError.ERR_START, "ERR_NO_MODULE");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            reportError(IServer.EServerError.ERR_START, "ERR_INIT_MODULE isEnabled:false Please turn on Bluetooth");
            return;
        }

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            reportError(IServer.EServerError.ERR_START, "ERR_BLE_UNSUPPORTED");
            return;
        }

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        if (mBluetoothManager == null) {
            reportError(IServer.EServerError.ERR_START, "ERR_INIT_MODULE bluetoothManager == null");
            return;
        }

        // Without multiple-advertisement support the method returns here, before any advertiser or
        // GATT server is created.
        boolean isSupportAdvertising = mBluetoothAdapter.isMultipleAdvertisementSupported();
        GLCommDebug.debug("CommBleServer", "isMultipleAdvertisementSupported: " + isSupportAdvertising);

        if (!isSupportAdvertising) {
            reportError(IServer.EServerError.ERR_START, "isMultipleAdvertisementSupported false");
            return;
        }

        //Initiating broadcast object
        mAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (mAdvertiser == null) {
            reportError(IServer.EServerError.ERR_START, "ERR_INIT_MODULE advertiser == null");
            return;
        }

        //Establish a GATT server, whose function is primarily used for the establishment of the Service and the Characteristic
        mGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallback);
        if (mGattServer == null) {
            // Clears the started flag again so a later start() is not refused as already started.
            mAdvertiser = null;
            reportError(IServer.EServerError.ERR_START, "ERR_INIT_MODULE gattServer == null");
            return;
        }

        //Add a Sevrvice to the GATT Server.
        mGattServer.addService(createDeviceInfoService());
        // The latch and result are reset before advertising begins, because the callback can fire
        // on another thread as soon as startAdvertising is called.
        mAdvertiseLatch = new CountDownLatch(1);
        mAdvertiseResult.set(0);

        // This check runs after the GATT server is opened and the device info service is added,
        // so a refused start closes it again. start() blocks for up to 1500 ms on the latch below,
        // so it must run on a worker thread.
        if (isOnMainThread()) {
            mGattServer.close();
            mGattServer = null;
            mAdvertiser = null;
            reportError(IServer.EServerError.ERR_START, "can not start in main thread");
            return;
        }

        // 开始broadcasting
        startAdvertising(mAdvertiser);

        // 只为获取当前broadcasting是否成功
        try {
            //Waiting for the broadcast result at most 1500ms
            mAdvertiseLatch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The result is still read below, so it counts as
            // success unless onStartFailure has already run.
            e.printStackTrace();
        }

        // ret stays 0 when onStartSuccess ran, and also when neither callback arrived in time;
        // only onStartFailure sets -1. For example, success after 200 ms gives 0, failure after 50
        // ms gives -1, and no callback within 1500 ms gives 0.
        int ret = mAdvertiseResult.get();
        GLCommDebug.debug("CommBleServer", "start result:" + ret);

        if (ret != 0) {
            //Report error，interrupt current start process
            mGattServer.close();
            mGattServer = null;
            mAdvertiser = null;
            reportError(IServer.EServerError.ERR_START, "start advertising error");
            return;
        }

        // The receiver is registered at most once per start/stop cycle; stop() unregisters it and
        // nulls it. It listens for bond-state changes, so an unbonded device that connects first
        // is accepted once its bond completes.
        if (mStateReceiver == null) {
            mStateReceiver = new StateReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.setPriority(1000);

            mContext.registerReceiver(mStateReceiver, filter);
        }

        // STARTED is posted only after advertising has succeeded and the receiver is registered.
        postEvent(CommEvent.STARTED, null, null, null);
    }

    /**
     * Logs the message, but the listener receives only the error enum, not the text.
     */
    private void reportError(EServerError serverError, String errorMsg) {
        GLCommDebug.warn("CommBleServer", errorMsg);
        postEvent(CommEvent.ERROR, null, null, serverError);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void stop() {
        GLCommDebug.debug("CommBleServer", ">>>stop");

        // Unregistering first stops bond-state broadcasts from adding new connections while the
        // rest of stop() tears them down.
        if (mStateReceiver != null) {
            mContext.unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }

        //Get bluetooth status
        boolean isEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        GLCommDebug.debug("CommBleServer", "isEnabled:" + isEnabled);

        // SHUTTINGDOWN is posted before any teardown and STOPPED after it. Both go through the
        // main-thread handler, so the listener sees them in that order.
        postEvent(CommEvent.SHUTTINGDOWN, null, null, null);

        //Stop the broadcast and change null, ensure that the next call to start() is successful
        if (mAdvertiser != null && isEnabled) {
            // The stack is called only while the adapter is on; otherwise the reference is simply
            // dropped.
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
        }

        // Cleared even when Bluetooth is off, so the started flag is reset on every stop().
        mAdvertiser = null;

        // Holding the map lock keeps the GATT callbacks' remove, append and MTU blocks out until
        // every connection is disconnected and the map is cleared. A failed disconnect posts
        // ERROR_IS_SHUTTING_DOWN and the loop moves on to the next connection.
        synchronized (mConnections) {
            for (Map.Entry<BluetoothDevice, BleConnection> i : mConnections.entrySet()) {
                BleConnection bleConnection = i.getValue();

                try {
                    bleConnection.disconnect();
                } catch (CommException e) {
                    e.printStackTrace();
                    postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_IS_SHUTTING_DOWN);
                }
            }

            mConnections.clear();
        }

        //Clean up the service
        if (mGattServer != null && isEnabled) {
            // clearServices and close run only while Bluetooth is enabled. The reference is
            // dropped either way, so the next start() opens a new server.
            mGattServer.clearServices();
            mGattServer.close();
        }

        mGattServer = null;

        GLCommDebug.debug("CommBleServer", "ble server stopped");
        postEvent(CommEvent.STOPPED, null, null, null);
    }

    //Adverising callback function
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            GLCommDebug.debug("CommBleServer",
                    "BLE broadcasting:" + settingsInEffect.toString());

            // The result is set before the countdown, so start() reads the final value once the
            // latch opens.
            mAdvertiseResult.set(0);
            mAdvertiseLatch.countDown();
        }

        @Override
        public void onStartFailure(int errorCode) {
            GLCommDebug.debug("CommBleServer",
                    "BLE broadcast failed:" + errorCode);

            // -1 makes start() close the GATT server and report ERR_START. The errorCode itself is
            // only logged.
            mAdvertiseResult.set(-1);
            mAdvertiseLatch.countDown();
        }
    };


    //Bluetooth communication related callbacks
    private final BluetoothGattServerCallback mGattServerCallback =
            new BluetoothGattServerCallback() {

                //Connection status changes.
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void onConnectionStateChange(BluetoothDevice device, int status,
                                                    int newState) {
                    GLCommDebug.debug("CommBleServer",
                            "onConnectionStateChange state: old:" + status + " new :" + newState);

                    if (device == null) {
                        GLCommDebug.debug("CommBleServer",
                                "onConnectionStateChange device == null");
                        return;
                    }

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        GLCommDebug.debug("CommBleServer", " connected to GATT server");

                        // An unbonded device is only logged here; it becomes a connection when
                        // StateReceiver sees its bond reach BOND_BONDED while it is still
                        // connected. A device in BOND_BONDING matches neither branch and is
                        // ignored.
                        int bondState = device.getBondState();
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            GLCommDebug.debug("CommBleServer",
                                    "device:" + device.getName()
                                            + " do not bond to server "
                                            + device);

                        } else if (bondState == BluetoothDevice.BOND_BONDED) {
                            GLCommDebug.debug("CommBleServer",
                                    device + " bonded to server");

                            onDeviceConnected(device);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        GLCommDebug.debug("CommBleServer",
                                device + " disconnected from GATT server.");

                        // This connection-state query is used only for the log line.
                        if (mBluetoothManager != null) {
                            int connectionState = mBluetoothManager.getConnectionState(device,
                                    BluetoothProfile.GATT_SERVER);

                            GLCommDebug.debug("CommBleServer",
                                    Thread.currentThread()
                                            + " state from bluetoothManager Disconnected from GATT server.["
                                            + (connectionState == BluetoothProfile.STATE_DISCONNECTED)
                                            + "]");
                        }

                        // Devices that were never accepted, because they were unbonded or refused
                        // at the limit, have no entry, so no DISCONNECTED event is posted for
                        // them.
                        BleConnection bleConnection = mConnections.get(device);
                        if (bleConnection == null) {
                            return;
                        }

                        synchronized (mConnections) {
                            // Removing under the lock makes this block the one place that takes
                            // the entry out. Disconnect failures are only printed, and
                            // DISCONNECTED is still posted with the connection found above.
                            BleConnection client = mConnections.remove(device);
                            if (client != null) {
                                try {
                                    client.disconnect();
                                } catch (CommException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //callback DISCONNECTED
                        postEvent(CommEvent.DISCONNECTED, bleConnection, device, null);
                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        GLCommDebug.debug("CommBleServer", device + " connecting to GATT server.");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                        GLCommDebug.debug("CommBleServer",
                                device + " disconnecting from GATT server.");
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onServiceAdded(int status, BluetoothGattService service) {
                    GLCommDebug.debug("CommBleServer",
                            "onServiceAdded: | " + status + " | "
                                    + service.getUuid());

                    // Adding the data service only from the device information service's callback
                    // keeps a single addService pending at a time, as the Android GATT server
                    // requires. The status is not checked before the second service is added.
                    if (SERVICE_DEVICE_INFO.equals(service.getUuid())) {
                        mGattServer.addService(createDataService());
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,// Request from client.
                                                        int offset,
                                                        BluetoothGattCharacteristic characteristic) {
                    GLCommDebug.debug("CommBleServer",
                            "onCharacteristicReadRequest: | " + device.toString() + " | " +
                                    requestId +
                                    " | " + offset + " | " + characteristic.getUuid() + " | " +
                                    Arrays.toString(characteristic.getValue()));

                    // Replies with the characteristic's stored value and echoes the request's
                    // offset back.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                            characteristic.getValue());
                }

                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                         BluetoothGattCharacteristic characteristic,
                                                         boolean preparedWrite,
                                                         boolean responseNeeded,// Need a response.
                                                         int offset,
                                                         byte[] requestBytes) {
                    GLCommDebug.debug("CommBleServer",
                            "onCharacteristicWriteRequest:" + device.toString() + " | " + requestId +
                                    " | " + characteristic.getUuid() + " | " + preparedWrite + " | "
                                    + responseNeeded
                                    + " | " + offset + " | " + requestBytes.length);

                    // Only writes to the write characteristic carry payload; writes to other
                    // characteristics are answered but discarded. Payload from a device without a
                    // BleConnection is dropped as well.
                    if (CHAR_WRITE.equals(characteristic.getUuid())) {
                        //Received data, processing.
                        synchronized (mConnections) {
                            BleConnection bleConnection = mConnections.get(device);

                            if (bleConnection != null) {
                                try {
                                    // An append error is only logged, and the write is still
                                    // answered with success below.
                                    bleConnection.append(requestBytes);
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    GLCommDebug.error("CommBleServer",
                                            "onCharacteristicWriteRequest client append error");
                                    GLCommDebug.error("CommBleServer", e.getMessage());
                                }
                            }
                        }
                    }

                    //Return the response.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                            null);
                }

                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
                                                    int offset,
                                                    BluetoothGattDescriptor descriptor) {
                    GLCommDebug.debug("CommBleServer",
                            "onDescriptorReadRequest: | " + device.toString() + " | " + requestId +
                                    " | " + offset + " | " + descriptor.getUuid() + " | " +
                                    Arrays.toString(descriptor.getValue()));

                    // Replies with the descriptor's stored value and echoes the request's offset.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                            descriptor.getValue());
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                                     BluetoothGattDescriptor descriptor,
                                                     boolean preparedWrite, boolean responseNeeded,
                                                     int offset, byte[] value) {
                    GLCommDebug.debug("CommBleServer",
                            "onDescriptorWriteRequest: | " + device.toString() + " | " + requestId +
                                    " | " + descriptor.getUuid() + " | " + preparedWrite + " | "
                                    + responseNeeded
                                    + " | " + offset + " | " + Arrays.toString(value));

                    // The written value is logged but not stored; the request is answered with
                    // success and no payload.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                            null);
                }

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    GLCommDebug.debug("CommBleServer",
                            "onExecuteWrite: | " + device.toString() + " | " + requestId + " | " +
                                    execute);
                    // The prepared writes were appended as they came; the client waits for this.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    // The send status is only logged; nothing is retried here.
                    GLCommDebug.debug("CommBleServer",
                            "onNotificationSent: | " + device.toString() + " | " + status);
                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    GLCommDebug.debug("CommBleServer",
                            "onMtuChanged: | " + device.toString() + " | " + mtu);

                    // The new MTU is passed to the device's connection under the map lock. A
                    // change for a device without an entry is ignored.
                    synchronized (mConnections) {
                        BleConnection connection = mConnections.get(device);

                        if (connection != null) {
                            connection.onUpdateMTU(mtu);
                        }
                    }
                }
            };

    /**
     * With a timeout of 0, advertising runs until stop() calls stopAdvertising with the same
     * mAdvertiseCallback object, which is how the stack identifies this advertisement. The result
     * arrives only through that callback.
     */
    private void startAdvertising(BluetoothLeAdvertiser advertiser) {
        //Setting broadcast parameters
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                // BALANCED 可以被另一个设备正常发现	    LOW_LATENCY 可以被另外一个设备快速发现
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                // Set broadcast power level 3
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)//0: no time limit
                .build();

        // send data
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)//parameter1  Device name
                // Parameter 2, emission power level
                .setIncludeTxPowerLevel(true).build();

        //Start the broadcast, which is an asynchronous call
        advertiser.startAdvertising(settings, advertiseData, mAdvertiseCallback);
    }

    /**
     * Builds the primary device information service with three read-only characteristics holding
     * fixed byte values, each needing an encrypted link. This service is added first, and its
     * onServiceAdded callback then adds the data service.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothGattService createDeviceInfoService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_DEVICE_INFO,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        //Manuracturer Add CharacteristicA
        BluetoothGattCharacteristic manufacturerCharacteristic = new BluetoothGattCharacteristic(
                CHAR_MANUFACTURER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        manufacturerCharacteristic.setValue("PAX".getBytes());

        //Hardware Revision CharacteristicB
        BluetoothGattCharacteristic hardwareVerCharacteristic = new BluetoothGattCharacteristic(
                CHAR_HARDWARE_VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        hardwareVerCharacteristic.setValue("1.0.0".getBytes());

        //Firmware Revision CharacteristicC
        BluetoothGattCharacteristic firmwareVerCharacteristic = new BluetoothGattCharacteristic(
                CHAR_FIRMWARE_VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        firmwareVerCharacteristic.setValue("0".getBytes());

        service.addCharacteristic(manufacturerCharacteristic);
        service.addCharacteristic(hardwareVerCharacteristic);
        service.addCharacteristic(firmwareVerCharacteristic);
        return service;
    }

    // Create the data service.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothGattService createDataService() {
        //Create Service
        BluetoothGattService service = new BluetoothGattService(SERVICE_DATA,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        //Add response Characteristic, this characteristic is used to notify the data returned in the client
        mNotifyCharacteristic = new BluetoothGattCharacteristic(CHAR_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
                        | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);

        // The value of the client feature is notification and the write operation is allowed
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(DESCRIPTOR_CONFIG,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
                        | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor is attached before the characteristic goes into the service.
        mNotifyCharacteristic.addDescriptor(config);

        service.addCharacteristic(mNotifyCharacteristic);

        //Added the next characteristic, this characteristic is to receive the data sent by the client
        BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(CHAR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);

        // The service now has one notify characteristic, which carries data from server to client
        // through mNotifyCharacteristic, and one write characteristic, which carries data from
        // client to server through onCharacteristicWriteRequest.
        service.addCharacteristic(input);

        return service;
    }

    /**
     * Called from the GATT callback for devices already bonded at connect time and from
     * StateReceiver when a connected device finishes bonding. It is synchronized on the server, so
     * the size check and put cannot interleave. A second call for the same device replaces its
     * entry and posts CONNECTED again.
     */
    private synchronized void onDeviceConnected(BluetoothDevice device) {
        BleConnection bleConnection = null;

        //Exceeded the maximum number of sessions, no session is processed
        if (mConnections.size() >= mMaxTaskNum) {
            if (mGattServer != null) {
                mGattServer.cancelConnection(device);
            }

            GLCommDebug.debug("CommBleServer",
                    "clients size:" + mConnections.size() + " maxTaskNum:" + mMaxTaskNum);
            //callback ERROR
            postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_MAX_CONNECTION);
            return;
        }

        //create connection
        bleConnection = new BleConnection(mContext, mGattServer, device, mNotifyCharacteristic);

        // The entry goes in before CONNECTED is posted, so writes from the device that arrive
        // before the listener runs are already appended to its connection.
        mConnections.put(device, bleConnection);

        GLCommDebug.debug("CommBleServer",
                "onConnected deviceName:" + device.getName() + " deviceAddress: " + device
                        .getAddress());

        //callback CONNECTED
        postEvent(CommEvent.CONNECTED, bleConnection, device, null);
    }

    //Whether the current thread is the main (ui) thread
    private boolean isOnMainThread() {
        // Compares the main looper's thread with the caller's thread. start() uses this to refuse
        // to block the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }

        return false;
    }

    //Processing event callback, must occur in the UI thread
    private void dispatchEvent(final CommEvent event, final IComm iComm,
                               final BluetoothDevice device, final EServerError error) {
        if (mListener == null) {
            return;
        }

        //callback
        switch (event) {
            // These calls always run on the main thread through postEvent. CONNECTED and
            // DISCONNECTED pass the connection and the device, while ERROR passes only the enum.
            case STARTED:
                mListener.onStarted();
                break;
            case CONNECTED:
                mListener.onPeerConnected(iComm, mGattServer, device);
                break;
            case DISCONNECTED:
                mListener.onPeerDisconnected(iComm, mGattServer, device);
                break;
            case SHUTTINGDOWN:
                mListener.onShuttingDown();
                break;
            case STOPPED:
                mListener.onStopped();
                break;
            case ERROR:
                mListener.onError(error);
                break;
            default:
                break;
        }
    }

    //Upload the event to the UI thread
    private void postEvent(final CommEvent event, final IComm iComm,
                           final BluetoothDevice device, final EServerError error) {
        // Posting defers the call even when it is made from the main thread, and events reach the
        // listener in the order they were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event, iComm, device, error);
            }
        });
    }


    /**
     * Registered in start() with a filter for bond-state changes. For the adapter-state and
     * pairing-request actions it only logs.
     */
    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        GLCommDebug.debug("CommBleServer", "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        GLCommDebug.debug("CommBleServer", "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        GLCommDebug.debug("CommBleServer", "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        GLCommDebug.debug("CommBleServer", "STATE_TURNING_ON");
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Missing state extras default to -1, which matches no case below, so only the log
                // line runs.
                final int bondPreviousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                GLCommDebug.debug("CommBleServer",
                        "ACTION_BOND_STATE_CHANGED from " + bondPreviousState + " to " + bondState);
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING: {
                        GLCommDebug.debug("CommBleServer", "BOND_BONDING");
                        break;
                    }
                    case BluetoothDevice.BOND_BONDED: {
                        GLCommDebug.debug("CommBleServer", "BOND_BONDED " + device);
                        //Accept the device if it is already connected to the GATT server
                        if (mBluetoothManager != null) {
                            // Only a device still connected to this GATT server is accepted; a
                            // device that bonds after disconnecting is ignored. This is the
                            // counterpart to onConnectionStateChange, which skips devices that are
                            // unbonded at connect time.
                            int connectionState = mBluetoothManager.getConnectionState(device,
                                    BluetoothProfile.GATT_SERVER);

                            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                onDeviceConnected(device);
                            }
                        }
                        break;
                    }
                    case BluetoothDevice.BOND_NONE: {
                        GLCommDebug.debug("CommBleServer", "BOND_NONE");
                        break;
                    }
                }

            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                GLCommDebug.debug("CommBleServer", "ACTION_PAIRING_REQUEST");
            }
        }
    }
}
