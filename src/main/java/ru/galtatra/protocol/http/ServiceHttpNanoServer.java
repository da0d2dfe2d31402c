/*
 * Runs one shared service that answers GUI requests over HTTP through NanoHTTPD while a background
 * loop keeps reconnecting to a peripheral device and running exchanges with it. start stores the
 * parameters, creates a cached thread pool if none exists, then starts the HTTP server and the
 * device loop. Each HTTP request and each device session is handled by an ExchangeThreadNano built
 * from the same pool and CashierRequest. Static fields hold this shared state. stop cancels the
 * service, stops the server, frees opened communications and shuts the pool down.
 */
package ru.galtatra.protocol.http;

import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.logging.Log;

/**
 * Предоставляет HTTP интерфейс для связи с GUI
 */
public class ServiceHttpNanoServer {
	private static final String LOG_TAG = ServiceHttpNanoServer.class.getSimpleName();
	private static final int DELAY_SHUTDOWN = 5;
	private static final int DELAY_DEVICE_EXCHANGE = 1000;
	private static final int DELAY_DEVICE_NULL = 10000;
	private static final int DELAY_DEVICE_CANCEL = 1000;
	/**
	 * Both flags start true, so the service counts as idle until startHttpServer clears them. stop
	 * returns early while the cancelled flag is true, so calling stop before start or twice in a
	 * row does nothing.
	 */
	private final AtomicBoolean mCancelled = new AtomicBoolean(true);
	private final AtomicBoolean mStopped = new AtomicBoolean(true);
	private static NanoHTTPDImpl server = null;
	private static final Log logger = Log.getInstance();
	private static volatile ServiceParameters parameters;
	private static ServiceHttpNanoServer instance;
	private static CashierRequest cashierRequest;
	private static ExecutorService executorService = null;
	private static volatile Thread deviceThread;

	private ServiceHttpNanoServer() {
		// Installs a process-wide default handler, so it applies to every thread that has no
		// handler of its own, not only this service's threads.
		Thread.setDefaultUncaughtExceptionHandler(new ru.galtatra.threads.UncaughtExceptionHandler());
	}

	static class NanoHTTPDImpl extends NanoHTTPD {

