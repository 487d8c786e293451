package com.cyletra.ale.nbapi.bootstrap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Class used to override the default SSL hostname verifier; accepts any hostname.
 *
 */
public class NullHostnameVerifier implements HostnameVerifier{
	@Override
	public boolean verify(String hostname, SSLSession sslSession){
		return true;
	}
	
}
