/*
 * Extends the terminal settings with the service's own, so one object configures both the HTTP
 * side and the default terminal.
 */
package ru.galtatra.parameters;

import java.net.SocketAddress;

/**
 * Settings of the service: its HTTP port and the cashier GUI's address, plus those of the
 * configured terminal.
 */
public class ServiceParameters extends DeviceParameters {

    private int serverPort = 8080;
    private SocketAddress ipAddressGUI = null; // null - no GUI, cashier requests are not shown

    public ServiceParameters() {
    }

    /**
     * super(other) copies the terminal settings first; a new field here needs a line below and one
     * in toString().
     */
    public ServiceParameters(ServiceParameters other) {
        super(other);
        serverPort = other.serverPort;
        ipAddressGUI = other.ipAddressGUI;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public SocketAddress getIpAddressGUI() {
        return ipAddressGUI;
    }

    public void setIpAddressGUI(SocketAddress ipAddressGUI) {
        this.ipAddressGUI = ipAddressGUI;
    }

    @Override
    public String toString() {
        // Service fields first, then the inherited list.
        return "serverPort=" + serverPort + ", ipAddressGUI=" + ipAddressGUI + ", " + super.toString();
    }
}
