/*
 * Plain holder of per-terminal settings with their defaults. The copy constructor lets a caller
 * derive a changed set without touching the original, and the setters store values without checks.
 */
package ru.galtatra.parameters;

import java.net.InetSocketAddress;

/**
 * Settings of the link to one terminal and of the exchange with it. Times are in seconds.
 */
public class DeviceParameters implements IParameters {

    public enum Connection {
        COM, IP
    }

    /**
     * COM by default, so a new object describes a serial link at 115200 baud until it is told
     * otherwise.
     */
    private Connection connection = Connection.COM;
    private String comPort = null;
    private int baudrate = 115200;
    private InetSocketAddress ipAddress = null;
    /**
     * Held as Integer but only ever set from int, so getWaitPacket(), getWaitACK() and
     * getReconnectionDelay() never return null.
     */
    private Integer waitPacket = 60;      // wait for the terminal's next packet
    private Integer waitACK = 5;          // wait for ACK after a sent packet
    /**
     * Seconds here; CustomCommand.setReconnectionDelay() takes milliseconds.
     */
    private Integer reconnectionDelay = 5; // pause before a custom command connects again
    private boolean tripleACK = false;
    private boolean hexFormat = true;
    private int timeout = 0;              // deadline of a request, 0 - none
    private boolean controlSendData = false;
    private int controlSendDataTimeout = 60; // wait for the confirming request
    private String sessionID = "";

    public DeviceParameters() {
    }

    /**
     * Copies field by field. Every value is primitive or immutable (String and InetSocketAddress),
     * so the copy shares nothing that can change. A new field must be added here and in
     * toString().
     */
    public DeviceParameters(DeviceParameters other) {
        connection = other.connection;
        comPort = other.comPort;
        baudrate = other.baudrate;
        ipAddress = other.ipAddress;
        waitPacket = other.waitPacket;
        waitACK = other.waitACK;
        reconnectionDelay = other.reconnectionDelay;
        tripleACK = other.tripleACK;
        hexFormat = other.hexFormat;
        timeout = other.timeout;
        controlSendData = other.controlSendData;
        controlSendDataTimeout = other.controlSendDataTimeout;
        sessionID = other.sessionID;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the port name, e.g. "/dev/ttyUSB0" or "COM3"
     */
    public String getComPort() {
        return comPort;
    }

    /**
     * Stored as given; setComPortNumber() overwrites it with a COM name.
     */
    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    /**
     * Sets the Windows port with this number, e.g. 3 gives "COM3".
     */
    public void setComPortNumber(int number) {
        // There is no range check, so 0 or a negative number still gives a name.
        this.comPort = "COM" + number;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public InetSocketAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(InetSocketAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getWaitPacket() {
        return waitPacket;
    }

    public void setWaitPacket(int waitPacket) {
        this.waitPacket = waitPacket;
    }

    public Integer getWaitACK() {
        return waitACK;
    }

    public void setWaitACK(int waitACK) {
        this.waitACK = waitACK;
    }

    public Integer getReconnectionDelay() {
        return reconnectionDelay;
    }

    public void setReconnectionDelay(int reconnectionDelay) {
        this.reconnectionDelay = reconnectionDelay;
    }

    /**
     * @return true - three ACKs are sent before EOT, otherwise one
     */
    public boolean isTripleACK() {
        return tripleACK;
    }

    public void setTripleACK(boolean tripleACK) {
        this.tripleACK = tripleACK;
    }

    /**
     * @return true - fields that are not plain text go to XML as hex
     */
    public boolean isHexFormat() {
        return hexFormat;
    }

    public void setHexFormat(boolean hexFormat) {
        this.hexFormat = hexFormat;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return true - the terminal's reply is confirmed by a second request of the same session
     */
    public boolean isControlSendData() {
        return controlSendData;
    }

    public void setControlSendData(boolean controlSendData) {
        this.controlSendData = controlSendData;
    }

    public int getControlSendDataTimeout() {
        return controlSendDataTimeout;
    }

    public void setControlSendDataTimeout(int controlSendDataTimeout) {
        this.controlSendDataTimeout = controlSendDataTimeout;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Stored as given, null included; toString() then prints "null".
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public String toString() {
        // Lists every field, sessionID included, in declaration order; ServiceParameters appends
        // this to its own fields.
        return "connection=" + connection + ", comPort=" + comPort + ", baudrate=" + baudrate
                + ", ipAddress=" + ipAddress + ", waitPacket=" + waitPacket + ", waitACK=" + waitACK
                + ", reconnectionDelay=" + reconnectionDelay + ", tripleACK=" + tripleACK
                + ", hexFormat=" + hexFormat + ", timeout=" + timeout + ", controlSendData=" + controlSendData
                + ", controlSendDataTimeout=" + controlSendDataTimeout + ", sessionID=" + sessionID;
    }
}
