/*
 * Manages a client Bluetooth RFCOMM link to one device address. connect bonds the device if it has
 * no bond, opens a socket, and starts a background reader that copies incoming bytes into a ring
 * buffer; recv and recvNonBlocking take data from that buffer, while send writes straight to the
 * socket stream. A broadcast receiver follows bond progress while bonding, and after connecting it
 * calls disconnect when the device's ACL link drops or the adapter turns off. Most calls lock the
 * instance, but disconnect, reset and cancelRecv first set a volatile cancel flag so a recv
 * looping under the lock can stop. Failures become CommException codes: 1 connect, 2 send, 3
 * receive, 4 disconnect, 7 cancelled receive.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class BluetoothComm extends CommBase implements ICommBt {
	private static final String TAG = BluetoothComm.class.getSimpleName();
	private Context appContext;
	/**
	 * Address of the current link. connect returns early when asked for this same address, and the
	 * receiver matches ACL-disconnect broadcasts against it; disconnect clears it.
	 */
	private String lastConnectedAddress = null;
	/**
	 * Set only while socket attempts run, so a disconnect broadcast for the device being connected
	 * is also matched.
	 */
	private String connectingAddress = null;
	private String bluetoothAddress;
	private BluetoothDevice remoteDevice = null;
	private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket = null;
	/**
	 * Volatile because the timeout TimerTask reads it on the timer thread to decide whether to
	 * close a socket still stuck in connect.
	 */
	private volatile boolean socketConnected = false;
	private volatile Timer connectTimer = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private String pin = "0000";
	/**
	 * connect resets it and waits on it after each createBond call; BtStateReceiver marks the
	 * result known when the bond state becomes BOND_NONE or BOND_BONDED.
	 */
	private BondResultWaiter bondResultWaiter = new BondResultWaiter();
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean connected = false;
	/**
	 * recv clears this flag when it starts, so a cancel issued before recv has no effect.
	 */
	private volatile boolean recvCancelled;
	/**
	 * One receiver instance serves both the bonding phase and the connected phase; it is
	 * unregistered and nulled between them and on disconnect.
	 */
	private BroadcastReceiver bondReceiver;

	/**
	 * @param context context; only its application context is kept
	 * @param bluetoothIdentifier BT MAC address  
	 */
	public BluetoothComm(Context context, String bluetoothIdentifier) {
		// A null context leaves appContext null, yet connect relies on it to register its
		// receivers.
		if (context != null) {
			this.appContext = context.getApplicationContext(); // use application context
		}
		this.bluetoothAddress = bluetoothIdentifier; // MAC address
	}

	@Override
	public synchronized void connect() throws CommException {		
		GLCommDebug.debug(TAG, ">>>connect");
		// Connecting again to the linked address does nothing; for a different address the old
		// link is dropped first, ignoring its disconnect errors.
		if (connected) {
			if (bluetoothAddress.equals(lastConnectedAddress)) {
				return;				
			} else {
				GLCommDebug.debug(TAG, lastConnectedAddress + "-->" + bluetoothAddress
						+ ", close previous link with: " + lastConnectedAddress);
				try {
					disconnect();
				} catch (Exception e) {
					GLCommDebug.debug(TAG, "ignoring disconnect exception!");
				}
			}
		}
		try {
			boolean bondResult = true;
			GLCommDebug.debug(TAG, "connecting bt mac :" + bluetoothAddress);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				throw new IOException("No bluetooth available!");
			}
			if (!(bluetoothAdapter.isEnabled())) {
				bluetoothAdapter = null;
				throw new IOException("bluttooth is not enabled!");
			}
			remoteDevice = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
			bluetoothAdapter.cancelDiscovery();
			IntentFilter bondIntent = new IntentFilter();
			// Bonding runs only for a device with no bond; a device already bonded or mid-bond
			// goes straight to the socket attempts.
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				// try to bond
				int MAX_BOND_TRY_COUNTS = 3;
				int tryBondCounts = 0;
				if (bondReceiver == null) { // create only once
					bondReceiver = new BtStateReceiver();
				}
				bondIntent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				bondIntent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
				appContext.registerReceiver(bondReceiver, bondIntent);
				GLCommDebug.debug(TAG, "try bond...");
				// Up to three createBond attempts (counts 1, 2, 3); a rejected or throwing call
				// pauses one second and retries without waiting for a broadcast.
				while (tryBondCounts++ < MAX_BOND_TRY_COUNTS) {
					bondResultWaiter.setResultUnKnown();
					try {
						bondResult = bondDevice(bluetoothAddress, pin);
						if (!bondResult) {
							SystemClock.sleep(1000);
							continue;
						}
						// else go to below: wait for bond result
					} catch (Exception e) {
						e.printStackTrace();
						SystemClock.sleep(1000);
						continue;
					}
					try {
						GLCommDebug.debug(TAG, "waiting for bond result....");
						bondResultWaiter.waitForResult(60000, remoteDevice); // timeout = 60 seconds
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// If the wait ended with the state still BOND_BONDING, the loop retries at
					// once without the one-second pause.
					if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						break; // success: jump out of the loop
					} else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE)// failed: try again
					{
						GLCommDebug.warn(TAG, "bt bond none,try again : " + tryBondCounts);
						SystemClock.sleep(1000);
					}
				}
				GLCommDebug.debug(TAG, "waked up...");
				bondIntent = null;
				appContext.unregisterReceiver(bondReceiver);
				bondReceiver = null;
				// The receiver is unregistered before this check, so a failed bond leaves it
				// unregistered; the outer catch turns this IOException into code 1.
				if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					GLCommDebug.warn(TAG, "bt not bonded");
					bluetoothAdapter = null;
					remoteDevice = null;
					throw new IOException("bluetooth not bonded");
				}
				SystemClock.sleep(5000);
			}
			connectingAddress = bluetoothAddress;
			int count = 0;
			GLCommDebug.debug(TAG, "connectTimeout:" + getConnectTimeout());
			// Arms a timer that closes a still-unconnected socket when connectTimeoutMillis
			// expires, so a blocking socket.connect below fails instead of running past the
			// deadline.
			checkResult();
			long now = System.currentTimeMillis(); 
			long end = System.currentTimeMillis() + connectTimeoutMillis;
			// Each pass tries a secure socket, then an insecure one if more than 3000 ms remain;
			// with 3000 ms or less left it sleeps out the rest and stops. Example, 10000 ms
			// timeout: secure fails at 2000 (8000 left), insecure at 5000 (5000 left), secure at
			// 7500 (2500 left), so it sleeps 2500 and ends unconnected.
			while (now < end) {
				// try a secure socket first, then an insecure one
				count++;
				try {
					GLCommDebug.debug(TAG, "trying createRfcommSocketToServiceRecord : " + count);
					socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
					socket.connect();
					socketConnected = true;
					break;
				} catch (Exception e) {
					GLCommDebug.error(TAG, "createRfcommSocketToServiceRecord connect failed!");
					e.printStackTrace();
					socketConnected = false;
					try {
						if (socket != null)
							socket.close(); // a failed connect leaves the socket open
					} catch (IOException ec) {
					}
					socket = null;
				}
				now = System.currentTimeMillis();
				if (end - now <= 0) {
					break;
				}
				if (end - now <= 3000) {
					SystemClock.sleep(end - now);
					break;
				} else {
					try {
						GLCommDebug.debug(TAG, "trying createInsecureRfcommSocketToServiceRecord: " + count);
						socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
						socket.connect();
						socketConnected = true;
						GLCommDebug.debug(TAG, "createInsecureRfcommSocketToServiceRecord success");
						break;
					} catch (Exception e) {
						GLCommDebug.error(TAG, "createInsecureRfcommSocketToServiceRecord connect failed!");
						e.printStackTrace();
						socketConnected = false;
						try {
							if (socket != null)
								socket.close(); // a failed connect leaves the socket open
						} catch (IOException ec) {
						}
						socket = null;
					}
				}
				now = System.currentTimeMillis();
				if (end - now <= 0) {
					break;
				}
				if (end - now <= 3000) {
					SystemClock.sleep(end - now);
					break;
				}
			}
			// Cancelled on both outcomes so the task cannot close the socket once the link is up.
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer = null;
			}
			connectingAddress = null;
			if (!socketConnected) {
				// close before thrown
				bluetoothAdapter = null;
				remoteDevice = null;
				// Thrown inside the try, so the outer catch still runs disconnect before
				// rethrowing code 1.
				throw new CommException(1);
			}
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			connected = true;
			lastConnectedAddress = bluetoothAddress;
			GLCommDebug.debug(TAG, "BT connected.");
			// The bonding receiver was nulled above, so a new one is normally created and kept
			// registered for ACL-disconnect and adapter-state broadcasts while the link lasts.
			if (bondReceiver == null) { // create only once
				bondReceiver = new BtStateReceiver(); 
			}
			IntentFilter disconnectIntent = new IntentFilter();
			disconnectIntent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			disconnectIntent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			appContext.registerReceiver(bondReceiver, disconnectIntent);
			
			// Started only after the streams are set, because the reader reads inputStream at
			// once.
			startReader();
		} catch (Exception e) {
			e.printStackTrace();
			connectingAddress = null;
			GLCommDebug.error(TAG, "BT connect fail...");
			// Any failure here tears down partial state; if disconnect itself fails, its
			// CommException(4) propagates instead of code 1.
			disconnect();
			throw new CommException(1);
		}
	}

	/**
	 * Closes the socket if it is still not connected when the connect timeout expires.
	 */
	public void checkResult() {
		// Reused while it exists; connect nulls it after cancelling, so the next connect gets a
		// new Timer.
		if (connectTimer == null) {
			connectTimer = new Timer();
		}
		connectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (socket != null && !socketConnected) {
					GLCommDebug.error(TAG, "bt socket connect timeout,socket#close");
					try {
						socket.close();
					} catch (IOException ex) {
					}
				}
			}
		}, connectTimeoutMillis);
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		// Reflects only the connected flag, which disconnect clears, including when the receiver
		// sees the link drop.
		if (connected) {
			return IComm.EConnectStatus.CONNECTED;
		}
		return IComm.EConnectStatus.DISCONNECTED;
	}

	@Override
	public void disconnect() throws CommException {
		GLCommDebug.debug(TAG, ">>>disconnect");
		// Set before taking the lock so a recv loop holding the monitor stops and releases it
		// instead of running to its timeout.
		recvCancelled = true;
		synchronized (this) {
			try {
				if (bluetoothAdapter != null) {
					bluetoothAdapter.cancelDiscovery();
				}
				if (socket != null) {
					// Closing the socket also ends the reader's blocked read with an exception,
					// which it records in readError.
					socket.close();
					socket = null;
					GLCommDebug.debug(TAG, "bt closed");
				}
				if (bondReceiver != null) {
					appContext.unregisterReceiver(bondReceiver);
					bondReceiver = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommException(4);
			} finally {
				// Cleared even when closing fails, so a later connect starts from scratch.
				inputStream = null;
				outputStream = null;
				connected = false;
				lastConnectedAddress = null;
				bondReceiver = null;
				bluetoothAdapter = null;
				GLCommDebug.debug(TAG, "close finally");
			}
		}
	}

	@Override
	public synchronized void send(final byte[] data) throws CommException {
		GLCommDebug.debug(TAG, ">>>send");
		// Null or empty data returns without writing only on a live link; without one every call
		// throws code 2.
		if (connected && outputStream != null) {
			if (data == null || data.length == 0) {
				GLCommDebug.debug(TAG, "no data, noting to do");
				return;
			}
		} else {
			GLCommDebug.warn(TAG, "not connected");
			throw new CommException(2);
		}
		try {
			outputStream.write(data); 
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(2);
		}
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.debug(TAG, ">>>recv, expLen=" + expLen);
		// A null ringBuffer means the reader thread died after a read error and released its
		// buffer.
		if (!connected || ringBuffer == null) {
			GLCommDebug.error(TAG, "not connected or recv thread has terminated");
			throw new CommException(3);
		}
		if (expLen <= 0) {
			return new byte[0];
		}
		
		startReader();
	
		byte[] buf = new byte[expLen];
		int len = 0;
		try {
			// block, timeout or cursor >= buffer.length or app-cancelled
			long countDown = getRecvTimeout();
			long end = System.currentTimeMillis() + countDown;
			recvCancelled = false;
			int cLen = 0;
			int totalLen = 0;
			// Polls the ring buffer, yielding between reads, until expLen bytes arrive or the
			// receive timeout passes, then returns what it has. Example: expLen 10 with 4 bytes in
			// time gives a 4-byte array; no data gives an empty one.
			while (totalLen < expLen && System.currentTimeMillis() < end) {
				if (recvCancelled) {
					GLCommDebug.warn(TAG, "recv terminated! currently recved " + totalLen);
					throw new CommException(7);
				}
				cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
				totalLen += cLen;
				Thread.yield();
				// A reader failure during the wait surfaces here and the catch below maps it to
				// code 3.
				if(readError != null)
					throw readError;
			}
			if (totalLen == 0) {
				GLCommDebug.warn(TAG, "recv nothing");
			}
			len = totalLen;
			byte[] ret = new byte[len];
			System.arraycopy(buf, 0, ret, 0, len); 
			return ret;
		} catch (CommException ce) {
			ce.printStackTrace();
			// Cancellation keeps code 7 so callers can tell it from other receive failures, which
			// become code 3.
			if (ce.getErrCode() == 7) {
				throw ce;
			} else {
				throw new CommException(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.debug(TAG, ">>>recvNonBlocking");
		if (!connected || ringBuffer == null) {
			GLCommDebug.error(TAG, "not connected or recv thread has terminated");
			throw new CommException(3);
		}
		try {
			if (ringBuffer != null) {
				return ringBuffer.read();
			}
			return new byte[0];
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}
	}

	@Override
	public void reset() {
		GLCommDebug.debug(TAG, ">>>reset");
		// Setting the flag first lets a running recv leave the monitor so the buffer can be
		// cleared under the lock.
		recvCancelled = true;
		synchronized (this) {
			try {
				if (ringBuffer != null) {
					ringBuffer.reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cancelRecv() {
		GLCommDebug.debug(TAG, ">>>cancelRecv");
		recvCancelled = true;
	}

	private boolean bondDevice(String mac, String pin) throws Exception {
		// The pin is only logged; createBond receives the device alone.
		GLCommDebug.debug(TAG, "try to bond to " + mac + " with pin " + pin);
		// Exceptions from createBond propagate, and connect treats them like a false result: pause
		// and retry.
		if (!BluetoothBondUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
			GLCommDebug.error(TAG, "createBond failed");
			return false;
		}
		return true;
	}

	private class BtStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// BOND_BONDING is an intermediate state and does not end the wait.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					GLCommDebug.debug(TAG, "state bond_none");
					bondResultWaiter.setResultKnown();
					break;
				case BluetoothDevice.BOND_BONDING:
					GLCommDebug.debug(TAG, "state bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					GLCommDebug.debug(TAG, "state bonded");
					bondResultWaiter.setResultKnown();
					break;
				}
			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				GLCommDebug.debug(TAG, "received paring request");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				GLCommDebug.debug(TAG, "bluetootch disconnected broadcast received for " + device.getAddress());
				GLCommDebug.debug(TAG, "btLastConnectedAddr is " + lastConnectedAddress
						+ ", btConnectingAddr is " + connectingAddress);
				// Drops the link only for the address connected or being connected; broadcasts for
				// other devices are logged and ignored.
				if (device.getAddress().equals(lastConnectedAddress)
						|| device.getAddress().equals(connectingAddress)) {
					try {
						disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					GLCommDebug.debug(TAG, "ignored, i'm " + lastConnectedAddress);
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				GLCommDebug.debug(TAG, "bluetooth state is changed");
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
					case BluetoothAdapter.STATE_OFF:
					case BluetoothAdapter.STATE_TURNING_OFF:
						GLCommDebug.error(TAG, "bluetooth is off or is turning off");
						try {
							disconnect();
						} catch (CommException ce) {
							ce.printStackTrace();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/*
	 * A background thread reads the socket and caches the received data in a ring buffer.
	 */
	private Exception readError = null;
	private BtReadThread readThread = null;
	private RingBuffer ringBuffer;
	private ConditionVariable readyCondition;

	private void startReader() {
		// if the reader failed, start it again
		if(readError != null) {
			readThread = null;
			readError = null;
		}
		if (readThread == null) { // start only once
			readThread = new BtReadThread();
			readyCondition = new ConditionVariable();
			readThread.start();
			// Waits up to 2000 ms for the new thread to signal it is running before returning.
			readyCondition.block(2000); 
		}
	}

	class BtReadThread extends Thread {
		private byte[] buffer = new byte[10240];

		public BtReadThread() {
			// Created in the caller's thread, so the buffer exists before start returns and recv's
			// null check passes.
			ringBuffer = new RingBuffer(10240);
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				if (readyCondition != null) {
					readyCondition.open();
				}
				int len;
				while (true) {
					len = inputStream.read(buffer);
					// A negative count marks end of stream; raising an error stops the reader the
					// same way as any other failure.
					if (len < 0) {
						throw new IOException("input stream read error: " + len);
					}
					ringBuffer.write(buffer, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The error is kept for recv and startReader, and dropping the buffer makes later
				// recv and recvNonBlocking calls report code 3.
				readError = e;
				buffer = null;
				ringBuffer = null;
			}
		}
	}

	@Override
	public synchronized void setBleWriteType(WriteType writeType) {
	}

	@Override
	public int getBleWriteTypeSupported() {
		return 0;
	}
}
