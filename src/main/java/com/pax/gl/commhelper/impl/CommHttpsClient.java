/*
 * Makes requests over TLS by overriding only the client-construction step of the HTTP client. get
 * and post are inherited unchanged. For each request, a CommSslSocketFactoryExt is built from the
 * supplied key store and registered for the "https" scheme on port 443 in a new connection
 * manager. A hostname verifier set beforehand is installed on that factory.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

class CommHttpsClient extends CommHttpClient implements IHttpsClient{
    private static final String TAG = CommHttpsClient.class.getSimpleName();
    private ISslKeyStore keyStore;
    private X509HostnameVerifier hostnameVerifier;
	
	public CommHttpsClient(Context context, ISslKeyStore keyStore){
		super(context);
		this.keyStore = keyStore;
		this.hostnameVerifier = null;
	}
	
	@Override
	protected HttpClient createHttpClient() throws CommException{
		HttpParams params = createHttpParams();
	     
	    try{  
		     CommSslSocketFactoryExt socketFactory = new CommSslSocketFactoryExt(keyStore);
		     // If no verifier was set, the factory is left as constructed.
		     if(hostnameVerifier != null) {
		    	 socketFactory.setHostnameVerifier(hostnameVerifier);
		     }
		     
		     SchemeRegistry schReg = new SchemeRegistry();
		     // This is the only scheme registered, so this client has no scheme for plain http
		     // URLs.
		     schReg.register(new Scheme("https", socketFactory, 443));
	         ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
	         return new DefaultHttpClient(conMgr,params);
	 	}catch(Exception e){
	 		// Failures while building the socket factory or connection manager are wrapped with
	 		// this method's own CommException code.
	 		throw new CommException(8, e.getCause());
	 	}
	}
	
	@Override
	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier){
		this.hostnameVerifier = hostnameVerifier;
	}
}
