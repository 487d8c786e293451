/*
 * Builds one shared TLS context when the class loads, trusting the JVM's default trust store, and
 * hands it out through get(); a failed build is only logged at load time and then shows up as an
 * exception from every get() call.
 */
package com.cyletra.ale.nbapi.bootstrap;

import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for creating default ALE secure context. 
 */
public final class ArubaSSLContext {
	
	private static final Logger LOG = LoggerFactory.getLogger(ArubaSSLContext.class);

    private static final String PROTOCOL = "TLS";

    private static final SSLContext sslContext;

    static {
        SSLContext _sslContext = null;
        TrustManagerFactory tmf = null;
        try {
            String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");

            // Falls back to SunX509 when the security property is unset.
            if (algorithm == null) {
                algorithm = "SunX509";
            }

            tmf = TrustManagerFactory.getInstance(algorithm);
        	// A null key store makes the factory use the default trust store.
        	tmf.init((KeyStore) null);

        	_sslContext = SSLContext.getInstance(PROTOCOL);
        	_sslContext.init(null, tmf.getTrustManagers(), null);

        } catch (Exception e) {
            LOG.error("Caught exception:",e);
        }
        // Stays null if any step above threw, which get() checks for.
        sslContext = _sslContext;
    }

    public static SSLContext get() {
        if (sslContext == null) {
        	LOG.error("Throw nullpointerexception: sslcontext is null");
            throw new NullPointerException("Aruba SSL Context is null");
        }
        return sslContext;
    }
}
