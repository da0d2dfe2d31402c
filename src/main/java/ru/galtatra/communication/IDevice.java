/*
 * Defines one interface for every terminal link, so the exchange code reads and writes through the
 * same calls whatever the transport. Failures are reported through return values and getError()
 * rather than checked exceptions.
 */
package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

/**
 * A link to the terminal (serial port, TCP socket or USB). init() must succeed before open();
 * getError() tells what the last call ran into.
 */
public interface IDevice {

    /**
     * Errors of the last operation on the link.
     */
    enum ErrorNetwork {
        /**
         * USBCommunication starts at NO_INIT, and init() there sets OK or ERR_INIT_PARAMS; read()
         * reports TIMEOUT after silence.
         */
        OK, NO_INIT, NO_OPEN, ERR_INIT_PARAMS, ERR_OPEN, ERR_READ, ERR_WRITE, ERR_CLOSE, TIMEOUT
    }

    boolean init(IParameters param);

    boolean open();

    /**
     * @return bytes read; 0 or -1 with getError() == TIMEOUT after about 100 ms of silence
     */
    int read(byte[] read);

    int write(byte[] write);

    boolean close();

    ErrorNetwork getError();

    String getName();

    /**
     * @return details of the last error, may be null
     */
    String getErrorDescription();

    boolean isOpen();

    boolean isInit();

    /**
     * Blocks about a second per call, so a watcher can call it in a loop.
     *
     * @return false once the device is gone
     */
    boolean checkDevice();
}
