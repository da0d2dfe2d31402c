package ru.galtatra.communication.notification;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import ru.galtatra.connector.core.PosExchange;

public class PosExchangeNotification extends BaseNotification {
    private PosExchange object = null;
    private InputStream inputStream;

    @Override
    public boolean condition() {
        // object is set only by setObject(), so this must follow a successful setObject().
        return object.getInputStream() != null;
    }

    @Override
    public boolean check() {
        try {
            // This consumes a byte from the shared stream and discards it. A read timeout counts
            // as still connected; end of stream or any other IOException means the link dropped.
            if (inputStream.read() == -1) throw new IOException("end of stream");
        } catch (SocketTimeoutException e) {
        } catch (IOException ex) {
            object.notification();
            return false;
        }
        return true;
    }

    @Override
    public boolean setObject(Object object) {
        if(object instanceof PosExchange) {
            this.object = (PosExchange) object;
            this.inputStream = this.object.getInputStream();
            return true;
        }
        return false;
    }
}
