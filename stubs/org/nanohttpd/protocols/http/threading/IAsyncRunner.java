// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http.threading;

import org.nanohttpd.protocols.http.ClientHandler;

/**
 * Runs the server's client handlers: exec() for each accepted connection, closed() when one
 * ends, closeAll() when the server stops.
 */
public interface IAsyncRunner {

    void closeAll();

    void closed(ClientHandler clientHandler);

    void exec(ClientHandler clientHandler);
}
