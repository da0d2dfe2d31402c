// Replacement for the NanoHTTPD 3 API over org.nanohttpd:nanohttpd:2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD.Response.IStatus;

/**
 * The response statuses the service answers with; code and description are 2.3.1's status of the
 * same name.
 */
public enum Status implements IStatus {
    /**
     * Four values only, where NanoHTTPD's Status also has others such as NO_CONTENT and
     * INTERNAL_ERROR.
     */
    OK, BAD_REQUEST, NOT_FOUND, GONE;

    private final IStatus status = fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());

    @Override
    public String getDescription() {
        return status.getDescription();
    }

    @Override
    public int getRequestStatus() {
        return status.getRequestStatus();
    }
}
