// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

/**
 * An HTTP server whose sockets, request parsing and response sending are 2.3.1's: a 2.3.1 server
 * hands each request to {@link #serve(IHTTPSession)} as an {@link HTTPSession} and sends the
 * {@link Response} it returns (a 2.3.1 response).
 */
public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {

            @Override
            protected fi.iki.elonen.NanoHTTPD.ClientHandler createClientHandler(Socket finalAccept, InputStream inputStream) {
                return new org.nanohttpd.protocols.http.ClientHandler(this, inputStream, finalAccept);
            }

            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                // 2.3.1's HTTPSession (protected) is visible only here, so its body size is taken now.
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.HTTPSession(session,
                        ((fi.iki.elonen.NanoHTTPD.HTTPSession) session).getBodySize()));
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    public void setAsyncRunner(final IAsyncRunner asyncRunner) {
        // Every 2.3.1 client handler is a ClientHandler (createClientHandler above).
        server.setAsyncRunner(new fi.iki.elonen.NanoHTTPD.AsyncRunner() {

            @Override
            public void closeAll() {
                asyncRunner.closeAll();
            }

            @Override
            public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler clientHandler) {
                asyncRunner.closed((ClientHandler) clientHandler);
            }

            @Override
            public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler clientHandler) {
                asyncRunner.exec((ClientHandler) clientHandler);
            }
        });
    }

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public void stop() {
        server.stop();
    }

    public static final class ResponseException extends Exception {

        private static final long serialVersionUID = 1L;

        private final Status status;

        public ResponseException(Status status, String message) {
            super(message);
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
