/*
 * Watches a decoder's device. setObject() takes the decoder and its device, and condition() needs
 * that device. Each check() asks the device whether it is still attached; when it is not, the
 * decoder is notified and the returned false ends the watcher.
 */
package ru.galtatra.communication.notification;

import java.util.regex.Pattern;

import ru.galtatra.communication.IDevice;
import ru.galtatra.protocol.sa.SADecoder;

public class DeviceNotification extends BaseNotification {
    private SADecoder object = null;
    private IDevice device;
    private String ComPortName = null;
    private Pattern pattern = null;

    @Override
    public boolean condition() {
        return device != null;
    }

    @Override
    public boolean check() {
        if(device.checkDevice())
            return true;
        object.notification();
        return false;
    }

    @Override
    public boolean setObject(Object object) {
        if(object instanceof SADecoder) {
            this.object = (SADecoder) object;
            this.device = this.object.getDevice();
            return true;
        }
        return false;
    }
}