		NanoHTTPDImpl(int port) {
			super(port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			Thread.currentThread().setName("http-" + Thread.currentThread().getId());
			ExchangeThreadNano exchangeThread =
					new ExchangeThreadNano(executorService, getCopyParameters(), cashierRequest, session);
			// call() runs on the request thread itself, so the response is read only after the
			// exchange finishes.
			DecodeStates result = exchangeThread.call();
			logger.i("ExchangeHttpHandler " + result);
			return exchangeThread.getResponse();
		}
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final boolean isStopped() {
		return mStopped.get();
	}

	public final void setStopped(boolean value) {
		mStopped.set(value);
	}

	private void cancel() {
		logger.e(LOG_TAG + " cancel");
		mCancelled.set(true);
	}

	/**
	 * Подключает/переподключает периферийные устройства
	 */
	private void openDevice() {
		try {
			deviceThread = new Thread() {
				@Override
				public void run() {
					IDevice device = null;
					Thread.currentThread().setName("local");
					logger.i(parameters.toString());
					// A restart starts another loop, so this one ends once it is not the current one.
					while (!isCancelled() && deviceThread == this) {
						DecodeStates result = null;
						try {
							FactoryCommunication fc = FactoryCommunication.getInstance();
							device = fc.getCommunication(getParameters());
							if (device != null && device.isInit()) {
								ExchangeThreadNano exchangeThread =
										new ExchangeThreadNano(executorService, getParameters(), cashierRequest, device);
								// The exchange runs on the same pool as this loop. Polling with a
								// one-second timeout lets the loop notice cancellation or a
								// replacement loop and close the exchange instead of blocking
								// forever.
								Future<DecodeStates> future = executorService.submit(exchangeThread);
								while (true) {
									// The exchange's own isCancelled check keeps close from being
									// repeated on every poll once the exchange reports itself
									// cancelled.
									if ((isCancelled() || deviceThread != this) && !exchangeThread.isCancelled()) {
										logger.d("future exchangeThread close");
										exchangeThread.close();
									}
									try {
										result = future.get(1, TimeUnit.SECONDS);
										break;
									} catch (TimeoutException tooE) {
										// обмен ещё не завершён, продолжаем ожидание
									}
								}
								logger.i("openDevice future get ServiceHttpNanoServer " + result);
							} else {
								if (device != null) {
									String str = device.getErrorDescription();
									logger.e("Device error" + (str != null ? str : device.getError().toString()));
									device = null;
								} else
									logger.e(IDevice.ErrorNetwork.ERR_INIT_PARAMS.toString());
							}
						} catch (InterruptedException | ExecutionException e) {
							logger.e(LOG_TAG, e);
						} catch (Exception e) {
							logger.e(LOG_TAG, e);
						} finally {
							// Chooses the delay before the next attempt: no device or DEVICE_BUSY
							// waits 10 s, CANCEL retries at once, anything else waits 1 s. After
							// an exception, result stays null, so a non-null device waits 1 s.
							try {
								if (device == null)
									Thread.sleep(DELAY_DEVICE_NULL);
								else if (result != DecodeStates.CANCEL) {
									if (result == DecodeStates.DEVICE_BUSY)
										Thread.sleep(DELAY_DEVICE_NULL);
									else
										Thread.sleep(DELAY_DEVICE_CANCEL);
								}
								// device is null here both when creation failed and after a failed
								// init, which cleared it. On a COM connection that triggers a port
								// search before the retry.
								if (device == null && getParameters().getConnection() == DeviceParameters.Connection.COM) {
									Serial.searchCOMPort(getParameters());
								}
							} catch (InterruptedException e) {
								logger.e(LOG_TAG, e);
							}
						}
					}
					logger.i("openDevice while is isCancelled() = " + isCancelled());
				}
			};
			deviceThread.setDaemon(true);
			// The Thread object is handed to the pool as a Runnable, so run executes on a pool
			// worker, and deviceThread only serves as the identity the loop compares itself with.
			executorService.execute(deviceThread);
			logger.e("openDevice deviceThread isDaemon = " + deviceThread.isDaemon());
		} catch (Exception e) {
			logger.e(LOG_TAG, e);
		}
	}

	private static ServiceParameters getCopyParameters() {
		return new ServiceParameters(parameters);
	}

	public static synchronized ServiceHttpNanoServer getInstance() {
		if (instance == null)
			instance = new ServiceHttpNanoServer();
		return instance;
	}

	private static ServiceParameters getParameters() {
		return parameters;
	}

	/**
	 * The same reference returns true with no change. A non-ServiceParameters returns false and
	 * keeps the current value. Example: setConfig(null) returns true while parameters is still
	 * null, because the reference check matches first.
	 */
	public static boolean setConfig(IParameters param) {
		if (parameters == param)
			return true;
		if (param instanceof ServiceParameters) {
			parameters = (ServiceParameters) param;
			return true;
		}
		return false;
	}

	/**
	 * A null param is accepted only when parameters were set earlier. The pool is recreated here
	 * after stop has cleared it.
	 */
	public static synchronized void start(IParameters param) throws IllegalArgumentException {
		ServiceHttpNanoServer service = getInstance();
		if (param != null) {
			if (!setConfig(param))
				throw new IllegalArgumentException("bad instance of parameters");
		} else if (getParameters() == null)
			throw new IllegalArgumentException("parameters cannot be initialized");
		if (executorService == null) {
			executorService = Executors.newCachedThreadPool();
		}
		logger.i("Version 2.0.8.2");
		service.startHttpServer();
	}

	private void startHttpServer() {
		try {
			mCancelled.set(false);
			mStopped.set(false);
			// The server is created once and kept after stop, so a later start reuses the port
			// chosen on the first call even if the parameters changed.
			if (server == null)
				server = new NanoHTTPDImpl(getParameters().getServerPort());
			logger.i("Start server " + getParameters().getServerPort());
			try {
				// If construction throws, cashierRequest keeps its previous value, possibly null,
				// and startup continues.
				cashierRequest = new CashierRequest(getParameters().getIpAddressGUI());
			} catch (IllegalArgumentException e) {
				logger.e("GUI " + e.getMessage());
			}
			server.setAsyncRunner(new BoundRunner(executorService));
			server.start(5000, false);
			openDevice();
		} catch (NullPointerException nptrE) {
			logger.e(LOG_TAG, nptrE);
		} catch (BindException bindE) {
			logger.e(LOG_TAG, bindE);
			stop();
			logger.e("HTTP server cannot bind to port! Service stopped.");
		} catch (IOException ioE) {
			logger.e(LOG_TAG, ioE);
		}
	}

	public static synchronized void stop() {
		ServiceHttpNanoServer service = getInstance();
		if (service == null || server == null || service.mCancelled.get()) {
			return;
		}
		service.cancel();
		logger.e(service.toString() + " stop");
		if (deviceThread != null) {
			logger.e("deviceThread " + deviceThread.isAlive() + " " + deviceThread.isInterrupted() + " " + deviceThread.isDaemon());
		}
		server.stop();
		logger.e("server " + service + " stop OK");
		FactoryCommunication fc = FactoryCommunication.getInstance();
		if (fc != null) {
			fc.freeOpenedCommunications();
			logger.e("FactoryCommunications free'd");
		}
		if (executorService != null) {
			// shutdown does not interrupt running tasks; the device loop ends on its own by seeing
			// the cancelled flag, possibly after finishing a sleep of up to 10 s. Clearing the
			// field makes the next start create a fresh pool.
			executorService.shutdown();
			executorService = null;
			logger.e("executorService shutdown");
		}
		service.setStopped(true);
	}
}
