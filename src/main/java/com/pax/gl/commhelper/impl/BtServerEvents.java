/*
 * Singleton holding the server event kinds and a host normaliser. formatIpAddress rewrites only
 * strings of exactly four dot-separated groups of one to three digits.
 */
package com.pax.gl.commhelper.impl;

/**
 * Events of the servers without peer-disconnect reports (TcpServer), and host text clean-up.
 */
class BtServerEvents {
	enum CommEvent {
		STARTED, CONNECTED, SHUTTINGDOWN, STOPPED, ERROR
	}

	private static final BtServerEvents instance = new BtServerEvents();

	static BtServerEvents getInstance() {
		return instance;
	}

	/**
	 * Trims the host and, for a dotted IPv4 address, drops leading zeros of each part
	 * ("192.168.001.010" gives "192.168.1.10"), which the resolver would refuse or read as octal.
	 * Other host names come back trimmed only.
	 */
	String formatIpAddress(String host) {
		if (host == null) {
			return null;
		}
		host = host.trim();
		if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return host;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : host.split("\\.")) {
			// Integer.parseInt drops the zeros, so "010" becomes "10"; a group such as "300"
			// passes unchanged, since only the digit count is checked.
			sb.append(sb.length() > 0 ? "." : "").append(Integer.parseInt(part));
		}
		return sb.toString();
	}
}
