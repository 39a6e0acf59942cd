/*
 * Runs one HTTP request described through setters on the client it was given, and keeps the status
 * code, status line text and response stream for the caller. All setters must be called before
 * execute(). execute() picks GET, POST, PUT or DELETE by comparing the method string without
 * regard to case. Each matching private method builds the full URL with buildUrl, adds header
 * pairs and then Header objects, attaches the body for POST or PUT, and passes the response to
 * handleResponse. The caller reads getResponseStream() and then calls releaseResponse().
 */
package se.tormevik.stadsbiljetten.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** Use this class for actual communication execution. */
public class HttpRequestExecutor {
    private String url;
    private String httpMethod;
    private HttpGet getRequest;
    private HttpPost postRequest;
    private HttpPut putRequest;
    private HttpDelete deleteRequest;	
    private String errorStatus;
    private InputStream responseStream;
    private HttpEntity postEntity; 
    private HttpEntity putEntity; 
    private UsernamePasswordCredentials credentials;
    /**
     * Stays 0 until a response is handled, for example when the method string matches none of the
     * four verbs.
     */
    private int statusCode = 0;
    private HttpEntity responseEntity = null;
    private DefaultHttpClient client;
	/**
	 * setQueryParams replaces this list with the caller's list, so buildUrl reads that list
	 * directly; a null list adds no query string.
	 */
	private List <NameValuePair>queryParams ;
	private List <NameValuePair>headerPairs ;	// List of "header pairs", NOT list of http headers 
	private List <Header>headers ;
	
	public HttpRequestExecutor(DefaultHttpClient client){
		this.client = client;
		this.queryParams = new ArrayList<NameValuePair>();
		this.headerPairs = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<Header>();
	}	
	
	private void handleResponse(HttpResponse response) throws IOException {
		this.statusCode = response.getStatusLine().getStatusCode();
		
		// Any code other than 200, including 201 or 204, records the full status line as error
		// text; on 200 errorStatus keeps its previous value, which is null on a fresh executor.
		if(this.statusCode != 200) {
			errorStatus = response.getStatusLine().toString();
        }
	
		// The local variable shadows the field; it is copied into the field afterwards so that
		// releaseResponse drains this same entity. With no entity, responseStream is left as it
		// was.
		HttpEntity responseEntity = response.getEntity();
		if(responseEntity != null) {
		    responseStream = responseEntity.getContent();
		}
		this.responseEntity = responseEntity;
	}		

	/**
	 * Performs a HTTP GET
	 */
	private HttpResponse executeGet() throws IOException {
		
		String fullUrl = buildUrl();  
		  
		this.getRequest = new HttpGet(fullUrl);
		
		// addHeader appends rather than replaces, so a name present in both lists is sent twice,
		// header pairs first.
		if(headerPairs != null){
			for(NameValuePair header : headerPairs){
				this.getRequest.addHeader(header.getName(), header.getValue());
			}
		}
		
		if(headers != null){
			for(int i=0; i<headers.size(); i++){
				this.getRequest.addHeader(headers.get(i));
			}
		}
		
	
		
		return this.client.execute(this.getRequest);	
	}
	
	/**
	 * Performs a HTTP POST
	 */
	private HttpResponse executePost() throws IOException {
		this.postRequest = new HttpPost(buildUrl());

		if(headerPairs != null){
			for(NameValuePair header : headerPairs){
				this.postRequest.addHeader(header.getName(), header.getValue());
			}
		}
		
		if(headers != null){
			for(int i=0; i<headers.size(); i++){
				this.postRequest.addHeader(headers.get(i));
			}
		}
		
		// Without a post entity the POST is sent with no body.
		if (postEntity != null) {
	        this.postRequest.setEntity ( postEntity);
		} 
				
		return this.client.execute(this.postRequest);	

	}	
	
