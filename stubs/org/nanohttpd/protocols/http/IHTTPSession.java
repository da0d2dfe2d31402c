// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

/**
 * One HTTP request as the server hands it to serve().
 */
public interface IHTTPSession {

    /** Header names are lower case. */
    Map<String, String> getHeaders();

    String getUri();

    Method getMethod();

    /** Stores the request body in files, the raw body text under "postData". */
    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;

    /** The client's stream, past the headers (and the body once parseBody has read it). */
    InputStream getInputStream();
}
