/*
 * Builds Apache HttpClient instances with the given connect and read timeouts, choosing the setup
 * by API level. As an SSLSocketFactory subclass, it also creates TLS sockets from its own
 * SSLContext and checks the host name on layered sockets.
 */
package jp.ralravex.smaad.util.http;

import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TrustAllSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);
		// Null arguments make the context use the default key managers, trust managers and random
		// source.
		sslContext.init(null, null, null);
	}

	public static HttpClient createHttpClient(int ctimeout, int rdtimeout) {
		// From FROYO on, a DefaultHttpClient simply gets the timeouts; below FROYO the client is
		// assembled by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, ctimeout);
			HttpConnectionParams.setSoTimeout(params, rdtimeout);

			// Together with the check above, this holds only on FROYO itself, where https on port
			// 443 goes through HostnameSocketFactory.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				HostnameSocketFactory factory = new HostnameSocketFactory();
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
			}

			return client;
		} else {
			try {
				// 証明書とホスト名を検証する標準のファクトリを使う
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				// タイムアウトの時間とかやら
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				HttpConnectionParams.setConnectionTimeout(params, ctimeout);
				HttpConnectionParams.setSoTimeout(params, rdtimeout);

				// プロトコルスキーマの登録的な？
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				// コネクション的なManagerのクラス
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

				// HttpClientクラスができた
				return new DefaultHttpClient(manager, params);
			} catch (Exception e) {
				// Any failure while building yields a default client without the timeouts;
				// HttpFetcher sets them again afterwards.
				return new DefaultHttpClient();
			}
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket from the context's own factory.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// The inherited host name verifier throws IOException if the certificate does not match
		// host, so the caller never receives the socket in that case.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
