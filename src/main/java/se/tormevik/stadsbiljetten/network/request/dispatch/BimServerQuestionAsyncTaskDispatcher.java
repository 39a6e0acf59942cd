/*
 * Runs a BimNetworkRequest as an AsyncTask and reports the outcome to a ResponseListener, then to
 * the queue's QueueCallback. send stores the queue callback and calls execute, so each instance
 * can be sent only once. The result holder decides the path: non-null goes to onError, and null
 * goes to onCancel if cancel was called or to onSuccess otherwise. A cancelled task reaches the
 * same reporting through onCancelled.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.BimNetworkRequest;
import se.tormevik.stadsbiljetten.parser.ResponseParser;

public class BimServerQuestionAsyncTaskDispatcher extends
    AsyncTask<Void, Void, KeyValueHolder> implements ServerMessage {


  /**
   * Turns debug logging on or off for this class.
   */
  private final static boolean debugLog = AppConfig.debug && AppConfig.logEnabled;

  private String questionId;
  private List<NameValuePair> params;
  private ResponseParser parser;
  private InputStream stream;
  private ResponseListener callback;
  private BimNetworkRequest request;
  private boolean cancelled;
  private String label;

  private QueueCallback listener;

  public BimServerQuestionAsyncTaskDispatcher(String questionId,
                                              List<NameValuePair> params, ResponseParser parser,
                                              InputStream stream, ResponseListener callback) {
    this.questionId = questionId;
    this.params = params;
    this.parser = parser;
    this.stream = stream;
    this.callback = callback;
  }

  @Override
  protected KeyValueHolder doInBackground(Void... params) {
    // The request is built on the worker thread, and its constructor appends the fixed client
    // fields to the params list.
    request = new BimNetworkRequest(parser, this.params, this.stream);
    return request.getResponse();
  }

  @Override
  public void cancel() {
    cancelled = true;
    // Passing false lets a running request finish; AsyncTask then calls onCancelled rather than
    // onPostExecute.
    cancel(false);
  }

  @Override
  public void recordTrace(String label) {
    this.label = label;
  }

  @Override
  public void send(QueueCallback callbackRegistry) {
    listener = callbackRegistry;
    execute();
  }

  @Override
  protected void onPostExecute(KeyValueHolder result) {

    try {

      // With no callback nobody is told, but the queue callback below still runs.
      if (callback != null) {
        if (result != null) {
          callback.onError(result);
        } else {
          // If cancel ran before doInBackground started, result is null here and onCancel fires,
          // so request.getData is not reached while request is unset.
          if (cancelled) {
            callback.onCancel();
          } else {
            callback.onSuccess(request.getData(), "");
          }
        }
      }
    } catch (Throwable t) {
      // Listener failures are swallowed so that the queue is still told below.
      if (debugLog) {
        Log.w("BimServerQuestionAsyncTaskDispatcher",
            "Unhandled exception in response listener: " + t.getMessage());
        t.printStackTrace();
      }
    }

    // Reached whatever the callback did, so the queue can move on.
    if (listener != null)
      listener.onFinished(this);
  }

  /**
   * A cancelled task gets this instead of onPostExecute; the callback and the queue are told the
   * same way.
   */
  @Override
  protected void onCancelled(KeyValueHolder result) {
    onPostExecute(result);
  }

  @Override
  public String getName() {
    return questionId;
  }

  @Override
  public String toString() {
    return questionId;
  }
}
