package se.tormevik.stadsbiljetten.network.request;

import java.io.InputStream;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.migration.RequestLogger;
import se.tormevik.stadsbiljetten.migration.StreamReader;
import se.tormevik.stadsbiljetten.http.HttpRequestExecutor;
import se.tormevik.stadsbiljetten.http.HttpRequestSpec;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;

/**
 * Represents an easy-to-use type of network request that makes a get call via
 * HTTP and keeps the data read from the response.
 */
public class BimSimpleRequest extends BimBaseRequest {

  /**
   * Executes a connection for the path given.
   *
   * @param path - Get call using the HTTP/GET method to this path/URL.
   * @return An error holder if the call failed, otherwise null.
   */
  public KeyValueHolder fetch(String path) {
    // Null means success; an error holder is returned otherwise.
    KeyValueHolder result = null;

    HttpRequestSpec req = createRequest(path);
    // Only reachable when a subclass's createRequest returns null.
    if (req == null) {
      result = new KeyValueHolder(LanguageUpdater.getInternalErrorTitle(), LanguageUpdater.getErrorBody());
    } else {
      if (AppConfig.traceEnabled)
        RequestLogger.logRequest(req.getMethod(), req);

      HttpRequestExecutor resp = sendRequest(req);

      if (resp == null || !checkResponse(resp))
        result = getFallbackResponse();
      else {
        InputStream in = resp.getResponseStream();
        // Data is left unchanged when the response has no stream.
        if (in != null) {
          data = StreamReader.read(in);
        }
        resp.releaseResponse();
      }
    }
    return result;
  }

  public Object getData() {
    return data;
  }

  /**
   * Subclasses can override this to change the method or return null to signal an internal error.
   */
  protected HttpRequestSpec createRequest(String path) {
    return new HttpRequestSpec(path, HttpRequestSpec.METHOD_GET);
  }
}
