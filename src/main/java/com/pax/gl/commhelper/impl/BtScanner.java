/*
 * Runs a timed classic Bluetooth discovery on a background thread and reports each newly found
 * device that has a name to a listener. start registers the broadcast receiver, resets the stop
 * flag and launches runDiscovery. runDiscovery polls until the deadline, a stop request or the
 * adapter turning off, then unregisters the receiver and posts onFinished. Meanwhile the receiver
 * filters ACTION_FOUND results into foundDevices and restarts discovery on
 * ACTION_DISCOVERY_FINISHED while more than a second remains. setContext must be called before
 * start, because the receiver is registered on that context.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.gl.commhelper.IBtScanner;

import java.util.ArrayList;

class BtScanner implements IBtScanner {
	private static final String TAG = BtScanner.class.getSimpleName();

	/**
	 * One shared instance, created lazily by getInstance under the class lock.
	 */
	private static BtScanner instance;
	private Context context;

	public void setContext(Context c) {
		this.context = c;
	}

	private BtScanner() {

	}

	public static synchronized BtScanner getInstance() {
		if (instance == null) {
			instance = new BtScanner();
		}
		return instance;
	}

	/**
	 * Rebuilt on each start and emptied by stop; it holds the devices already reported in this
	 * session, matched by address.
	 */
	private ArrayList<ScannedBtDevice> foundDevices;
	private BluetoothAdapter bluetoothAdapter;
	private IBtScannerListener listener;
	private Thread scanThread;
	private long scanTimeoutSeconds;
	/**
	 * No looper is given, so callbacks run on the looper of the thread that first built the
	 * singleton.
	 */
	private Handler handler = new Handler();
	/**
	 * Written by stop and read by the polling thread and the receiver, hence volatile; it is reset
	 * at each start.
	 */
	private volatile boolean stopRequested;
	/**
	 * Absolute wall-clock deadline in milliseconds, shared by the polling loop and the receiver's
	 * restart check.
	 */
	private long discoveryEndTime;

	@Override
	public synchronized void start(final IBtScannerListener listener, int timeout) {
		// scanThread stays non-null until runDiscovery finishes, so a start during a scan is
		// ignored and its listener never hears anything.
		if (scanThread != null) {
			GLCommDebug.info(TAG, "Scanning is already in progress, ignore current operation!");
			return;
		}
		GLCommDebug.debug(TAG, "start bt scanning...");
		foundDevices = new ArrayList<>();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off the scan ends at once with onFinished and no thread, so scanThread
		// stays null and start can be called again.
		if (!bluetoothAdapter.isEnabled()) {
			GLCommDebug.error(TAG, "please enable bt firstly!");
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFinished();
					}
				});
			}
			return;
		}

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(discoveryReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(discoveryReceiver, filter);

		scanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runDiscovery();
			}
		});
		this.listener = listener;
		this.scanTimeoutSeconds = timeout;
		// Reset per session so a flag left over from an earlier stop does not end this scan, and
		// before the thread starts so a stop right after start is kept.
		stopRequested = false;

		scanThread.start();
	}

	@Override
	public synchronized void stop() {
		if (foundDevices != null)
			foundDevices.clear();
		if (bluetoothAdapter != null)
			bluetoothAdapter.cancelDiscovery();
		if (scanThread != null) {
			stopRequested = true;
		}
	}

	private void runDiscovery() {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}

		bluetoothAdapter.startDiscovery();

		// Example: timeout 12 gives a deadline of now plus 12000 ms; a timeout of 0 or less ends
		// the loop at once.
		discoveryEndTime = System.currentTimeMillis() + scanTimeoutSeconds * 1000;
		while (!stopRequested && System.currentTimeMillis() < discoveryEndTime) {
			// A stop request or a disabled adapter is noticed within about one 10 ms poll.
			SystemClock.sleep(10);

			if (!bluetoothAdapter.isEnabled()) {
				GLCommDebug.info(TAG, "bt adapter disabled, quit scanning!");
				break;
			}
		}

		GLCommDebug.debug(TAG, "unregisterReceiver...");
		// unregisterReceiver throws if the receiver is not registered; the error is logged and
		// cleanup goes on.
		try {
			context.unregisterReceiver(discoveryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		stop();
		// Cleared after stop so a later start is accepted; onFinished is then posted once for this
		// session.
		scanThread = null;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished();
				}
			});
		}
	}

	/**
	 * Immutable pair of the device name and its Bluetooth address, the address serving as the
	 * identifier.
	 */
	private class ScannedBtDevice implements IBtDevice {
		private String name;
		private String identifier;

		public ScannedBtDevice(String name, String identifier) {
			this.name = name;
			this.identifier = identifier;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getIdentifier() {
			return identifier;
		}
	}

	// Create a BroadcastReceiver for discovery events
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// When discovery finds a device, add it to the list
				if (device.getName() == null || !(!device.getName().isEmpty())) {
					GLCommDebug.info(TAG,
							"scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
					return;
				}

				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				GLCommDebug.info(TAG, "currentapiVersion=" + currentapiVersion);
				// getType exists only from API 18; below it every named device is accepted, while
				// above it LE-only and unknown types are dropped.
				if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					int devicetype = device.getType();
					if (devicetype == BluetoothDevice.DEVICE_TYPE_LE) {
						GLCommDebug.info(TAG, "Is BLE, name: " + device.getName() + " mac: " + device.getAddress() + " ignore it");
						return;
					} else if (devicetype == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
						GLCommDebug.info(TAG, "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
					} else if (devicetype == BluetoothDevice.DEVICE_TYPE_DUAL) {
						GLCommDebug.info(TAG, "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
					} else {
						GLCommDebug.info(TAG, "Unknow type");
						return;
					}
				}

				for (IBtDevice dev : foundDevices) {
					if (dev.getIdentifier().equals(device.getAddress())) {
						GLCommDebug.info(TAG, "" + device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
						return;
					}
				}

				final ScannedBtDevice btDevice = new ScannedBtDevice(device.getName(), device.getAddress());
				foundDevices.add(btDevice);
				// report Bluetooth device found
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDiscovered(btDevice);
						}
					});
				}
			}
			// When discovery is finished, restart it if scan time is left
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Example: deadline at 12000 ms and discovery ending at 10500 leaves 1500, so
				// discovery restarts; ending at 11200 leaves 800, so stop sets the flag and the
				// loop exits.
				long timeLeft = discoveryEndTime - System.currentTimeMillis();
				GLCommDebug.debug(TAG, "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);
				if (timeLeft > 1000 && !stopRequested) {
					if (bluetoothAdapter != null) {
						GLCommDebug.debug(TAG, "restart scanning");
						bluetoothAdapter.startDiscovery();
					} else {
						GLCommDebug.error(TAG, "should NOT happen!");
						stop();
					}
				} else {
					GLCommDebug.debug(TAG, "stop scan");
					stop();
				}
			}
		}
	};
}
