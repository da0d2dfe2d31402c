/*
 * HTTP client contract: timeouts and headers are set first and then apply to get and post, which
 * return the Apache HttpResponse or throw CommException with code 5 or 6.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

import org.apache.http.HttpResponse;

import java.util.Map;

/**
 * HTTP client. Timeouts are in milliseconds.
 */
public interface IHttpClient {
	void setConnTimeout(int connTimeoutMs);

	int getConnTimeout();

	void setSoTimeout(int soTimeoutMs);

	int getSoTimeout();

	void setHeaders(Map<String, String> headers);

	/** @param param the query string without "?", or null */
	HttpResponse get(String url, String param) throws CommException;

	HttpResponse post(String url, byte[] data) throws CommException;
}
