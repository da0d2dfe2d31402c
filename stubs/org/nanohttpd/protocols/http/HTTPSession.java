// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.request.Method;

/**
 * A request parsed by 2.3.1. parseBody differs from 2.3.1's, which keeps the raw body as
 * "postData" only for POST bodies that are neither form nor multipart data and decodes it as
 * US-ASCII when the content type names no charset: here any body, whatever the method and content
 * type, goes under "postData", decoded with {@link ContentType#getEncoding()} (ISO-8859-1 when no
 * charset is named, which keeps every byte for the XML parser).
 */
public class HTTPSession implements IHTTPSession {

    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;
    private final long bodySize;

    HTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session, long bodySize) {
        this.session = session;
        this.bodySize = bodySize;
    }

    @Override
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    @Override
    public Method getMethod() {
        return Method.valueOf(session.getMethod().name());
    }

    /**
     * Reads up to getBodySize() bytes (less if the client closes first); a blank body adds
     * nothing. The text is trimmed, as 2.3.1 does.
     */
    @Override
    public void parseBody(Map<String, String> files) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        InputStream inputStream = getInputStream();
        for (long left = bodySize; left > 0; ) {
            int read = inputStream.read(buffer, 0, (int) Math.min(left, buffer.length));
            if (read < 0)
                break;
            body.write(buffer, 0, read);
            left -= read;
        }
        String postData = body.toString(new ContentType(getHeaders().get("content-type")).getEncoding()).trim();
        if (!postData.isEmpty())
            files.put("postData", postData);
    }

    @Override
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    /** The Content-Length, or the body bytes read with the headers when there is none. */
    public long getBodySize() {
        return bodySize;
    }
}
