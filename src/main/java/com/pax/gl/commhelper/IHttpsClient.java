/*
 * Adds a choosable hostname verifier to the HTTP client contract for TLS connections.
 */
package com.pax.gl.commhelper;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * HTTPS client using the keys of an ISslKeyStore.
 */
public interface IHttpsClient extends IHttpClient {
	void setHostnameVerifier(X509HostnameVerifier hostnameVerifier);
}
