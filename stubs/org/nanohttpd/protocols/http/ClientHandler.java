// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http;

import java.io.InputStream;
import java.net.Socket;

/**
 * Serves one client connection (run()) until it closes or close() is called: 2.3.1's client
 * handler, which tells the server's async runner closed() when it ends.
 */
public class ClientHandler extends fi.iki.elonen.NanoHTTPD.ClientHandler {

    ClientHandler(fi.iki.elonen.NanoHTTPD server, InputStream inputStream, Socket acceptSocket) {
        server.super(inputStream, acceptSocket);
    }
}
