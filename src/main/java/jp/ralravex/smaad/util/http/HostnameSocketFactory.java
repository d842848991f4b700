package jp.ralravex.smaad.util.http;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * Delegates to the default SSL socket factory, but sets the host name on the
 * socket's address before layering SSL on it, so that SNI uses that host name.
 */
final class HostnameSocketFactory implements LayeredSocketFactory {
	SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

	/**
	 * Use reflection to set the hostname of the socket's address.
	 */
	private void setHostname(Socket s, String host) {
		try {
			Field field = InetAddress.class.getDeclaredField("hostName");
			field.setAccessible(true);
			field.set(s.getInetAddress(), host);
		} catch (Exception e) {
		}
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	}

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		setHostname(s, host);
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public boolean isSecure(Socket s) {
		return delegate.isSecure(s);
	}
}
