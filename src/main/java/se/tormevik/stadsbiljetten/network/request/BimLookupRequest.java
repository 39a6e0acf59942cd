/*
 * Posts the lookup form to the API endpoint and turns the reply into either an error holder or
 * parsed data. getResponse builds the body from fixed client fields plus four caller values from
 * setFormValues, sends it through the base class retry, and passes the stream to ContentParser. A
 * null return means success, with the parsed object left in data for getData; any non-null return
 * is the holder to show.
 */
package se.tormevik.stadsbiljetten.network.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.RequestLogger;
import se.tormevik.stadsbiljetten.http.HttpRequestExecutor;
import se.tormevik.stadsbiljetten.http.HttpRequestSpec;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.parser.ContentParser;

/**
 * Represents a request used when performing the initial lookup to the server.
 */
public class BimLookupRequest extends BimBaseRequest {

  /**
   * A holder from parseResponse is itself the answer; only a null parse result counts as success.
   */
  @Override
  public KeyValueHolder getResponse() {
    HttpRequestSpec req = buildRequest();

    if (AppConfig.traceEnabled)
      RequestLogger.logRequest(req.getMethod(), req);

    HttpRequestExecutor resp = sendRequest(req);

    KeyValueHolder result = null;

    // resp is null when both send attempts threw; in either failure case the stored or generic
    // fallback is returned.
    if (resp == null || !checkResponse(resp)) {
      result = getFallbackResponse();
    } else {
      ContentParser parser = new ContentParser(resp.getResponseStream());
      response = parser.parseResponse(resp.getStatusCode());
      // A holder returned by the parser is handed back as the error, and data keeps its earlier
      // value.
      if (response != null) {
        result = response;
      } else {
        // On success, result stays null, so callers read getData instead; the response is released
        // only on this path.
        data = parser.getResult();

        resp.releaseResponse();
      }
    }

    return result;
  }

  public Object getData() {
    return data;
  }

  protected HttpRequestSpec buildRequest() {
    // Needs at least four values from setFormValues. If the array is null or shorter, the exception
    // is caught below and the request goes out without a body.
    String[] formValues = getFormValues();

    HttpRequestSpec post = new HttpRequestSpec(
        getBaseUrl(), HttpRequestSpec.METHOD_POST);
    try {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
      nameValuePairs.add(new BasicNameValuePair("i", PreferenceStore.getAppId(AppConfig.getInstance().getAppContext())));
      nameValuePairs.add(new BasicNameValuePair("m", "sw28"));
      nameValuePairs.add(new BasicNameValuePair("z", String.valueOf(23)));
      nameValuePairs.add(new BasicNameValuePair("l", LanguageUpdater.getLanguage()));
      nameValuePairs.add(new BasicNameValuePair("a", "A"));
      nameValuePairs.add(new BasicNameValuePair("v", AppConfig.getLibraryVersion()));
      nameValuePairs.add(new BasicNameValuePair("u", AppConfig.getDeviceModel()));
      // The OS version is sent wrapped in angle brackets.
      nameValuePairs.add(new BasicNameValuePair("o", "<" + AppConfig.osVersion + ">"));
      nameValuePairs.add(new BasicNameValuePair("at", "S"));

      // The caller's values go out in array order as p0 to p3; entries past index 3 are not sent.
      nameValuePairs.add(new BasicNameValuePair("p0", formValues[0]));
      nameValuePairs.add(new BasicNameValuePair("p1", formValues[1]));
      nameValuePairs.add(new BasicNameValuePair("p2", formValues[2]));
      nameValuePairs.add(new BasicNameValuePair("p3", formValues[3]));
      // Set only after every pair is added, so a failure at any earlier step leaves the spec
      // without a body.
      post.setBody(new UrlEncodedFormEntity(nameValuePairs));
    } catch (Exception e) {
      if (AppConfig.debug)
        e.printStackTrace();
    }
    return post;
  }
}
