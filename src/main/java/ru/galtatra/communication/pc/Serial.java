/*
 * Implements IDevice over a jssc serial port. init() checks that jssc lists the configured port,
 * open() opens it at 115200 8N1, and read() and write() move bytes while recording an ErrorNetwork
 * code and optional text. isInit and isOpen gate the calls, so init() must come before open();
 * close() clears both, so the cycle restarts. checkDevice() paces a watcher with a one-second
 * sleep. Static helpers fill ServiceParameters with a port found by USB IDs on Linux or by a WMIC
 * query on Windows.
 */
package ru.galtatra.communication.pc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Serial implements IDevice {
    /**
     * Upper bound on the bytes one read() call takes, whatever the caller's array size.
     */
    public static final int MAX_INPUT_BUFFER_SIZE = 2048;
    /**
     * Last outcome code; it starts as NO_INIT and is overwritten by each call, so read it right
     * after the call it describes.
     */
    private ErrorNetwork error = ErrorNetwork.NO_INIT;
    private boolean isInit = false;	// init ok
    private boolean isOpen = false;	// open ok
    private SerialPort serial = null;
    private String name = null;
    /**
     * Exception text from the latest failure; getErrorDescription() hands it out once and then
     * clears it.
     */
    private String addErrDescription;
    /**
     * Regex built from the port name, reused by checkDevice() to find the port again in the jssc
     * list.
     */
    private Pattern pattern;
    private static Log logger = Log.getInstance();

    // USB vendor IDs of supported Verifone and PAX terminals
    private static int verifoneVID = 0x11CA;
    private static int paxVID = 0x1234;

    /**
     * Product IDs that searchCOMPortLinux accepts along with either vendor ID; contains() is true
     * when any constant equals the value.
     */
    private enum PaxPID {
        ALL_PAX(0x0101);

        private final int value;

        PaxPID(int value) {
            this.value= value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int test) {
            for (PaxPID c : PaxPID.values()) {
                if (c.getValue() == test) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Second product-ID list for searchCOMPortLinux; a device passes if its ID is in either enum.
     */
    private enum VerifonePID {
        VxUART_680(0x0217),
        VxUART_520(0x0218),
        VxUART_820(0x0219),
        VxUART_805(0x0220),
        VxUART_825(0x0221),
        VxUART_52G(0x0222),
        VxUART_68C(0x0223),
        VxUART_68B(0x0225),
        VxUART_68W(0x0226),

        VxUART_52S(0x0227),
        VxUART_820D(0x0228),
        VxUART_805D(0x0229),
        VxUART_675(0x022A),
        VxUART_68G(0x022B),
        VxUART_67G(0x022C),
        VxUART_6903G(0x022D),
        VxUART_685(0x022E),

        VxUART_V200t_Composite(0xAAAA),
        VxUART_V200t_Serial(0x00000300);

        private final int value;

        VerifonePID(int value){
            this.value= value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int test) {
            for (VerifonePID c : VerifonePID.values()) {
                if (c.getValue() == test) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean init(IParameters param) {
        if (!isInit) {
            DeviceParameters deviceParameters = null;
            if (param instanceof DeviceParameters) {
                deviceParameters = (DeviceParameters) param;
                String comPortName = deviceParameters.getComPort();
                // The port is accepted only if the first name jssc lists for the regex equals the
                // configured name exactly; otherwise init fails with ERR_INIT_PARAMS, and the
                // message carries the regex text.
                String validRegexFromPortName = Utils.createRegexByPortName(comPortName);
                pattern = Pattern.compile(validRegexFromPortName);
                String portNamesByPattern[] = SerialPortList.getPortNames(pattern);
                if (portNamesByPattern.length > 0 && portNamesByPattern[0].equals(comPortName)) {
                    name = comPortName;
                    serial = new SerialPort(name);
                    isInit = true;
                    error = ErrorNetwork.OK;
                    pattern = Pattern.compile(Utils.createRegexByPortName(this.name));
                } else {
                    isInit = false;
                    error = ErrorNetwork.ERR_INIT_PARAMS;
                    addErrDescription = Serial.class.getSimpleName() + " port " + pattern + " not found";
                }
            } else {
                error = ErrorNetwork.ERR_INIT_PARAMS;
            }
        } else {
            // On a repeated init, threads whose names start with "local" do nothing. Other threads
            // read, log and drop whatever bytes are waiting in the port buffer.
            String threadName = Thread.currentThread().getName();
            if (!threadName.startsWith("local")) {
                try {
                    byte[] bytes = serial.readBytes();
                    if (bytes != null) {
                        logger.d("!!!! open read " + new String(bytes));
                    }
                } catch (SerialPortException ex) {
                    error = ErrorNetwork.ERR_OPEN;
                    addErrDescription = ex.getMessage();
                }
            }
        }
        return isInit;
    }

    @Override
    public boolean open() {
        if (!isInit) {
            error = ErrorNetwork.NO_INIT;
        } else {
            // When the port is already marked open, jssc is asked again. If the port was closed
            // underneath, isOpen is dropped and the call returns false with NO_OPEN.
            if (isOpen) {
                if (serial.isOpened()) {
                    error = ErrorNetwork.OK;
                } else {
                    isOpen = false;
                    error = ErrorNetwork.NO_OPEN;
                }
            } else {
                try {
                    if (!serial.isOpened()) {
                        if (isOpen = serial.openPort()) {
                            logger.d(getClass().getSimpleName() + " method: open");
                            // Line settings are fixed at 115200 baud, 8 data bits, 1 stop bit and
                            // no parity. Any bytes already waiting are read, logged and dropped
                            // before the first read().
                            serial.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                            error = ErrorNetwork.OK;
                            byte[] bytes = serial.readBytes();
                            if (bytes != null) {
                                logger.d("!!!! open read " + new String(bytes));
                            }
                        } else {
                            error = ErrorNetwork.ERR_OPEN;
                        }
                    }
                } catch (SerialPortException ex) {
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
        byte buffer[] = null;
        if (isOpen()) {
            error = ErrorNetwork.ERR_READ;
            try {
                int inputCount = serial.getInputBufferBytesCount();
                // Takes what is buffered, capped by the array and by MAX_INPUT_BUFFER_SIZE. With
                // nothing buffered it asks for a full array. For example, 10 buffered with a
                // 64-byte array gives 10, 0 buffered gives 64, and 5000 buffered with a 4096-byte
                // array gives 2048.
                int readBytes = Math.min(read.length, inputCount > 0 ? inputCount : read.length);
                readBytes = readBytes <= MAX_INPUT_BUFFER_SIZE ? readBytes : MAX_INPUT_BUFFER_SIZE;
                // jssc waits up to 100 ms for exactly that many bytes and otherwise throws
                // SerialPortTimeoutException, which becomes TIMEOUT and -1.
                buffer = serial.readBytes(readBytes, 100);
                // Only a buffer of the requested length is copied. The result is that length, so
                // callers must use the return value, not read.length.
                error = buffer != null && buffer.length == readBytes ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
                if(error == ErrorNetwork.OK) {
                    System.arraycopy(buffer, 0, read, 0, buffer.length);
                    result = buffer.length;
                }
            } catch (SerialPortTimeoutException ex) {
                error = ErrorNetwork.TIMEOUT;
            } catch (Exception ex) {
                error = ErrorNetwork.ERR_READ;
                addErrDescription = ex.getMessage();
            }
        } else {
            error = ErrorNetwork.NO_OPEN;
        }
        if (error == ErrorNetwork.OK && buffer != null) {
            logger.d("read", buffer);
        }
        return result;
    }

    /**
     * Returns write.length on success and -1 otherwise. A null array or a port not marked open
     * returns -1 without touching error.
     */
    @Override
    public int write(byte[] write) {
        int result = -1;
        if (write != null) {
            if (isOpen()) {
                try {
                    if (serial.writeBytes(write)) {
                        error = ErrorNetwork.OK;
                        result = write.length;
                        logger.d("written", write);
                    } else {
                        error = ErrorNetwork.ERR_WRITE;
                    }
                } catch (Exception ex) {
                    error = ErrorNetwork.ERR_WRITE;
                    addErrDescription = ex.getMessage();
                }
            }
        }
        return result;
    }

    /**
     * Waits in 100 ms steps until the output buffer drains, then closes. The finally block clears
     * both flags even on failure, so init() must run again before open(); with no port at all the
     * result is true.
     */
    @Override
    public boolean close() {
        if (serial != null) {
            try {
                if (serial.isOpened()) {
                    while (serial.getOutputBufferBytesCount() > 0) {
                        Thread.sleep(100L);
                    }
                    serial.closePort();
                }
            } catch (Exception ex) {
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = ex.getMessage();
                return false;
            } finally {
                isOpen = false;
                isInit = false;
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
        return name;
    }

	@Override
	public String getErrorDescription() {
		// Returns ". " followed by the stored text, or an empty string when there is none. Reading
		// clears the text, so a second call returns empty.
		StringBuilder description = new StringBuilder();
		if(addErrDescription != null) {
			description.append(". ");
			description.append(addErrDescription);
			addErrDescription = null;
		}
		return description.toString();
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
     * Sleeps one second first, which paces the watcher that calls this repeatedly. On Windows the
     * port must still be the first name listed for the regex; elsewhere jssc must answer both
     * buffer-count queries. A closed port, an exception or an interrupt gives false, and an
     * interrupt also restores the thread's interrupt flag.
     */
    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(1000);
            if(serial.isOpened()) {
                if(Utils.getOSType() == Utils.OSType.WINDOWS) {
                    String[] array = SerialPortList.getPortNames(pattern);
                    if(array.length > 0 && array[0].equals(name))
                        return true;
                } else {
                    if(serial.getOutputBufferBytesCount() >= 0 && serial.getInputBufferBytesCount() >= 0)
                        return true;
                }
            }
        } catch (SerialPortException ex1) {
            logger.e("Error checkDevice", ex1);
        } catch(InterruptedException ex2) {
            Thread.currentThread().interrupt();
        }
        logger.e("checkDevice");
        return false;
    }

    /**
     * Walks /sys/bus/usb/devices and keeps entries whose hex idVendor equals one of the two vendor
     * IDs and whose idProduct is in either enum. Inside each kept device it checks subdirectories
     * whose names contain the device's name for an entry named like a jssc port, directly or under
     * tty. The first hit goes to setComPort() and ends the search; with no hit, the parameters are
     * not changed.
     */
    public static void searchCOMPortLinux(ServiceParameters parameters) {
        String devices[] = SerialPortList.getPortNames();
        List<String> portStringList = new ArrayList<String>(devices.length);

        Collections.addAll(portStringList, devices);

        final File[] usbDevices = new File("/sys/bus/usb/devices").listFiles();
        for (File usbDevice : usbDevices) {
            String uvid = Utils.readOneLine(new File(usbDevice, "idVendor"));
            String upid = Utils.readOneLine(new File(usbDevice, "idProduct"));
            String name = Utils.readOneLine(new File(usbDevice, "product"));
            if (uvid == null || upid == null)
                continue;
            if (name == null)
                name = "USB Serial Port";
            int vid = 0;
            int pid = 0;
            try {
                vid = Integer.parseInt(uvid,16);
                pid = Integer.parseInt(upid,16);
            } catch(NumberFormatException ex) {
                // Unparsable IDs become 0, which matches neither vendor ID, so the entry is
                // skipped.
                pid = 0;
                vid = 0;
            }
            if (verifoneVID == vid || paxVID == vid) {
                if (!VerifonePID.contains(pid) && !PaxPID.contains(pid))
                    continue;
                String usbId = usbDevice.getName();
                for (File dev : usbDevice.listFiles()) {
                    if (dev.isDirectory() && dev.getName().contains(usbId)) {
                        for (String port : portStringList) {
                            // For example, port /dev/ttyACM0 gives ttyACM0, which is looked for as
                            // dev/ttyACM0 and as dev/tty/ttyACM0.
                            String pname = new File(port).getName();
                            File pfile = new File(dev, "tty");
                            if (new File(dev, pname).exists() || new File(pfile, pname).exists()) {
                                parameters.setComPort(port);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only for COM connections. It asks WMIC for Plug and Play devices whose caption contains
     * "(COM" and whose manufacturer matches the query, and prints their Name column.
     */
    private static void searchCOMPortWindows(ServiceParameters parameters) {
        if(parameters == null || parameters.getConnection() != DeviceParameters.Connection.COM) {
            return;
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(0, "WMIC");
        cmd.add("Path");
        cmd.add("Win32_PnPEntity");
        cmd.add("where");
        cmd.add("Caption like '%(COM%' AND (Manufacturer like '%veri%' OR Manufacturer like '%pax%')");
        cmd.add("get");
        cmd.add("Name");

        ProcessBuilder pb = new ProcessBuilder(cmd);
        try {
            Process process = pb.start();
            try (BufferedInputStream processReader = new BufferedInputStream(process.getInputStream());
                 BufferedInputStream errReader = new BufferedInputStream(process.getErrorStream())) {
                // Waits for WMIC to exit. stdout is parsed only when stderr is empty, and only the
                // bytes available at that moment are read.
                process.waitFor();
                if (errReader.read() == -1) {
                    byte[] buf = new byte[processReader.available()];
                    if (processReader.read(buf) > 0) {
                        String output = new String(buf, StandardCharsets.UTF_8);
                        String searchString = "(COM";
                        // Takes the digits after the first "(COM". For example, "USB Serial Device
                        // (COM7)" gives 7 for setComPortNumber(). With no "(COM" at all, indexOf
                        // gives -1, so start becomes 3.
                        int start = output.indexOf(searchString) + searchString.length();
                        int end = start;
                        while (end < output.length() && Character.isDigit(output.charAt(end))) {
                            end++;
                        }
                        if (end > start) {
                            int comPort = Integer.parseInt(output.substring(start, end));
                            parameters.setComPortNumber(comPort);
                        }
                    }
                }
            }
        } catch (IOException | NullPointerException | IndexOutOfBoundsException | SecurityException | InterruptedException e) {
            // Each caught failure only prints its message; setComPortNumber() is not reached.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Dispatches by OS. Android does nothing, and any other unlisted OS is reported by throwing
     * InterruptedException with the OS name.
     */
    public static void searchCOMPort(ServiceParameters parameters) throws InterruptedException {
    	Utils.OSType os = Utils.getOSType();
        switch (os) {
            case WINDOWS:
                searchCOMPortWindows(parameters);
                break;
            case LINUX:
                searchCOMPortLinux(parameters);
                break;
            case ANDROID:
            	break;
            default:
                throw new InterruptedException("No extended serial on " + os.name());
        }
    }

    /**
     * True when /dev holds an entry that is neither a directory nor a regular file and whose name
     * the given Serial's regex finds. A null regex or an empty /dev gives false.
     */
    private static boolean checkPort(Serial serial, String portName) {
        String path = "/dev/";
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File files[] = dir.listFiles();
            if (files.length > 0) {
                String fileName;
                for (File file: files) {
                    fileName = file.getName();
                    if (!file.isDirectory() && !file.isFile() && serial.pattern != null) {
                        if (serial.pattern.matcher(fileName).find()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
