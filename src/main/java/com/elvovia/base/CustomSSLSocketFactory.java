/*
 * Adapts an SSLContext to HttpClient's SSLSocketFactory, so HttpClient connections use that
 * context's key and trust managers. Both createSocket overloads delegate to the context's socket
 * factory; the layered overload wraps an already connected socket.
 */
package com.elvovia.base;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HttpClient socket factory whose sockets come from the given SSLContext.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslContext;

	public CustomSSLSocketFactory(SSLContext sslContext) throws Exception {
		// The superclass gets no trust store; the sockets it hands out come from sslContext
		// instead.
		super((KeyStore) null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
