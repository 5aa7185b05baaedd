/*
 * connectSocket handles direct connections: it binds and connects a plain socket with the timeouts
 * from HttpParams, then hands it to the layered createSocket. That method wraps it in TLS, sets
 * the server name, runs the handshake and verifies the peer. One default SSLSocketFactory and one
 * verifier are shared by every socket the factory makes.
 */
package com.calrato.android.slideshowbackend.concurrency;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The socket factory of the https scheme (AbstractControllableOp.getThreadSafeClient). It opens a
 * TCP connection and layers TLS on it, naming the host in the handshake (SNI) so that servers
 * with several certificates on one address present the right one, and checks the certificate
 * against the host name before the socket is used.
 */
public class TLSSniSocketFactory implements LayeredSocketFactory {

    private final SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    /**
     * An unconnected plain socket; connectSocket() connects it and returns the TLS socket on top.
     */
    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException, UnknownHostException {
        Socket plain = (sock != null) ? sock : createSocket();
        // Binds only when a local address or port is requested; a port below zero means any port
        // and is passed as 0.
        if (localAddress != null || localPort > 0) {
            plain.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // The connect timeout is in milliseconds, and 0 waits without limit. The read timeout
        // applies to later reads on this socket.
        plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // autoClose is true, so closing the TLS socket also closes this plain one.
        return createSocket(plain, host, port, true);
    }

    /**
     * Layers TLS over a connected socket (also used through proxies), with SNI and host-name
     * verification. A certificate that doesn't match the host closes the socket and throws.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
        // Server names must be host names, not address literals, so SNI is set only when host is
        // neither an IPv4 nor an IPv6 literal.
        if (!InetAddressUtils.isIPv4Address(host) && !InetAddressUtils.isIPv6Address(host)) {
            SSLParameters sslParameters = ssl.getSSLParameters();
            sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
            ssl.setSSLParameters(sslParameters);
        }
        // The handshake is started here so that getSession holds the peer's certificates for the
        // check below.
        ssl.startHandshake();
        if (!hostnameVerifier.verify(host, ssl.getSession())) {
            // The TLS socket is closed before throwing, and when autoClose was set, the socket
            // under it is closed too.
            ssl.close();
            throw new SSLPeerUnverifiedException("Certificate does not match host name " + host);
        }
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        // Only TLS sockets, such as those this factory returns, count as secure.
        return sock instanceof SSLSocket;
    }
}
