package com.pax.gl.commhelper;

/**
 * A TCP client link.
 */
public interface ICommTcpClient extends IComm {
}
