/*
 * Passes the key store, password and chosen trust store of an ISslKeyStore to the Apache
 * SSLSocketFactory constructor. trustStore builds an in-memory store from the certificate chain
 * only when no trust store is set.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.ISslKeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * TLS socket factory built from an ISslKeyStore: its key store (with its password) as the client
 * key, its trust store as the trusted roots, or else its trust certificate chain, or else the
 * system's trusted roots.
 */
class CommSslSocketFactoryExt extends SSLSocketFactory {
	CommSslSocketFactoryExt(ISslKeyStore sslKeyStore) throws Exception {
		super(sslKeyStore.getKeyStore(), sslKeyStore.getKeyStorePassword(), trustStore(sslKeyStore));
	}

	private static KeyStore trustStore(ISslKeyStore sslKeyStore) throws Exception {
		KeyStore trust = sslKeyStore.getTrustStore();
		Certificate[] chain = sslKeyStore.getTrustCertificateChain();
		if (trust == null && chain != null) {
			trust = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and a null password creates an empty store ready for
			// entries.
			trust.load(null, null);
			for (int i = 0; i < chain.length; i++) {
				// Aliases chain0, chain1 and so on keep each certificate as a separate entry.
				trust.setCertificateEntry("chain" + i, chain[i]);
			}
		}
		return trust;
	}
}
