/*
 * Sends an HTTP request through a fresh HttpRequestClient, retrying once on an exception, and
 * keeps the error holder a subclass returns when the call fails. sendRequest clears the stored
 * fallback, checkResponse fills it from the status code and error status, and getFallbackResponse
 * supplies the generic communication error when nothing was stored. Subclasses build the spec
 * against getBaseUrl, call sendRequest then checkResponse, and put parsed results in response and
 * data.
 */
package se.tormevik.stadsbiljetten.network.request;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;


import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.http.HttpRequestClient;
import se.tormevik.stadsbiljetten.http.HttpRequestExecutor;
import se.tormevik.stadsbiljetten.http.HttpRequestSpec;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public abstract class BimBaseRequest {

  private static final boolean strictSSL = true;

  /**
   * Computed once when the class loads, so a later change to the configured API URL is not seen by
   * any request.
   */
  private static String baseUrl = AppConfig.getInstance().getApiUrl() + "Konverter.ashx";

  private HttpRequestClient httpConn;
  private KeyValueHolder fallbackResponse = null;
  protected KeyValueHolder response;
  protected Object data;
  /**
   * Held weakly: if the stream is garbage collected before sendRequest runs, get() returns null
   * and the client gets no key store stream.
   */
  private Reference<InputStream> stream = null;

  private String[] formValues;

  private void resetFallbackResponse() {
    fallbackResponse = new KeyValueHolder(LanguageUpdater.getCommunicationErrorTitle(),
        LanguageUpdater.getErrorBody());
  }

  public HttpRequestExecutor sendRequest(HttpRequestSpec httpRequestSpec) {
    // Cleared first so that a holder left by an earlier call on this instance does not carry over
    // into this one.
    fallbackResponse = null;
    HttpRequestExecutor resp = null;

    InputStream is = null;

    if (stream != null)
      is = stream.get();

    // A new client is made for each call, and both tries below share it.
    httpConn = new HttpRequestClient();

    if (is != null)
      httpConn.setKeyStoreStream(is);

    // On failure, retry once
    try {
      resp = httpConn.executeRequest(httpRequestSpec, strictSSL);
    } catch (Exception e) {
      try {
        // The second try uses the same client and spec; if it also throws, resp stays null and the
        // generic error is stored.
        resp = httpConn.executeRequest(httpRequestSpec, strictSSL);
      } catch (Exception e2) {
        if (AppConfig.debug)
          e2.printStackTrace();

        resetFallbackResponse();
      }
    }

    return resp;
  }

  public void setStream(InputStream stream) {
    this.stream = new WeakReference<>(stream);
  }

  protected void setFallbackResponse(KeyValueHolder response) {
    fallbackResponse = response;
  }

  public void setFormValues(String... formValues) {
    synchronized (this) {
      this.formValues = formValues;
    }
  }

  /**
   * Returns false and stores a holder of the status code text and the error status when the stream
   * is null or an error status is set; for example, status 500 with error status "Error" gives the
   * holder ("500", "Error").
   */
  protected boolean checkResponse(HttpRequestExecutor resp) {
    boolean result = true;
    if (resp.getResponseStream() == null) {
      result = false;
      setFallbackResponse(new KeyValueHolder(String.valueOf(resp.getStatusCode()), resp.getErrorStatus()));
    } else if (resp.getErrorStatus() != null) {
      result = false;
      setFallbackResponse(new KeyValueHolder(String.valueOf(resp.getStatusCode()), resp.getErrorStatus()));
    }
    return result;
  }

  public KeyValueHolder getResponse() {
    return response;
  }

  /**
   * Returns the stored holder, or the generic communication error when none was stored.
   */
  public KeyValueHolder getFallbackResponse() {
    if (fallbackResponse == null)
      resetFallbackResponse();

    return fallbackResponse;
  }

  protected String getBaseUrl() {
    return baseUrl;
  }

  public String[] getFormValues() {
    synchronized (this) {
      return formValues;
    }
  }

}
