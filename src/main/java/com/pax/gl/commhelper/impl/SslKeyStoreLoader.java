/*
 * Holds trust material and client key material for TLS, loaded from streams in several forms.
 * Trust material can be one X.509 certificate, a whole key store of a given type, or a chain of
 * certificates. Key material can be a key store with its password, or a PEM private key plus PEM
 * certificates packed into an in-memory PKCS12 store. Each setter returns true on success, or
 * prints the stack trace and returns false. Getters return the current fields, which stay null
 * until set. The recorded password is what a consumer needs to unlock the key entry.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.util.Base64;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

class SslKeyStoreLoader implements ISslKeyStore{
	private Context context;
	private KeyStore trustStore = null;
	private KeyStore keyStore = null;
	private String keyStorePassword = null;
	private Certificate[] trustCertificateChain;
	
	public SslKeyStoreLoader(Context context){
		this.context = context;
	}

	@Override
	public boolean setTrustStore(InputStream x509CertIs){
		try {
			// get the certificate 
			CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");  
			Certificate certificate = certificatefactory.generateCertificate(x509CertIs); 
			 
			//get the truststore
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType()); 
			// Loading with nulls creates an empty store. Without it, setCertificateEntry throws
			// because the store is uninitialised.
			trustStore.load(null, null); 
			// A single fixed alias is used, so the new store holds just this one certificate.
			trustStore.setCertificateEntry("trust", certificate);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean setTrustStore(InputStream ksIS,  String ksType){
		try{
			trustStore = KeyStore.getInstance(ksType);
			// The store is loaded with no password.
			trustStore.load(ksIS, null);
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean setKeyStore(InputStream ksIS, String ksType, String password){
		try{
			keyStore = KeyStore.getInstance(ksType);
			// A null password is passed to load as a null char array.
			keyStore.load(ksIS, password!= null ? password.toCharArray() : null);
			// The password is stored only after load succeeds, so a failed load keeps the previous
			// password.
			this.keyStorePassword = password;
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public KeyStore getTrustStore(){
		return trustStore;
	}
	
	@Override
	public KeyStore getKeyStore(){
		return keyStore;
	}
	
	@Override
	public String getKeyStorePassword(){
		return keyStorePassword;
	}
	
	@Override
	public Certificate[] getTrustCertificateChain(){
		return trustCertificateChain;
	}
	
	@Override
	public boolean setTrustCertificateChain(InputStream[] x509CertChainIs){
		// A null or empty array clears any earlier chain and returns false.
		if(x509CertChainIs == null || x509CertChainIs.length <=0) {
			trustCertificateChain = null;			
			return false;
		}
	    
		// The array is allocated before parsing. If stream i fails, slots from i onward stay null
		// and the method returns false.
		trustCertificateChain = new Certificate[x509CertChainIs.length];
		
		try{
			for(int i=0; i<x509CertChainIs.length; i++){
				CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");  
				// Each stream contributes the first certificate it contains, in the order of the
				// array.
				Certificate tmp = certificatefactory.generateCertificate(x509CertChainIs[i]);
				trustCertificateChain[i] = tmp;
				tmp = null;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public boolean setKeyStore(InputStream privateKeyPemIs, InputStream x509CertPemIs){
		// If either stream is null, the method returns false and leaves the fields unchanged.
		if(privateKeyPemIs != null && x509CertPemIs != null){
			try {
				keyStore = buildKeyStore(privateKeyPemIs, x509CertPemIs);
				keyStorePassword = "123456"; // the key entry's password in buildKeyStore
				return true;
			} catch (IllegalArgumentException e) { // no key, or no certificate for it
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private KeyStore buildKeyStore(InputStream privateKeyPemIs, InputStream x509CertPemIs) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
		// The certificates are read in file order and passed as the entry's chain. The certificate
		// for the key is therefore expected first in the PEM file.
		final X509Certificate[] cert = readCertificates(x509CertPemIs);
		final PrivateKey key = readPrivateKey(privateKeyPemIs);
		final KeyStore keystore = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty PKCS12 store so that the key entry can be added.
		keystore.load(null);
		keystore.setKeyEntry("pax", key, "123456".toCharArray(), cert);
		return keystore;
	}
	
	private RSAPrivateKey readPrivateKey(InputStream privateKeyPemIs) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
     	BufferedReader reader = new BufferedReader(new InputStreamReader(privateKeyPemIs));
     	String line = reader.readLine();
     	
	    // The first line must contain BEGIN. Otherwise an IllegalArgumentException is thrown,
	    // which setKeyStore reports as false.
	    if (line == null || !line.contains("BEGIN")) {
            reader.close();
            throw new IllegalArgumentException("No PRIVATE KEY found");
     	}
	    
	    // collect the base64 body up to the END marker (or end of input)
	    final StringBuilder base64 = new StringBuilder();
	    while (line != null && !line.contains("END")) {
	       // Marker lines starting with "----" are skipped. For example, "-----BEGIN PRIVATE
	       // KEY-----" is dropped and only the base64 body lines are concatenated.
	       if (!line.startsWith("----")) {
	    	  base64.append(line);
	       }
		   line = reader.readLine();
	    }
	    
		reader.close();
		String base64String = base64.toString();
		// The lines were joined without separators, so the decoder sees one continuous base64
		// string.
		byte[] keyBytes = Base64.decode(base64String, Base64.DEFAULT);
		// parsePrivateKey reads these bytes as a PKCS#8-encoded RSA key, so the PEM body must be
		// in that form.
		return parsePrivateKey(keyBytes);
	}
	
	private X509Certificate[] readCertificates(InputStream x509CertPemIs) throws IOException, CertificateException {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(x509CertPemIs));
		String line = reader.readLine();
		// Any text before the first BEGIN line is skipped. With no BEGIN line the loop reaches end
		// of input and an empty array is returned.
		while (line != null && !line.contains("BEGIN")) {
			line = reader.readLine();
		}

		StringBuilder base64 = new StringBuilder();
		while (line != null){
			// Each END line closes one certificate. For example, a file with two BEGIN/END blocks
			// yields two certificates in file order.
			if (line.contains("END")) {
				String base64String = base64.toString();
				byte[] certificateBytes = Base64.decode(base64String, Base64.DEFAULT);
				X509Certificate cert = parseCertificate(certificateBytes);
				result.add(cert);
				// The buffer is reset so the next block starts empty.
				base64 = new StringBuilder();
			} else if (!line.startsWith("----")) {
				base64.append(line);
			}
			line = reader.readLine();
		}
		reader.close();
		
		return result.toArray(new X509Certificate[result.size()]);
	}
	
	private RSAPrivateKey parsePrivateKey(byte[] keyBytes) throws InvalidKeySpecException, NoSuchAlgorithmException {
		final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
		final KeyFactory factory = KeyFactory.getInstance("RSA");
		// A KeyFactory for "RSA" produces an RSA private key, which is what the cast expects.
		return (RSAPrivateKey) factory.generatePrivate(keySpec);
	}
	
	private X509Certificate parseCertificate(byte[] certificateBytes) throws CertificateException {
		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// Only the first certificate in the decoded bytes is parsed.
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificateBytes));
	}
	
}
