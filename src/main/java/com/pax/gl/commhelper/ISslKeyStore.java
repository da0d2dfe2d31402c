/*
 * Key material for an HTTPS client. Setters load certificates or key stores from streams, and
 * CommSslSocketFactoryExt reads them back through the getters. It uses the key store, with its
 * password, as the client key, and the trust store, or failing that the trust certificate chain,
 * as the trusted roots.
 */
package com.pax.gl.commhelper;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Trust and client keys for an HTTPS client. The setters return false on failure.
 */
public interface ISslKeyStore {
	/** One X.509 certificate to trust. */
	boolean setTrustStore(InputStream x509CertIs);

	boolean setTrustStore(InputStream ksIs, String ksType);

	boolean setKeyStore(InputStream ksIs, String ksType, String password);

	/** Client key (PKCS#8 RSA PEM) and its certificate chain (PEM). */
	boolean setKeyStore(InputStream privateKeyPemIs, InputStream x509CertPemIs);

	/** Certificates to trust when no trust store is set. */
	boolean setTrustCertificateChain(InputStream[] x509CertChainIs);

	Certificate[] getTrustCertificateChain();

	KeyStore getTrustStore();

	KeyStore getKeyStore();

	String getKeyStorePassword();
}