	/**
	 * Performs a HTTP PUT
	 */
	private HttpResponse executePut() throws IOException {
		this.putRequest = new HttpPut(buildUrl());

		if(headerPairs != null){
			for(NameValuePair header : headerPairs){
				this.putRequest.addHeader(header.getName(), header.getValue());
			}
		}
		
		if(headers != null){
			for(int i=0; i<headers.size(); i++){
				this.putRequest.addHeader(headers.get(i));
			}
		}
		
		if (putEntity != null) {
	        this.putRequest.setEntity ( putEntity);
		} 
				
		return this.client.execute(this.putRequest);	

	}		

	/**
	 * Performs a HTTP DELETE
	 */
	private HttpResponse executeDelete() throws IOException {
		
		String fullUrl = buildUrl();  
		  
		this.deleteRequest = new HttpDelete(fullUrl);
		
		if(headerPairs != null){
			for(NameValuePair header : headerPairs){
				this.deleteRequest.addHeader(header.getName(), header.getValue());
			}
		}
		
		if(headers != null){
			for(int i=0; i<headers.size(); i++){
				this.deleteRequest.addHeader(headers.get(i));
			}
		}
		
	
		
		return this.client.execute(this.deleteRequest);	
	}	
	

	
	/**
	 * Builds the complete URL by adding query parameters.
	 */
	private String buildUrl() throws UnsupportedEncodingException {
		StringBuffer url = new StringBuffer();
		url.append(getUrl());
		if (queryParams != null) {
			for(NameValuePair qParam : queryParams){
				if (url.toString().contains("?")){
					url.append( "&" + qParam.getName()+ "=" + URLEncoder.encode(qParam.getValue(), "UTF-8") );
				} else {
					url.append( "?" + qParam.getName()+ "=" + URLEncoder.encode(qParam.getValue(), "UTF-8") );
				}
			}
		}
		return url.toString();
	}	 

	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}	
	
	public void addHeaderPair(String name, String value){
		headerPairs.add(new BasicNameValuePair(name, value)); 
	}
	
	public void setQueryParams(List<NameValuePair> params){
		this.queryParams = params;
	}
	
	public void addHeader(Header header){
		headers.add(header);
	}
	
	public void setPostEntity(HttpEntity post){
		this.postEntity = post;
	}
	
	public void setCredentials(UsernamePasswordCredentials creds) {
		this.credentials = creds;
		// The credentials apply to AuthScope.ANY, so they are offered to every host and realm this
		// client contacts; null leaves the provider unchanged.
		if (creds != null)
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
	}
	

	/**
	 * Main method for executing request!
	 */
	public void execute() throws IOException {
		try{
			HttpResponse response = null;
			
			// httpMethod must be set first, because a null method throws NullPointerException
			// here.
			if ( httpMethod.compareToIgnoreCase("GET") == 0 )
			{
				response = executeGet();
			}
			else
			if ( httpMethod.compareToIgnoreCase("POST") == 0 )
			{
				response = executePost();
			}
			else
			if ( httpMethod.compareToIgnoreCase("PUT") == 0 )
			{
				response = executePut();
			}
			else
			if ( httpMethod.compareToIgnoreCase("DELETE") == 0 )
			{
				response = executeDelete();
			}	
	
			if ( response != null ) {
				handleResponse ( response );
			}
		}
		catch (Exception e)
		{
			// The exception is rethrown unchanged to the caller, so no result fields are set when
			// the request fails.
			throw e;									
		}
	}	
	 

	public void setMethod(String method) {
		this.httpMethod = method;
	}

	public void setPutEntity(HttpEntity putEntity) {
		this.putEntity = putEntity;
	}

	public String getErrorStatus(){
		return this.errorStatus;
	}

	/**
	 * @return input stream from http call
	 */
	public InputStream getResponseStream(){
		return this.responseStream;
	}
	
	/**
	 * Drains any unread content so the connection can be reused; needs an earlier response that
	 * had an entity, because responseEntity is otherwise null.
	 */
	public void releaseResponse() {
		try {
			this.responseEntity.consumeContent();
		} catch (IOException ioe) {			
			// ignored
		} 
	}

	public int getStatusCode() {
		return statusCode;
	}
	
}
