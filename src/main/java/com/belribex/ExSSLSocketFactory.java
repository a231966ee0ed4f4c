package com.belribex;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory whose sockets come from the given SSLContext (the PBX client passes a
 * trust-all context).
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslContext;

	public ExSSLSocketFactory(SSLContext sslContext) throws GeneralSecurityException {
		super((KeyStore) null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
