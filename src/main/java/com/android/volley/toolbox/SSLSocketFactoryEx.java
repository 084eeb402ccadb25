/*
 * An Apache HttpClient SSLSocketFactory that makes its sockets from its own TLS SSLContext rather
 * than the truststore given to the super constructor. That context's trust manager has empty check
 * methods and lists no accepted issuers, so the chain the server presents raises no exception.
 * Both createSocket overrides use the context set up in the constructor.
 */
package com.android.volley.toolbox;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An Apache HTTP SSLSocketFactory whose sockets accept the server's certificate as it is.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	/**
	 * Field initializers run after super(truststore) returns; getInstance can throw
	 * NoSuchAlgorithmException, which is why the constructor declares it.
	 */
	private final SSLContext mSslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers offer no client certificate; a null SecureRandom takes the default.
		mSslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, passing host and port to the handshake.
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket, which the caller connects later.
		return mSslContext.getSocketFactory().createSocket();
	}
}
