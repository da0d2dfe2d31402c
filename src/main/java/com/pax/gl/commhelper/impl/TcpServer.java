/*
 * Runs a TCP listening server on a background thread and reports its life cycle to an
 * ITcpServerListener. start spawns a thread that checks port and maxTaskNum, binds a ServerSocket,
 * creates a fixed pool of maxTaskNum threads, posts STARTED and then accepts connections. Each
 * accepted Socket is wrapped in a SocketTcpComm inside a pool task, which posts CONNECTED. stop
 * spawns a thread that shuts the pool down, waits for its tasks, closes the server socket and
 * posts STOPPED. Both methods share startThread and stopThread as state, where non-null means
 * started or stopping. Every event goes through postEvent, so listener callbacks run on the main
 * thread.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.impl.BtServerEvents.CommEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

class TcpServer implements IServer {
	
	private Context context;
    private static final String TAG = TcpServer.class.getSimpleName();
	volatile ServerSocket serverSocket = null;
	volatile ExecutorService executorService = null;
	private int port;
	private int maxTaskNum;
	private ITcpServerListener listener;
	private volatile Thread startThread, stopThread;
	/**
	 * Bound to the main Looper, so posted events are dispatched on the main thread whichever
	 * thread posts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public TcpServer(Context context, int port, int maxTaskNum, ITcpServerListener listener) {
		this.context = context;
		this.port = port;
		this.maxTaskNum = maxTaskNum;
		this.listener = listener;
	}

	@Override
	public synchronized void start() {
		// startThread stays set until stop completes or the start fails, so a second start reports
		// ERROR_IS_RUNNING.
		if (stopThread != null) {
			postEvent(CommEvent.ERROR, null, 0, null, null, EServerError.ERROR_IS_SHUTTING_DOWN);
			return;
		}

		if (startThread != null) {
			postEvent(CommEvent.ERROR, null, 0, null, null, EServerError.ERROR_IS_RUNNING);
			return;
		}
		
		startThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Bad settings clear startThread so that a later start can run again.
				if (port <= 0 || maxTaskNum <= 0) {
					GLCommDebug.error(TAG, "server config error!");
					startThread = null;
					postEvent(CommEvent.ERROR, null, 0, null, null, EServerError.ERROR_PARAM);
					return;
				}

				try {//create listening serversocket
					// Binds on every local address; a failure such as the port already being in
					// use posts ERROR_LISTENING and clears startThread.
					serverSocket = new ServerSocket(port);
				} catch (Exception e1) {
					e1.printStackTrace();
					startThread = null;
					postEvent(CommEvent.ERROR, null, 0, null, null, EServerError.ERROR_LISTENING);
					return;
				}
				
				executorService = Executors.newFixedThreadPool(maxTaskNum);//thread pool size
				postEvent(CommEvent.STARTED, localIpAddresses(), port, null, null, null);

				// The loop ends only when the server socket is closed, accept throws, or the pool
				// has been shut down.
				while (true) {
					
					Socket socket = null;
					if (serverSocket.isClosed()) {
						GLCommDebug.warn(TAG, "server socket closed!");
						return;
					}

					try {
						// Blocks until a client connects; when stop closes serverSocket, this
						// throws and the loop returns.
						socket = serverSocket.accept();
					} catch (Exception e) {
						try {
							serverSocket.close();
						} catch (Exception ec) {
							ec.printStackTrace();
						}
						
						return;
					}
					
					GLCommDebug.info(TAG, "accepted new socket");
					// A connection accepted after stop has shut the pool down is closed unused,
					// and this thread waits for the pool to terminate before returning.
					if(executorService.isShutdown()){
						GLCommDebug.warn(TAG, "server is shuting down, do not launch new tasks!");
						
						try {
							serverSocket.close();
							if (socket != null)
								socket.close();
							
							try {
								GLCommDebug.warn(TAG, "wait executor terminate...");
								while(!executorService.isTerminated()){
									executorService.awaitTermination(3, TimeUnit.SECONDS);
								}
								GLCommDebug.warn(TAG, "executorService terminated, quit!");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					final Socket socketPeer = socket;
					// The task builds a SocketTcpComm, which starts its reader thread and waits up
					// to 2 s for it, then posts CONNECTED and returns. The pool size therefore
					// limits how many of these tasks run at once, not how many connections stay
					// open.
					executorService.execute(new Runnable() {
						public void run() {//task
							
							postEvent(CommEvent.CONNECTED, null, 0, 
									new SocketTcpComm(context, socketPeer), 
									socketPeer, null);
						}
					});
				}
			}
		});
		startThread.start();
	}

	@Override
	public synchronized void stop() {
		// A stop already in progress makes further calls do nothing.
		if(stopThread!=null)
			return;
		
		stopThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Nothing was bound yet, so this only clears both thread fields and reports
				// STOPPED.
				if(serverSocket == null) {
					stopThread = null;
					startThread = null;
					postEvent(CommEvent.STOPPED, null, 0, null, null, null);
					return;
				}
				
				GLCommDebug.warn(TAG, "shutting down...");
				postEvent(CommEvent.SHUTTINGDOWN, null, 0, null, null, null);
				// Already queued tasks still run, but no new ones are accepted; the wait below
				// repeats in 3 s slices until all tasks finish.
				executorService.shutdown();
				
				try {
					while(!executorService.isTerminated()){
						executorService.awaitTermination(3, TimeUnit.SECONDS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					// Closing here makes the accept loop's blocking accept throw, which ends the
					// start thread.
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally{
					// Both fields are cleared only now, so a start during shutdown gets
					// ERROR_IS_SHUTTING_DOWN and a start after it succeeds.
					stopThread = null;
					startThread = null;
					postEvent(CommEvent.STOPPED, null, 0, null, null, null);
				}
			}
		});
		stopThread.start();
	}

	/**
	 * Builds one entry per non-loopback IPv4 address, in the form display name, dash, address
	 * text. IPv6 addresses are skipped, and a SocketException returns whatever was gathered until
	 * then.
	 */
	private static List<String> localIpAddresses() {
		List<String> list = new ArrayList<String>();
		try {
			List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()) {
						String ipv4;
						if (InetAddressUtils.isIPv4Address((ipv4 = address.getHostAddress()))) {
							String id = ni.getDisplayName() + "-" + ipv4;
							list.add(id);
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return list;
	}

	private void dispatchEvent(final CommEvent event, final List<String> localAddresses, final int port, final IComm iComm, final Socket socket, final EServerError error) {
		// Events posted while no listener is set are dropped.
		if(listener==null)
			return;
		
		switch (event) {
		case STARTED:
			listener.onStarted(localAddresses, port);
			break;
			
		case CONNECTED:
			listener.onPeerConnected(iComm, socket);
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
	
	private void postEvent(final CommEvent event, final List<String> localAddresses, final int port, final IComm iComm, final Socket socket, final EServerError error) {
		// Arguments are captured as finals and dispatched later on the main thread, so callers
		// never block on the listener.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchEvent(event, localAddresses, port, iComm, socket, error);
			}
		});
	}
}
