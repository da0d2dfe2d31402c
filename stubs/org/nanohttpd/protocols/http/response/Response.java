// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.nanohttpd.protocols.http.content.ContentType;

/**
 * An HTTP response, sent by 2.3.1 (closeConnection and the rest are its own). Once 2.3.1 has
 * written it, {@link #sent(boolean)} tells whether every write to the client succeeded.
 * <p/>
 * Status is written in full here and in subclasses: the simple name means 2.3.1's inherited
 * Response.Status.
 */
public class Response extends fi.iki.elonen.NanoHTTPD.Response {

    /** @param totalBytes the body length, or -1 to send the body chunked */
    protected Response(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    /** The text is encoded in the charset the MIME type names (ISO-8859-1 when none). */
    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, String txt) {
        // The text is always encoded in the charset the type names, so characters that charset
        // lacks are replaced, and a null text throws; NanoHTTPD instead switches the type to UTF-8
        // when the charset cannot encode the text, and sends an empty body for null.
        byte[] bytes = txt.getBytes(Charset.forName(new ContentType(mimeType).getEncoding()));
        return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * 2.3.1 logs a failed write and returns normally, so the writes are watched on the way out.
     */
    @Override
    protected void send(OutputStream outputStream) {
        WatchedOutputStream watched = new WatchedOutputStream(outputStream);
        super.send(watched);
        sent(!watched.failed);
    }

    /**
     * Called once, on the connection's thread, after the headers and body have been written.
     * Nothing to do here; subclasses finish what the response carries.
     *
     * @param delivered false when a write to the client failed
     */
    protected void sent(boolean delivered) {
    }

    private static final class WatchedOutputStream extends FilterOutputStream {

        private boolean failed;

        WatchedOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            try {
                out.write(b);
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                out.flush();
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }
    }
}
