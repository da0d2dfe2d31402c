// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Content-Type (or Accept) header value, read with 2.3.1's patterns (its ContentType is not
 * public). Unlike 2.3.1 (US-ASCII), a header naming no charset gives ISO-8859-1, HTTP/1.1's default
 * for text, so that a body decoded and encoded again with it keeps its bytes.
 */
public class ContentType {

    private static final Pattern MIME_PATTERN = Pattern.compile("[ |\t]*([^/^ ^;^,]+/[^ ^;^,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET_PATTERN = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?", Pattern.CASE_INSENSITIVE);

    private final String contentType;
    private final String encoding;

    /** @param contentTypeHeader the header value, or null when the request has none */
    public ContentType(String contentTypeHeader) {
        contentType = getDetail(contentTypeHeader, MIME_PATTERN, "", 1);
        encoding = getDetail(contentTypeHeader, CHARSET_PATTERN, "ISO-8859-1", 2);
    }

    private static String getDetail(String header, Pattern pattern, String defaultValue, int group) {
        if (header == null)
            return defaultValue;
        Matcher matcher = pattern.matcher(header);
        return matcher.find() ? matcher.group(group) : defaultValue;
    }

    /** The first media type in the header, "" when there is none. */
    public String getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }
}
