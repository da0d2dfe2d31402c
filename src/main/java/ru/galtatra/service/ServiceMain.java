/*
 * Loads the service settings into a ServiceParameters, configures the shared log from the same
 * file, and runs the HTTP server with the result. main sets settingsPath once, before any read,
 * and readSettings, updateScheduler and readConfig all resolve their files from it; while it is
 * null they use the class path copy and the working folder. readSettings parses the server keys,
 * then the device keys through apply, and only then touches the log, so a bad server or device
 * value leaves the log as it was. The static logPath records the folder the log writes to, so a
 * repeated read reopens the log only when the folder changes.
 */
package ru.galtatra.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Properties;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Start of the service: reads the settings, configures the log, starts the HTTP server and stops
 * it on shutdown.
 * <p/>
 * The settings are a Properties file whose keys are named after the parameter getters
 * (serverPort, connection, comPort, ipAddress, ipAddressGUI, waitPacket, waitACK, tripleACK,
 * hexFormat, controlSendData, controlSendDataTimeout, reconnectionDelay, timeout) and the log
 * setters (logLevel, logPath, logClearTime); an empty value leaves the default. The file is the
 * path given as first argument, else service.properties in the working folder, else the copy on
 * the class path. A terminal's own settings are the file &lt;terminalId&gt;.properties beside it
 * (in the working folder for the class path copy), with the same device keys.
 */
public class ServiceMain {
    public static final String SETTINGS_NAME = "service.properties";
    private static final String TERMINAL_SETTINGS_EXT = ".properties";
    private static Log logger = Log.getInstance();
    /**
     * Null while the copy on the class path is used.
     */
    private static String settingsPath;
    /**
     * The log folder in use: Log opens the day's file in its default folder first.
     */
    private static String logPath = Utils.getLogFolder();

