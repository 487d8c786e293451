package com.cyletra.ale.nbapi.bootstrap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Class used to override the default SSL hostname verifier. HttpsURLConnection asks it only for a
 * hostname that the server's certificate does not name; such a hostname is refused.
 *
 */
public class NullHostnameVerifier implements HostnameVerifier{
	@Override
	public boolean verify(String hostname, SSLSession sslSession){
		return false;
	}
	
}
