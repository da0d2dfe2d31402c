/*
 * Process-wide registry that maps parameters to a shared IDevice. getCommunication picks a device
 * by connection type and caches it under "COM <port>", "IP <address>" or "USB <name>". It
 * initialises any device not yet initialised. freeOpenedCommunications closes and forgets every
 * device. Once a context is set, COM requests no longer return cached serial ports.
 */
package ru.galtatra.communication;

import java.util.HashMap;
import java.util.Map;

import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;

/**
 * Hands out one IDevice per port name, terminal address or USB device, so the local loop and the
 * requests share it (FactoryExchange keys exchanges by device and a COM port opens once). A device
 * that is not initialised is initialised with the given parameters.
 * <p/>
 * COM is a jssc serial port, IP a TCP client. Once an Android Context is set, COM is the USB
 * terminal that USBFactory finds. The context is kept as Object, so the desktop service runs
 * without Android classes.
 */
public class FactoryCommunication {
    private static final FactoryCommunication instance = new FactoryCommunication();
    /**
     * Keys carry a type prefix, so a COM port and an IP address with the same text never collide.
     */
    private final Map<String, IDevice> devices = new HashMap<>();
    /**
     * A non-null value switches every COM request to USB, whatever port the parameters name.
     */
    private Object context;

    private FactoryCommunication() {
    }

    public static FactoryCommunication getInstance() {
        return instance;
    }

    /**
     * @param context android.content.Context of the Android service
     */
    public synchronized void setContext(Object context) {
        this.context = context;
    }

    /**
     * @return the device for these parameters, or null when they name none
     */
    public synchronized IDevice getCommunication(IParameters param) {
        if (!(param instanceof DeviceParameters))
            return null;
        DeviceParameters parameters = (DeviceParameters) param;
        IDevice device = null;
        if (parameters.getConnection() == DeviceParameters.Connection.COM) {
            if (context != null)
                device = getUSBCommunication();
            else if (parameters.getComPort() != null) {
                device = devices.get("COM " + parameters.getComPort());
                // Assigns and stores in one expression, so the new Serial is both cached and
                // returned.
                if (device == null)
                    devices.put("COM " + parameters.getComPort(), device = new Serial());
            }
        } else if (parameters.getConnection() == DeviceParameters.Connection.IP && parameters.getIpAddress() != null) {
            device = devices.get("IP " + parameters.getIpAddress());
            if (device == null)
                devices.put("IP " + parameters.getIpAddress(), device = new TcpClient());
        }
        // A cached device is initialised only once; later parameters for the same key are not
        // applied while isInit is true.
        if (device != null && !device.isInit())
            device.init(param);
        return device;
    }

    /**
     * Only reached with an Android Context set.
     */
    private IDevice getUSBCommunication() {
        // USBFactory is asked on every call; a found device whose name is already cached is
        // dropped in favour of the cached one.
        IDevice found = USBFactory.getCommunication((android.content.Context) context, null);
        if (found == null)
            return null;
        String key = "USB " + found.getName();
        IDevice device = devices.get(key);
        if (device == null) {
            devices.put(key, found);
            device = found;
        }
        return device;
    }

    /**
     * Closes every device handed out and forgets them.
     */
    public synchronized void freeOpenedCommunications() {
        for (IDevice device : devices.values())
            device.close();
        devices.clear();
    }
}
