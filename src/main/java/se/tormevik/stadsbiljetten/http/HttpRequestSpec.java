/*
 * Holds the contents of one request: the URL and method fixed when it is created, plus optional
 * query parameters, form parameters, headers, a POST body, a PUT body and credentials, each null
 * until it is set. HttpRequestClient reads these through the getters to configure an executor.
 * toString renders everything for logging.
 */
package se.tormevik.stadsbiljetten.http;

import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * HTTP specification. Defines the contents of a request.
 */
public class HttpRequestSpec {
	/**
	 * Method names that HttpRequestExecutor matches without regard to case.
	 */
	public static String METHOD_POST = "POST";
	public static String METHOD_GET = "GET";
	public static String METHOD_PUT = "PUT";
	public static String METHOD_DELETE = "DELETE"; 
	
	private String url = null;
	private String method = null;
	private List<NameValuePair> queryParams = null;		//passed in querystring
	private List<NameValuePair> formParams = null;		//sent as the form body
	private List<Header> headers = null;
	private HttpEntity body = null;
	private HttpEntity putBody = null;
	private UsernamePasswordCredentials credentials = null;
	private AuthScope authScope = null;
	
	public HttpRequestSpec(String url, String method) {
		this.url = url;
		this.method = method;
	}
	
	public UsernamePasswordCredentials getCredentials() {
		return credentials;
	}
	
	public void setBody(HttpEntity body) {
		this.body = body;
	}
	
	public String getUrl(){
		return url;
	}

	public String getMethod(){
		return method;
	}

	
	public List<NameValuePair> getQueryParams(){
		return queryParams;
	}
	
	public List<NameValuePair> getFormParams() {
		return formParams;
	}
	
	public List<Header> getHeaders(){
		return headers;
	}
	
	public HttpEntity getBody(){
		return body;
	}
	
	public HttpEntity getPutBody(){
		return putBody;
	}
	

	/**
	 * Builds "\nhbHttpMethod{url, method, " followed by the bodies' own strings and then every
	 * query parameter, form parameter and header as "name: value, ". Example: url "u", GET and
	 * query a=1 give "\nhbHttpMethod{u, GET, a: 1, }", which keeps the trailing comma.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "\nhbHttpMethod{");
		sb.append(url + ", " + method + ", ");
		
		
		if(body != null){
			sb.append(body + ", ");
		}
		if(putBody != null){
			sb.append(putBody + ", ");
		}
		
		if(queryParams != null){
			Iterator<NameValuePair> i = queryParams.iterator();
			while(i.hasNext()){
				NameValuePair p = i.next();
				sb.append(p.getName() + ": " + p.getValue()+", ");
			}
		}		
		
		if(formParams != null){
			Iterator<NameValuePair> i = formParams.iterator();
			while(i.hasNext()){
				NameValuePair p = i.next();
				sb.append(p.getName() + ": " + p.getValue()+", ");
			}
		}
		
		
		if(headers != null){
			Iterator<Header> i = headers.iterator();
			while(i.hasNext()){
				Header h = i.next();
				sb.append(h.getName() + ": " + h.getValue()+", ");
			}
		}
		sb.append("}");
		
		return sb.toString();
	}
	
}
