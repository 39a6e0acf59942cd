/*
 * Makes an Apache DefaultHttpClient whose https connections are checked against a BKS trust store
 * read from the stream passed in. It also sets a 55-second connect timeout. The store is read only
 * when the client first builds its connection manager. Reading it closes the stream, and any
 * failure is turned into an AssertionError.
 */
package se.tormevik.stadsbiljetten.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PinnedHttpClient extends DefaultHttpClient {

	InputStream keyStoreStream = null;
	
    public PinnedHttpClient(InputStream inputStream) {
		keyStoreStream = inputStream;
		
		HttpParams params = getParams();
		// Connect timeout in milliseconds, 55 seconds; the other parameters keep their defaults.
		HttpConnectionParams.setConnectionTimeout(params, 55000);
		setParams(params);
	}

	private SSLSocketFactory createSslSocketFactory() {

        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            
            try {
                trusted.load(keyStoreStream, "mysecret".toCharArray());
            } finally {
            	// The stream is closed even if loading fails, so it can be read only once.
            	keyStoreStream.close();
            }
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trusted); 
            // The server's host name must still match its certificate, under the library's
            // browser-compatible wildcard rules.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return sslSocketFactory;
        } catch (Exception e) {
            // AssertionError is an Error, not an Exception, so callers that catch only Exception
            // do not catch it.
            throw new AssertionError(e);
        }

    }

    /**
     * DefaultHttpClient calls this when it first needs a connection manager, so the trust store is
     * loaded then and not in the constructor.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));
        return new ThreadSafeClientConnManager(getParams(), registry);
    }
}
