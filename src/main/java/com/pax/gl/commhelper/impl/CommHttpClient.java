/*
 * Sends HTTP GET and POST requests through Apache HttpClient, building a new client for each call
 * from the timeout fields and header map held on the instance. Timeouts and headers set before a
 * call apply to that call, because createHttpParams reads the current fields each time a client is
 * built. Any exception raised while building or executing a request is rethrown as a
 * CommException. createHttpParams and createHttpClient are protected, so a subclass can change how
 * the connection is made while reusing get and post.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class CommHttpClient implements IHttpClient{
    private static final String TAG = CommHttpClient.class.getSimpleName();
	private Context context;
    /**
     * Default of 20 000 ms for connection setup. A change affects only clients built afterwards,
     * and each request builds its own.
     */
    private int connTimeout = 20 * 1000;
    private int soTimeout = 20 * 1000;
    /**
     * The caller's map object itself is kept. A null value means no extra headers are added.
     */
    private Map<String, String> headers;
    
    public CommHttpClient(Context context){
    	this.context = context;
    }
    
    @Override
	public void setConnTimeout(int connTimeoutMs) {
		this.connTimeout = connTimeoutMs;
	}
    
    @Override
    public int getConnTimeout(){
    	return connTimeout;
    }
    
    @Override
	public void setSoTimeout(int sotimeoutMs) {
		this.soTimeout = sotimeoutMs;
	}
    
    @Override
    public int getSoTimeout(){
    	return soTimeout;
    }
    
    @Override
    public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
    }
    
    @Override
    public HttpResponse get(String url, String param) throws CommException {
    	try{
    	   HttpClient httpClient = this.createHttpClient();
           HttpGet httpGet = new HttpGet();
           if(param != null){
        	   httpGet.setURI(new URI(url + "?" + param));
           } else {
        	   httpGet.setURI(new URI(url));
           }
           
           if(headers != null){
	           Set<String> keys = headers.keySet();
	           for(String key : keys){
	        	   // setHeader replaces any earlier header with the same name on this request.
	        	   httpGet.setHeader(key, headers.get(key));
	           }
           }
           
           return httpClient.execute(httpGet);
    	}catch(Exception e){
    		throw new CommException(5, e.getCause());
    	}
    	
    }

    @Override
    public HttpResponse post(String url, byte[] data) throws CommException {
    	try{
	    	HttpClient httpClient = this.createHttpClient();
	    	HttpPost httpPost = new HttpPost(url);
	    	
	    	if(headers != null){
	           Set<String> keys = headers.keySet();
	           for(String key : keys){
	        	   httpPost.setHeader(key, headers.get(key));
	           }
	        }
	    	
	    	// data must not be null, or a NullPointerException here becomes a CommException. The
	    	// declared length is data.length, so the body is sent with a fixed length rather than
	    	// chunked.
	    	HttpEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);
	    	httpPost.setEntity(requestEntity);
	    	
	        return httpClient.execute(httpPost);
    	}catch(Exception e){
    		throw new CommException(6, e.getCause());
    	}
    	
    }
    
    /**
     * The parameters are HTTP/1.1, the current connect and read timeouts, an 8192-byte socket
     * buffer and automatic redirect following.
     */
    protected HttpParams createHttpParams(){
    	HttpParams httpParameters = new BasicHttpParams();
	    HttpProtocolParams.setVersion (httpParameters, HttpVersion.HTTP_1_1);
	    HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeout);
	    HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);
	    HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
	    HttpClientParams.setRedirecting(httpParameters, true);
    	return httpParameters;
    }
    
    /**
     * No connection manager is supplied here, so DefaultHttpClient uses its default scheme setup.
     */
    protected HttpClient createHttpClient() throws CommException{
    	HttpParams params = createHttpParams();
    	return new DefaultHttpClient(params);
    }
}
