/*
 * Entry point that builds every link, server, HTTP client and key store of the library.
 * getInstance keeps one instance bound to an application context. Each create method passes that
 * context to a new implementation object. The Bluetooth server, the BLE server and the scanner are
 * the exceptions, coming from process-wide singletons.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.ISslKeyStore;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The library's way in: one create method per kind of link or server. All of them use the
 * application context of the context given to getInstance.
 */
public class PaxGLComm {
	/**
	 * Replaced when getInstance is called with another application's context, so earlier callers
	 * keep the old instance.
	 */
	private static PaxGLComm instance;
	private final Context context;

	private PaxGLComm(Context context) {
		this.context = context;
	}

	/**
	 * @return the instance for this context's application (a new application gets a new one)
	 */
	public static synchronized PaxGLComm getInstance(Context context) {
		// Reducing to the application context lets activities of one app share an instance and
		// keeps any activity from being held by it.
		Context app = context.getApplicationContext();
		// Compared by identity, so a different application context object gives a fresh instance.
		if (instance == null || instance.context != app) {
			instance = new PaxGLComm(app);
		}
		return instance;
	}

	/** Resolves host (name or IP address) with port. */
	public static SocketAddress createSocketAddress(String host, int port) {
		// Resolution happens here and may block; a name that cannot be resolved gives an
		// unresolved address, and a port outside 0 to 65535 throws IllegalArgumentException.
		return new InetSocketAddress(host, port);
	}

	public ICommUsbHost createUsbHost() {
		return new UsbCommHost(context);
	}

	/** Classic Bluetooth (SPP) client; bonds first when the device is not bonded. */
	public ICommBt createBt(String mac) {
		return new BluetoothComm(context, mac);
	}

	public ICommBt createBle(String mac) {
		return new BluetoothLeClient(context, mac);
	}

	public ICommBt createBle(String mac, ICommBt.IBleClientListener listener) {
		return new BluetoothLeClient(context, mac, listener);
	}

	public ICommTcpClient createTcpClient(String host, int port) {
		return new NioTcpClient(context, host, port);
	}

	public IServer createTcpServer(int port, int maxTaskNum, IServer.ITcpServerListener listener) {
		return new TcpServer(context, port, maxTaskNum, listener);
	}

	/** The process-wide Bluetooth server: the arguments of the first call are kept. */
	public IServer createBtServer(int maxTaskNum, IServer.IBtServerListener listener) {
		return BtServer.getInstance(context, maxTaskNum, listener);
	}

	/** A Bluetooth server that calls its listener on its own threads. */
	public IBtServer createBtServerLegacy(int maxTaskNum, IBtServer.IListener listener) {
		return new BtServerLegacy(context, maxTaskNum, listener);
	}

	/** The process-wide BLE server: the arguments of the first call are kept. */
	public IServer createBleServer(int maxTaskNum, IServer.IBleServerListener listener) {
		return BleServer.getInstance(context, maxTaskNum, listener);
	}

	/** The process-wide scanner, set to this context. */
	public IBtScanner getBtScanner() {
		BtScanner scanner = BtScanner.getInstance();
		// The shared scanner's context is reset on every call, so the context of the latest caller
		// wins.
		scanner.setContext(context);
		return scanner;
	}

	public IHttpClient createHttpClient() {
		return new CommHttpClient(context);
	}

	public IHttpsClient createHttpsClient(ISslKeyStore keyStore) {
		return new CommHttpsClient(context, keyStore);
	}

	public ISslKeyStore createSslKeyStore() {
		return new SslKeyStoreLoader(context);
	}
}
