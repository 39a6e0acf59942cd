/*
 * Posts a caller-built form list, extended with fixed client fields, to the API endpoint and
 * parses the reply with a caller-supplied ResponseParser. The constructor stores the parser and
 * certificate stream and appends to the list; getResponse builds the body, sends it through the
 * base class retry, and checks the status. A null return means success, with the parser's result
 * in data; otherwise the return is the error holder.
 */
package se.tormevik.stadsbiljetten.network.request;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.migration.RequestLogger;
import se.tormevik.stadsbiljetten.http.HttpRequestExecutor;
import se.tormevik.stadsbiljetten.http.HttpRequestSpec;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.parser.ResponseParser;

public class BimNetworkRequest extends BimBaseRequest {


  private List<NameValuePair> post;

  private ResponseParser parser;

  private InputStream responseStream;

  /**
   * Appends six pairs to the caller's own list, so building a second request from the same list
   * sends those fields twice.
   */
  public BimNetworkRequest(ResponseParser parser, List<NameValuePair> aPost, InputStream cert) {
    this.parser = parser;
    this.post = aPost;
    // The certificate stream is kept only as a weak reference.
    setStream(cert);

    aPost.add(new BasicNameValuePair("i", AppConfig.appTag));
    aPost.add(new BasicNameValuePair("z", String.valueOf(23)));
    aPost.add(new BasicNameValuePair("l", LanguageUpdater.getLanguage()));
    aPost.add(new BasicNameValuePair("a", "A"));
    aPost.add(new BasicNameValuePair("v", AppConfig.getLibraryVersion()));
    aPost.add(new BasicNameValuePair("at", "S"));

  }


  private HttpRequestSpec buildRequest() {
    HttpRequestSpec request = new HttpRequestSpec(
        getBaseUrl(), HttpRequestSpec.METHOD_POST);

    try {
      request.setBody(new UrlEncodedFormEntity(post));
    } catch (UnsupportedEncodingException e) {
      if (AppConfig.debug)
        e.printStackTrace();
    }
    return request;

  }

  public Object getData() {
    return data;
  }

  @Override
  public KeyValueHolder getResponse() {

    KeyValueHolder result = null;

    HttpRequestSpec request = buildRequest();
    if (request == null) {
      result = new KeyValueHolder(LanguageUpdater.getInternalErrorTitle(), LanguageUpdater.getErrorBody());
    } else {
      if (AppConfig.traceEnabled)
        RequestLogger.logRequest(request.getMethod(), request);

      HttpRequestExecutor resp = sendRequest(request);

      if (resp == null || !checkResponse(resp)) {
        // Logs the executor's error status only when tracing is on and a response exists.
        if (AppConfig.traceEnabled && resp != null)
          Log.e("BimNetwork", resp.getErrorStatus());


        result = getFallbackResponse();
      } else {
        responseStream = resp.getResponseStream();
        response = parser.parse(resp.getResponseStream());
        // A parsed holder counts as an error only when its count is not 1; a null holder or one
        // with count 1 falls through to success, so a holder with count 2 is returned while one
        // with count 1 is not.
        if (response != null && response.getCount() != 1) {
          result = response;
        } else {
          data = parser.getResult();
          resp.releaseResponse();
        }
      }
    }

    return result;
  }
}