    public static void main(String[] args) {
        if (args.length > 0)
            settingsPath = args[0];
        else if (new File(SETTINGS_NAME).isFile())
            settingsPath = SETTINGS_NAME;
        ServiceParameters parameters;
        try {
            parameters = readSettings();
        } catch (IOException | ParseException | RuntimeException e) {
            // RuntimeException also catches a NumberFormatException from a bad number and an
            // IllegalArgumentException from an unknown connection or log level name, so any bad
            // value ends the process with code 1.
            logger.e("Settings cannot be read " + (settingsPath == null ? SETTINGS_NAME : settingsPath), e);
            System.exit(1);
            // System.exit does not return, but the compiler needs this return before it treats
            // parameters as assigned below.
            return;
        }
        // The hook runs when the JVM shuts down, including through the System.exit below. In that
        // case stop is called on a server that has already stopped itself.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                ServiceHttpNanoServer.stop();
            }
        });
        ServiceHttpNanoServer.start(parameters);
        // the server stops itself when it cannot bind its port
        if (ServiceHttpNanoServer.getInstance().isStopped())
            System.exit(1);
    }

    /**
     * Reads the settings again and applies them to the log and the running server.
     */
    public static void updateScheduler() throws IOException, ParseException {
        // A read error goes to the caller. setConfig is reached only after readSettings returns,
        // so a failed read leaves the running server's config unchanged.
        ServiceHttpNanoServer.setConfig(readSettings());
    }

    /**
     * Applies the terminal's own settings file to parameters when that file exists.
     */
    public static void readConfig(DeviceParameters parameters, String terminalId) {
        // getAbsoluteFile gives a bare name such as service.properties a parent folder, because
        // getParentFile of the bare name alone is null.
        File folder = settingsPath == null ? new File(".") : new File(settingsPath).getAbsoluteFile().getParentFile();
        // For example, terminal T1 reads T1.properties from the same folder as the service
        // settings.
        File file = new File(folder, terminalId + TERMINAL_SETTINGS_EXT);
        if (!file.isFile())
            return;
        try (InputStream is = new FileInputStream(file)) {
            // apply sets keys one by one in its fixed order. A bad value stops it at that key: the
            // keys before it stay set on parameters, and the keys after it are skipped.
            apply(load(is), parameters);
            logger.i("Terminal settings " + file);
        } catch (IOException | ParseException | RuntimeException e) {
            logger.e("Terminal settings cannot be read " + file, e);
        }
    }

    /**
     * Reads the service settings and configures the log from them.
     */
    public static synchronized ServiceParameters readSettings() throws IOException, ParseException {
        Properties settings;
        // try-with-resources accepts a null resource and skips closing it. Only
        // getResourceAsStream can give null here, and the next check turns that into
        // FileNotFoundException.
        try (InputStream is = settingsPath != null ? new FileInputStream(settingsPath)
                : ServiceMain.class.getResourceAsStream("/" + SETTINGS_NAME)) {
            if (is == null)
                throw new FileNotFoundException(SETTINGS_NAME);
            settings = load(is);
        }
        ServiceParameters parameters = new ServiceParameters();
        String value;
        // Only the service file sets serverPort and ipAddressGUI, because readConfig passes
        // terminal files through apply alone.
        if ((value = get(settings, "serverPort")) != null)
            parameters.setServerPort(Integer.parseInt(value));
        if ((value = get(settings, "ipAddressGUI")) != null)
            parameters.setIpAddressGUI(Utils.parseInetSocketAddress(value, ":"));
        apply(settings, parameters);

        if ((value = get(settings, "logClearTime")) != null)
            logger.setLogClearTime(Integer.valueOf(value));
        // a second setLogPath on the same folder would open the day's file again under a new name
        if ((value = get(settings, "logPath")) != null
                && !new File(value).getAbsoluteFile().equals(new File(logPath).getAbsoluteFile())) {
            // logPath is updated only after setLogPath returns. If setLogPath throws, the next
            // read compares against the old folder and tries again.
            logger.setLogPath(value);
            logPath = value;
        }
        if ((value = get(settings, "logLevel")) != null)
            logger.setLogLevel(Log.LogLevel.valueOf(value.toUpperCase()));
        return parameters;
    }

    private static Properties load(InputStream is) throws IOException {
        Properties settings = new Properties();
        settings.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        return settings;
    }

    private static String get(Properties settings, String key) {
        String value = settings.getProperty(key);
        // The value is trimmed, so " 8080 " gives "8080". A blank or whitespace-only value gives
        // null, so the caller keeps the default.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static void apply(Properties settings, DeviceParameters parameters) throws ParseException {
        String value;
        if ((value = get(settings, "connection")) != null)
            parameters.setConnection(DeviceParameters.Connection.valueOf(value.toUpperCase()));
        if ((value = get(settings, "comPort")) != null)
            parameters.setComPort(value);
        if ((value = get(settings, "ipAddress")) != null)
            parameters.setIpAddress(Utils.parseInetSocketAddress(value, ":"));
        if ((value = get(settings, "waitPacket")) != null)
            parameters.setWaitPacket(Integer.parseInt(value));
        if ((value = get(settings, "waitACK")) != null)
            parameters.setWaitACK(Integer.parseInt(value));
        // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" give false.
        if ((value = get(settings, "tripleACK")) != null)
            parameters.setTripleACK(Boolean.parseBoolean(value));
        if ((value = get(settings, "hexFormat")) != null)
            parameters.setHexFormat(Boolean.parseBoolean(value));
        if ((value = get(settings, "controlSendData")) != null)
            parameters.setControlSendData(Boolean.parseBoolean(value));
        if ((value = get(settings, "controlSendDataTimeout")) != null)
            parameters.setControlSendDataTimeout(Integer.parseInt(value));
        if ((value = get(settings, "reconnectionDelay")) != null)
            parameters.setReconnectionDelay(Integer.parseInt(value));
        if ((value = get(settings, "timeout")) != null)
            parameters.setTimeout(Integer.parseInt(value));
    }
}
