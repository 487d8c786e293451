package com.cyletra.ale.nbapi.bootstrap;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory for the peer ALE servers: HTTPS connections check the host name with the
 * verifier it is given.
 */
public class AleSimpleClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

	private final HostnameVerifier verifier;

	public AleSimpleClientHttpRequestFactory(HostnameVerifier verifier) {
		this.verifier = verifier;
	}

	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier(verifier);
		}
		super.prepareConnection(connection, httpMethod);
	}
}
