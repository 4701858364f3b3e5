/*
 * Sockets come from an SSLContext requested for TLSv1.2 rather than from the JVM's default
 * SSLContext. The one context is built in the constructor, and its socket factory is shared by
 * every socket this instance creates.
 */
package com.calvodex.apminsight.agent.communication.http;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

/**
 * TLS socket factory backed by a TLSv1.2 SSLContext with the JVM's default key and trust
 * managers. Every call is passed to that context's factory.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public CustomSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and SecureRandom make JSSE fall back to its
            // installed defaults. init must come before getSocketFactory, which throws
            // IllegalStateException on an uninitialised context.
            sslContext.init(null, null, null);
            this.delegate = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A JVM without TLSv1.2 (NoSuchAlgorithmException) and a failed init
            // (KeyManagementException) both end up here, so the constructor fails outright.
            throw new IllegalStateException("Unable to create TLSv1.2 SSL context: " + e.getMessage(), e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS to host:port over an already connected socket s; with autoClose true, closing
        // the TLS socket also closes s.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
