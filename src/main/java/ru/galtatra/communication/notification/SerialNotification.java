/*
 * Watches one COM-connected decoder from a static daemon thread and calls its notification() once
 * the port disappears. subscribe() takes only an SADecoder whose parameters choose a COM
 * connection, and never on Android. It stores the port name and a regex built from it, then starts
 * the thread. The thread checks once a second: on Windows through the jssc port list filtered by
 * the regex, elsewhere by scanning /dev. All state is static, so there is one watcher per process.
 */
package ru.galtatra.communication.notification;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import jssc.SerialPortList;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

@Deprecated
public class SerialNotification  {
    private static final int DELAY = 1000; // ms
    private static Thread notificationThread = null;
    private static AtomicBoolean cancel = new AtomicBoolean(false);
    private static SADecoder saDecoder = null;
    private static Pattern pattern = null;
    private static String ComPortName = null;
    private static Utils.OSType os;
    private static Log logger = Log.getInstance();

    public static boolean subscribe(Object object) {
        os = Utils.getOSType();
        if(object instanceof SADecoder && notificationThread == null) {
            saDecoder = (SADecoder) object;
            DeviceParameters param = saDecoder.getParameters();
            if(param.getConnection() != DeviceParameters.Connection.COM || os == Utils.OSType.ANDROID)
                return false;
            ComPortName = param.getComPort();
            pattern = Pattern.compile(Utils.createRegexByPortName(ComPortName));
            cancel = new AtomicBoolean(false);
            notificationThread = getThread();
            notificationThread.setDaemon(true);
            notificationThread.start();
            return true;
        }
        return false;
    }

    public static Thread getThread() {
        // Each watcher keeps the flag it started with, so a later subscribe cannot revive it.
        final AtomicBoolean stop = cancel;
        return new Thread() {
            @Override
            public void run() {
                // Each pass sleeps first, so the port is first checked one second after start. The
                // continue keeps watching while the port is present; otherwise notification() runs
                // and break ends the thread.
                while(!stop.get()) {
                    try {
                        // An interrupt only shortens the wait; the pass still goes on to check the
                        // port.
                        Thread.sleep(DELAY);
                    } catch (InterruptedException ex) {
                    }
                    if(os == Utils.OSType.WINDOWS) {
                        String[] array = SerialPortList.getPortNames(pattern);
                        logger.e("notification count = " + array.length);
                        // The port counts as present only when the first name matched by the regex
                        // equals the configured name exactly.
                        if(array.length != 0 && array[0].equals(ComPortName)) {
                            continue;
                        }
                        saDecoder.notification();
                    } else {
                        if(checkPort(ComPortName)) {
                            continue;
                        }
                        saDecoder.notification();
                    }
                    break;
                }
            }
        };
    }

    /**
     * Looks for a /dev entry that is neither a directory nor a regular file, such as a device
     * node, whose name the regex finds and with which the configured name ends; for example,
     * ttyUSB0 matches /dev/ttyUSB0.
     */
    private static boolean checkPort(String portName) {
        String path = "/dev/";
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File files[] = dir.listFiles();
            if (files.length > 0) {
                String fileName;
                for (File file: files) {
                    fileName = file.getName();
                    if (!file.isDirectory() && !file.isFile()) {
                        if (pattern.matcher(fileName).find()) {
                            if (portName.endsWith(fileName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Raises the flag and forgets the thread without waiting; the thread sees the flag only at the
     * top of its next pass.
     */
    public static boolean unsubscribe() {
        if(notificationThread != null) {
            cancel.set(true);
            notificationThread = null;
            return true;
        }
        return false;
    }
}
