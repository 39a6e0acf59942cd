package se.tormevik.stadsbiljetten.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import se.tormevik.stadsbiljetten.config.AppConfig;

/** Handles HTTP communication.
 * Performs HTTP requests and returns communication results.
 * Describe the request with a HttpRequestSpec and pass it to executeRequest().
 * This method blocks the caller's thread, so don't call it from the UI thread.
 */
public class HttpRequestClient {
    protected static final String TAG = HttpRequestClient.class.getSimpleName(); 
    private static final boolean DEBUG = AppConfig.debug && AppConfig.logEnabled;

	private HttpRequestSpec request;

	private InputStream keyStoreStream = null;
	
	protected DefaultHttpClient createHttpClient() {
		if(keyStoreStream != null) {
			return new PinnedHttpClient(keyStoreStream);
	    } else {
	    	return new DefaultHttpClient();
	    }
	}
	
	/** Execute the HTTP request with the given parameters. Blocks until the
	 * response has been received.
	 * 
	 * @param request The request specification
	 * @param useDefaultClient true to use the client from getHttpClient(),
	 * false to use the one from createHttpClient()
	 * @return The executor holding the response, or null if the request failed
	 * with an AssertionError.
	 */
	public HttpRequestExecutor executeRequest(HttpRequestSpec request, boolean useDefaultClient) throws IOException {
		this.request = request;

		if(this.request.getUrl() == null)
			throw new IllegalArgumentException("The URL in hbHttpMethod is null!");

		
		HttpRequestExecutor httpCaller = null;
				
		if (useDefaultClient)
			httpCaller = new HttpRequestExecutor(getHttpClient());
		else
			httpCaller = new HttpRequestExecutor(createHttpClient());
	
        onBeforeExecute(httpCaller);
		
        addParams(httpCaller, this.request);

        addHeaders(httpCaller, this.request);
        
		logMessage( "requestUrl:" + this.request.getUrl() );
		
		httpCaller.setUrl( this.request.getUrl() );
		httpCaller.setMethod( this.request.getMethod() );
		logMessage("method: " + this.request.getMethod());
		
		List<NameValuePair> queryParams = this.request.getQueryParams(); 		
		if (queryParams != null) {
			logMessage("params" + queryParams);
			httpCaller.setQueryParams(queryParams);			
		}
		if (this.request.getBody() != null) {
			httpCaller.setPostEntity(this.request.getBody());
 		} else if (this.request.getPutBody() != null ) {
			httpCaller.setPutEntity( this.request.getPutBody() );
		}

		httpCaller.setCredentials( this.request.getCredentials() );

		// Execute the request!
		try {
        	httpCaller.execute();
		} catch (Exception e) {
			throw e;
		} catch (AssertionError ae) {	// e.g. thrown by PinnedHttpClient when the keystore can't be loaded
			if (DEBUG) {
				Log.w(TAG, "Problem executing request: " + ae);
				ae.printStackTrace();
			}
			httpCaller = null;
		}
		
        return httpCaller;
	}
	
	/** When using https, set the input stream that holds the truststore here. */
	public void setKeyStoreStream(InputStream inputStream) {
		keyStoreStream  = inputStream;
		
	}
	
	protected void logMessage(String message) {
	}

	/** Override to add more specific configuration of http-caller. */
	protected void onBeforeExecute(HttpRequestExecutor httpCaller) {
		// Can be overridden
	}
	
	protected void addParams(HttpRequestExecutor httpCaller,
			HttpRequestSpec request) throws UnsupportedEncodingException {
		 
		if(request.getFormParams() != null){
		     httpCaller.setPostEntity(new UrlEncodedFormEntity(request.getFormParams()));
		}

	}
	
    public DefaultHttpClient getHttpClient () {
		return createDefaultHttpClient();
    }
	
	protected void addHeaders(HttpRequestExecutor httpCaller,
			HttpRequestSpec request) {
		if(request.getHeaders() != null){
			List<Header> headers = request.getHeaders();
			for(int i=0; i<headers.size(); i++){
				httpCaller.addHeader(headers.get(i));
			}
		}
	}
	
    public class TrustStoreSocketFactory extends SSLSocketFactory {
    	SSLContext sslContext = SSLContext.getInstance("TLS");
    	public TrustStoreSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    		super(truststore);
    		// Server chains are checked against the trust store (the platform's when it is null).
    		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    		tmf.init(truststore);
    		final X509TrustManager trusted = (X509TrustManager) tmf.getTrustManagers()[0];
    		TrustManager tm = new X509TrustManager() {
    			@Override
    			public void checkClientTrusted(X509Certificate[] chain, String authType) {
    			}
    			@Override
    			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    				trusted.checkServerTrusted(chain, authType);
    			}
    			@Override
    			public X509Certificate[] getAcceptedIssuers() {
    				return trusted.getAcceptedIssuers();
    			}
    		};
    		sslContext.init(null, new TrustManager[] {tm}, null);
    	}
    	@Override
    	public Socket createSocket() throws IOException {
    		return sslContext.getSocketFactory().createSocket();
    	}
    	@Override
    	public Socket createSocket(Socket socket, String s, int i, boolean flag)
    	throws IOException {
    		return sslContext.getSocketFactory().createSocket(socket, s, i, flag);
    	}
    }

    @SuppressWarnings({ "deprecation", "unused" })
	/** Another way of creating http client - which doesn't use keystore. Uses the platform's default certificate and host name checks. */
	public DefaultHttpClient createDefaultHttpClient() {

    	DefaultHttpClient httpClientNotPinned = null;
    	
    	try {
    	    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
    	} catch (Exception e) {
			if (AppConfig.debug) e.printStackTrace(); 
    		httpClientNotPinned = new DefaultHttpClient();
    	}    	

    	return httpClientNotPinned;
    }
    
}
