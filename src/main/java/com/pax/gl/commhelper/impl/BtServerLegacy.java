/*
 * Non-singleton RFCOMM server with the same accept loop and shutdown thread as BtServer, but with
 * no discoverable request, no connection tracking and no main-thread handler. Listener callbacks
 * run directly on whichever thread raises them: the caller of start, the accept thread, a pool
 * worker or the shutdown thread. maxTaskNum sizes the pool, which bounds how many peer tasks run
 * at once.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.IBtServer;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class BtServerLegacy implements IBtServer {
	private static final String TAG = BtServerLegacy.class.getSimpleName();

	public BtServerLegacy(Context ctx, int maxTasks, IListener lsnr) {
		this.context = ctx;
		this.maxTaskNum = maxTasks;
		this.listener = lsnr;
	}

	private int maxTaskNum;
	private IListener listener;
	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Non-null from start until listening fails or shutdown finishes; start refuses while it is
	 * set.
	 */
	private volatile Thread acceptThread;
	private volatile Thread shutdownThread;

	private final String NAME = "CommBterver";
	private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	volatile BluetoothServerSocket serverSocket = null;
	volatile ExecutorService executor = null;

	@Override
	public synchronized void start() {
		// These two errors are reported synchronously on the caller's thread while holding the
		// lock.
		if (shutdownThread != null) {
			if (listener != null) {
				listener.onError(IListener.ServerError.ERROR_IS_SHUTTING_DOWN);
			}
			return;
		}

		if (acceptThread != null) {
			if (listener != null) {
				listener.onError(IListener.ServerError.ERROR_IS_RUNNING);
			}
			return;
		}
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (maxTaskNum < 1) {
					GLCommDebug.error(TAG, "server config error!");
					acceptThread = null;
					if (listener != null) {
						listener.onError(IListener.ServerError.ERROR_PARAM);
					}
					return;
				}

				// getDefaultAdapter gives null on devices without Bluetooth; the resulting
				// exception lands in the same catch, so that case also ends as ERROR_LISTENING.
				try {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, serviceUuid);
				} catch (Exception e) {
					e.printStackTrace();
					acceptThread = null;
					if (listener != null) {
						listener.onError(IListener.ServerError.ERROR_LISTENING);
					}

					return;
				}

				executor = Executors.newFixedThreadPool(maxTaskNum);
				if (listener != null) {
					listener.onServerStarted();
				}

				while (true) {
					BluetoothSocket socket = null;
					GLCommDebug.debug(TAG, "start accept");
					try {
						socket = serverSocket.accept();
					} catch (Exception e) {
						GLCommDebug.debug(TAG, " accept exception");
						try {
							serverSocket.close();
						} catch (Exception ec) {
							ec.printStackTrace();
						}
						// Not through shutdown (which shuts the executor down first), e.g. Bluetooth
						// switched off: this start ends here, so start can run again.
						if (!executor.isShutdown()) {
							executor.shutdown();
							acceptThread = null;
							if (listener != null) {
								listener.onError(IListener.ServerError.ERROR_LISTENING);
							}
						}
						return;
					}

					GLCommDebug.debug(TAG, "accepted new socket");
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
					// Example: with maxTaskNum 1, a second peer's task waits in the pool queue
					// until the first onPeerConnected call returns.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onPeerConnected(new BtComm(context, socketPeer), socketPeer);
							} else {
								try {
									socketPeer.close(); // nobody to hand the peer to
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});

				}
			}
		});

		acceptThread.start();
	}

	@Override
	public synchronized void shutdown() {
		if (shutdownThread != null) {
			return; // already shutting down
		}

		shutdownThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (serverSocket == null) {
					shutdownThread = null;
					acceptThread = null;
					if (listener != null) {
						listener.onServerStopped();
					}
					return;
				}

				GLCommDebug.info(TAG, "shutting down...");
				if (listener != null) {
					listener.onServerShuttingDown();
				}

				// Shutting the pool down first lets the accept loop's exception path see
				// isShutdown and exit quietly; the wait lasts until every running onPeerConnected
				// returns.
				executor.shutdown();

				try {
					while (!executor.isTerminated()) {
						executor.awaitTermination(3, TimeUnit.SECONDS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					shutdownThread = null;
					acceptThread = null;

					if (listener != null) {
						listener.onServerStopped();
					}
				}
			}
		});

		shutdownThread.start();
	}
}
