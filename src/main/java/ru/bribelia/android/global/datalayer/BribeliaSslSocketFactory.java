/*
 * Adds nothing to Apache HttpClient's SSLSocketFactory. The constructor hands the trust store
 * straight to the superclass, whose setup can throw any of the four declared key-store, key or
 * algorithm exceptions to the caller.
 */
package ru.bribelia.android.global.datalayer;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * A null truststore means the platform's default trusted certificates.
 */
public class BribeliaSslSocketFactory extends SSLSocketFactory {

    public BribeliaSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }
}
