/*
 * Runs a singleton RFCOMM server that accepts incoming Bluetooth connections on a dedicated accept
 * thread and hands each admitted socket to the listener wrapped in a BtComm. start checks the
 * adapter, asks for the device to be discoverable and launches the accept loop. stop runs a
 * separate shutdown thread that drains the worker pool, closes tracked peer sockets and then the
 * server socket. acceptThread and shutdownThread act as state flags, non-null meaning running or
 * stopping. Every listener callback goes through postEvent to the main looper.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.impl.ServerEvents.CommEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class BtServer implements IServer {
	private static final String TAG = BtServer.class.getSimpleName();

	/**
	 * Built once from the first caller's context, pool size and listener; later getInstance
	 * arguments are ignored.
	 */
	private static BtServer instance;
	private int maxTaskNum;
	private Context context;

	private BtServer(Context ctx, int maxTasks, IBtServerListener lsnr) {
		this.context = ctx;
		this.maxTaskNum = maxTasks;
		this.listener = lsnr;
	}

	public static synchronized BtServer getInstance(Context ctx, int maxTasks, IBtServerListener lsnr) {
		if (instance == null) {
			instance = new BtServer(ctx, maxTasks, lsnr);
		}
		return instance;
	}

	private IBtServerListener listener;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Non-null while a start is active; cleared by the accept thread on failure or by the shutdown
	 * thread.
	 */
	private volatile Thread acceptThread;
	private volatile Thread shutdownThread;
	volatile BluetoothServerSocket serverSocket = null;
	/**
	 * Its isShutdown state tells the accept loop whether an accept failure came from stop or from
	 * elsewhere.
	 */
	volatile ExecutorService executor = null;

	/**
	 * Bound to the main looper, so callbacks run on the main thread in the order posted, whichever
	 * thread raised them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Admitted peers not yet seen as disconnected; it caps live connections at maxTaskNum and is
	 * closed as a group by stop.
	 */
	private CopyOnWriteArraySet<BluetoothSocket> connectedSockets = new CopyOnWriteArraySet<>();

	@Override
	public synchronized void start() {
		if (shutdownThread != null) {
			postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_IS_SHUTTING_DOWN);
			return;
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERR_START);
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			GLCommDebug.info(TAG, "btAdapter isEnabled:false Please turn on Bluetooth");
			postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERR_START);
			return;
		}

		// make discoverable
		if (BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE != bluetoothAdapter.getScanMode()) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(discoverableIntent);
		}

		if (acceptThread != null) {
			GLCommDebug.debug(TAG, "server has been started, only request discoverable");
			postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_IS_RUNNING);
			return;
		}

		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A pool size below 1 would make newFixedThreadPool throw, so it is reported as
				// ERROR_PARAM instead.
				if (maxTaskNum < 1) {
					GLCommDebug.error(TAG, "server config error!");
					acceptThread = null;
					postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_PARAM);
					return;
				}

				// A secure listen is tried first and the insecure one on any exception;
				// ERROR_LISTENING is posted only when both fail.
				try {
					serverSocket =
							bluetoothAdapter.listenUsingRfcommWithServiceRecord(bluetoothAdapter.getName(), serviceUuid);
				} catch (Exception e) {
					GLCommDebug.info(TAG, "try listenUsingRfcommWithServiceRecord...");
					try {
						serverSocket =
								bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(bluetoothAdapter.getName(),
										serviceUuid);
					} catch (IOException e1) {
						e1.printStackTrace();
						e.printStackTrace();
						acceptThread = null;
						postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_LISTENING);
						return;
					}
				}
				executor = Executors.newFixedThreadPool(maxTaskNum);
				postEvent(CommEvent.STARTED, null, null, null);

				while (true) {
					BluetoothSocket socket = null;
					GLCommDebug.debug(TAG, "start accept");
					try {
						// Blocks until a peer connects or the server socket is closed; closing it
						// from stop is what unblocks this loop.
						socket = serverSocket.accept();
					} catch (Exception e) {
						GLCommDebug.debug(TAG, " accept exception");
						try {
							serverSocket.close();
						} catch (Exception ec) {
							ec.printStackTrace();
						}
						// Not through stop (which shuts the executor down first), e.g. Bluetooth
						// switched off: this start ends here, so start can run again.
						if (!executor.isShutdown()) {
							executor.shutdown();
							acceptThread = null;
							postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_LISTENING);
						}
						return;
					}

					GLCommDebug.debug(TAG, "accepted new socket");
					// A peer accepted after stop shut the pool down is closed unserved, and the
					// loop waits for running workers before leaving.
					if (executor.isShutdown()) {
						GLCommDebug.info(TAG, "server is shuting down, do not launch new tasks!");
						try {
							serverSocket.close();
							if (socket != null) {
								socket.close();
							}

							try {
								GLCommDebug.info(TAG, "wait executor terminate...");

								while (!executor.isTerminated()) {
									executor.awaitTermination(3, TimeUnit.SECONDS);
								}
								GLCommDebug.info(TAG, "executorService terminated, quit!");
							} catch (Exception e) {
								e.printStackTrace();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}

					final BluetoothSocket socketPeer = socket;
					// Example: with maxTaskNum 2 and two tracked peers still connected, a third is
					// closed with ERROR_MAX_CONNECTION and accepting continues.
					if (!admitConnection(socketPeer)) {
						postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_MAX_CONNECTION);
						try {
							socketPeer.close();
						} catch (IOException e) {
							e.printStackTrace();
							postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_COMMON);
						}
						continue;
					}
					// The worker only wraps the socket and posts CONNECTED; the socket stays
					// tracked until it disconnects or stop closes it.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							GLCommDebug.debug(TAG, "onPeerConnected, name= " + socketPeer.getRemoteDevice().getName());
							GLCommDebug.debug(TAG, "onPeerConnected, addr= " + socketPeer.getRemoteDevice().getAddress());
							postEvent(CommEvent.CONNECTED, new BtComm(context, socketPeer), socketPeer, null);
						}
					});

				}
			}
		});

		acceptThread.start();
	}

	@Override
	public synchronized void stop() {
		if (shutdownThread != null) {
			return; // already shutting down
		}

		shutdownThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// stop before any successful listen has nothing to close, so it just clears the
				// flags and reports STOPPED.
				if (serverSocket == null) {
					shutdownThread = null;
					acceptThread = null;
					postEvent(CommEvent.STOPPED, null, null, null);
					return;
				}

				GLCommDebug.info(TAG, "shutting down...");
				postEvent(CommEvent.SHUTTINGDOWN, null, null, null);

				// The pool is shut down before the server socket is closed, so the accept loop's
				// exception path sees isShutdown and exits without posting ERROR_LISTENING.
				executor.shutdown();

				try {
					while (!executor.isTerminated()) {
						executor.awaitTermination(3, TimeUnit.SECONDS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A failed close is reported as ERROR_IS_SHUTTING_DOWN, but the remaining sockets
				// are still closed.
				Iterator<BluetoothSocket> iter = connectedSockets.iterator();
				while (iter.hasNext()) {
					try {
						iter.next().close();
					} catch (IOException e) {
						e.printStackTrace();
						postEvent(CommEvent.ERROR, null, null, IServer.EServerError.ERROR_IS_SHUTTING_DOWN);
					}
				}

				connectedSockets.clear();

				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					shutdownThread = null;
					acceptThread = null;

					postEvent(CommEvent.STOPPED, null, null, null);
				}
			}
		});

		shutdownThread.start();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean admitConnection(BluetoothSocket s) {
		Iterator<BluetoothSocket> iterator = connectedSockets.iterator();

		// drop sockets whose peers have disconnected; the set's iterator is a snapshot
		while (iterator.hasNext()) {
			BluetoothSocket socket = iterator.next();
			if (!socket.isConnected()) {
				connectedSockets.remove(socket);
				continue;
			}
		}

		if (connectedSockets.size() >= maxTaskNum) {
			return false;
		}

		if (s.isConnected()) {
			connectedSockets.add(s);
			return true;
		}

		return false;
	}

	/**
	 * Events are dropped when there is no listener; each event uses only the argument that applies
	 * to it.
	 */
	private void dispatchEvent(final CommEvent e, final IComm i, final BluetoothSocket s,
			final IServer.EServerError error) {
		if (listener == null) {
			return;
		}
		switch (e) {
		case STARTED:
			listener.onStarted();
			break;
		case CONNECTED:
			listener.onPeerConnected(i, s);
			break;
		case SHUTTINGDOWN:
			listener.onShuttingDown();
			break;
		case STOPPED:
			listener.onStopped();
			break;
		case ERROR:
			listener.onError(error);
			break;
		default:
			break;
		}
	}

	private void postEvent(final CommEvent e, final IComm i, final BluetoothSocket s,
			final IServer.EServerError error) {
		mHandler.post(new Runnable() {
			public void run() {
				dispatchEvent(e, i, s, error);
			}
		});
	}
}
