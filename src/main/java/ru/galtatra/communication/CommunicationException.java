/*
 * Checked exception for link failures, plus a static mapping from a device error to the
 * DecodeStates value reported for it.
 */
package ru.galtatra.communication;

import ru.galtatra.protocol.sa.enums.DecodeStates;

/**
 * Thrown when the link to the terminal cannot be initialised or opened.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    /**
     * A port that another program holds (jssc reports "Port busy") is DEVICE_BUSY; every other
     * failure is DEVICE_ERROR.
     */
    public static DecodeStates getTypeError(IDevice.ErrorNetwork error, String description) {
        // Example: ERR_OPEN with "Port BUSY" matches after lower-casing, while ERR_OPEN with a
        // null description gives DEVICE_ERROR.
        if (error == IDevice.ErrorNetwork.ERR_OPEN && description != null
                && description.toLowerCase().contains("busy"))
            return DecodeStates.DEVICE_BUSY;
        return DecodeStates.DEVICE_ERROR;
    }
}
