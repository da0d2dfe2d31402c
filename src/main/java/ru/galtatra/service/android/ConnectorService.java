/*
 * Runs the HTTP server for the life of an Android started service: the settings are read and the
 * server started in onCreate, and the server is stopped in onDestroy.
 */
package ru.galtatra.service.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.text.ParseException;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.logging.Log;

/**
 * Start of the service on Android. It hands its Context to FactoryCommunication, so a COM
 * connection is the USB terminal that USBFactory finds, reads the settings shipped on the class
 * path (ServiceMain.readSettings) with the connection set to COM, and runs the HTTP server until
 * it is destroyed. The server starts its own threads, so onCreate does not block.
 */
public class ConnectorService extends Service {
    private static Log logger = Log.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
        // The Context is handed over before the server starts, so it is in place for every COM
        // connection made afterwards.
        FactoryCommunication.getInstance().setContext(this);
        ServiceParameters parameters;
        try {
            // main never runs here, so settingsPath stays null. The class path copy is read, and
            // terminal files are looked for in the working folder.
            parameters = ServiceMain.readSettings();
        } catch (IOException | ParseException | RuntimeException e) {
            logger.e("Settings cannot be read", e);
            // A settings failure stops the service without ever starting the server.
            stopSelf();
            return;
        }
        // на Android терминал подключён по USB
        parameters.setConnection(DeviceParameters.Connection.COM);
        ServiceHttpNanoServer.start(parameters);
    }

    @Override
    public void onDestroy() {
        // The server is stopped before the Service's own teardown runs.
        ServiceHttpNanoServer.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }
}
