/*
 * Loosens TLS checks on one HttpsURLConnection at a time. One method gives the connection a socket
 * factory whose trust manager accepts any certificate chain, and the other gives it a hostname
 * verifier that accepts any host. Only setters of the passed connection are used, so JVM-wide
 * defaults stay as they were.
 */
package org.callavik.HIPIE.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtilities {

	//accept any server certificate on this https connection only
	public static void trustAllHttpsCertificates(HttpsURLConnection connection) throws Exception{
		// Neither check method throws, so every chain passes. The empty issuer array offers no
		// accepted authorities.
		TrustManager[] trustAll = new TrustManager[]{ new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) {}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {}
		}};
		// A new context is built on each call and bound only to this connection's factory.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, null);
		connection.setSSLSocketFactory(context.getSocketFactory());
	}

	//accept any host name on this https connection only
	public static void trustAllHostnames(HttpsURLConnection connection){
		connection.setHostnameVerifier((hostname, session) -> true);
	}
}
