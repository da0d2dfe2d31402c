/*
 * Implements IDevice over a TCP socket to the address in DeviceParameters. init() creates an
 * unconnected socket with a 100 ms read timeout, and open() connects it. read() calls open() first
 * and stops if it fails. close() resets both flags, so the next use needs init() again.
 */
package ru.galtatra.communication.pc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public class TcpClient implements IDevice {
	private ErrorNetwork error;
	private String addErrDescription;
	private Socket client;
	private boolean isInit;
	private boolean isOpen;
	private SocketAddress termAddr;
	private static Log logger = Log.getInstance();

	@Override
	public boolean init(IParameters param) { // проинициализировалось ли устройство
		if (!isInit) {
			DeviceParameters deviceParameters = null;
			if (param instanceof DeviceParameters) {
				deviceParameters = (DeviceParameters) param; // захватить из общих деталей параметры нужного устройства.
				termAddr = deviceParameters.getIpAddress();
				// A fresh socket is made for each init. The 100 ms timeout makes a read with no
				// incoming data end as TIMEOUT instead of blocking.
				client = new Socket();
				try {
					client.setSoTimeout(100);
				} catch (SocketException e) {
					logger.e(this.getClass().getName(), e);
				}
				logger.i(termAddr.toString());
				isInit = true;
				error = ErrorNetwork.OK;
			} else {
				error = ErrorNetwork.ERR_INIT_PARAMS;
			}
		}
		return isInit;
	}

	@Override
	public boolean open() {
		if (!isInit) {
			error = ErrorNetwork.NO_INIT;
		} else {
			if (isOpen) {
				// An already open client only resets error to OK; the socket is not checked again.
				error = ErrorNetwork.OK;
			} else {
				try {
					// No timeout is passed, so connect() blocks until the connection is made or
					// fails.
					client.connect(termAddr);
					client.setTcpNoDelay(false);
					isOpen = true;
				} catch (Exception ex) {
					error = ErrorNetwork.ERR_OPEN;
					addErrDescription = ex.getMessage();
				}
			}
		}
		return isOpen;
	}

	@Override
	public int read(byte[] read) {
		int result = -1;
		if(read == null || read.length <= 0) {
			error = ErrorNetwork.ERR_READ;
			return result;
		}
		if (open()) {
			try {
				// Caps the expected count at the socket's receive buffer size. One stream read may
				// return fewer bytes; for example, 5 of 64 are returned as 5 but marked ERR_READ,
				// and end of stream returns -1.
				int readBytes = Math.min(read.length, client.getReceiveBufferSize());
				if(readBytes > 0) {
					result = client.getInputStream().read(read);
					error = result == readBytes ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
				} else {
					error = ErrorNetwork.OK;
				}
			} catch (SocketException ex1) {
				error = ErrorNetwork.ERR_READ;
				addErrDescription = ex1.getMessage();
			} catch (SocketTimeoutException ex2) {
				// SocketTimeoutException does not extend SocketException, so a read timeout lands
				// here rather than in the branch above.
				error = ErrorNetwork.TIMEOUT;
				addErrDescription = ex2.getMessage();
			} catch(Exception ex3) {
				error = ErrorNetwork.ERR_READ;
				addErrDescription = ex3.getMessage();
			}
		}
		// Logs the whole array, and only when exactly the expected count arrived.
		if(error == ErrorNetwork.OK && result > 0) {
			logger.d("read", read);
		}
		return result;
	}

	/**
	 * Sends the whole array through the socket stream. A null array returns -1 and leaves error
	 * unchanged, while a client not marked open gives NO_OPEN.
	 */
	@Override
	public int write(byte[] write) {
		int result = -1;
		if (write != null) {
			if (isOpen) {
				try {
					client.getOutputStream().write(write);
					result = write.length;
					logger.d("written", write);
					error = ErrorNetwork.OK;
				} catch (SocketException e) {
					error = ErrorNetwork.ERR_WRITE;
					addErrDescription = e.getMessage();
				} catch (SocketTimeoutException ex2) {
					error = ErrorNetwork.TIMEOUT;
					addErrDescription = ex2.getMessage();
				} catch (Exception ex3) {
					error = ErrorNetwork.ERR_WRITE;
					addErrDescription = ex3.getMessage();
				}
			} else {
				error = ErrorNetwork.NO_OPEN;
			}
		}
		if (error == ErrorNetwork.OK && write != null) {
		}
		return result;
	}

	@Override
	public boolean close() {
		// Both branches clear the flags before closing the socket, so a failed close still leaves
		// the object uninitialised.
		if (isOpen) {
			try {
				if (client.isConnected()) {
					isOpen = false;
					isInit = false;
					client.close();
				}
			} catch (IOException e) {
				error = ErrorNetwork.ERR_CLOSE;
			}
		} else {
			if (isInit) {
				try {
					isOpen = false;
					isInit = false;
					client.close();
				} catch (IOException e) {
					error = ErrorNetwork.ERR_CLOSE;
				}
			}
		}
		return !isOpen;
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public String getName() {
		return this.termAddr == null ? "" : this.termAddr.toString();
	}

	@Override
	public String getErrorDescription() {
		// The text is returned as stored and is not cleared.
		return addErrDescription;
	}

	@Override
	public boolean isOpen() {
		return this.isOpen;
	}

	@Override
	public boolean isInit() {
		return this.isInit;
	}

    /**
     * Sleeps one second to pace a watcher and reports the device present; only an interrupt during
     * the sleep gives false.
     */
    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(1000);
            return true;
        } catch (InterruptedException ex1) {
        }
        return false;
    }
}
