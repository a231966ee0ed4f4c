/*
 * Connects a caller-supplied SSLContext to the Apache HTTP client's socket factory. Plain sockets
 * and sockets layered over an existing connection both come from that context, not from a key
 * store. The layered path also checks the host name before it returns the socket.
 */
package com.belribex;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory whose sockets come from the given SSLContext; a socket layered over a
 * connected one is checked against the host name with the factory's hostname verifier.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslContext;

	public ExSSLSocketFactory(SSLContext sslContext) throws GeneralSecurityException {
		// The parent is built from a null key store, but its own context never makes sockets,
		// because both overrides use the field.
		super((KeyStore) null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// A failed host check throws, so the caller never gets the layered socket.
		getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		return sslSocket;
	}
}
