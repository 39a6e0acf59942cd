/*
 * Runs a BimNetworkRequest on a new plain Thread and reports to a ResponseListener and then to the
 * queue's QueueCallback from that thread, not from the main thread. Reporting follows the holder:
 * non-null goes to onError, and null goes to onCancel if cancel was called or to onSuccess
 * otherwise. Each send starts a new thread, so each call to send performs one request.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.BimNetworkRequest;
import se.tormevik.stadsbiljetten.parser.ResponseParser;

public class BimServerQuestionNonLooperDispatcher implements ServerMessage {

  /**
   * Turns debug logging on or off for this class.
   */
  private final static boolean debugLog = AppConfig.debug && AppConfig.logEnabled;

  private final List<NameValuePair> params;
  private final ResponseParser parser;
  private final InputStream stream;
  private final ResponseListener callback;
  private String questionId;
  private boolean cancelled;
  private String label;

  private QueueCallback listener;
  private BimNetworkRequest request;

  public BimServerQuestionNonLooperDispatcher(String questionId,
                                              List<NameValuePair> params, ResponseParser parser,
                                              InputStream stream, ResponseListener callback) {
    this.questionId = questionId;
    this.params = params;
    this.parser = parser;
    this.stream = stream;
    this.callback = callback;
  }


  @Override
  public void cancel() {
    // Only sets the flag; the running request continues, and the flag only picks onCancel over
    // onSuccess when the result is null.
    cancelled = true;
  }

  @Override
  public void recordTrace(String name) {
    label = name;
  }

  @Override
  public void send(QueueCallback callbackRegistry) {
    listener = callbackRegistry;

    // No Looper is needed because the thread is created directly, so the callbacks run on this
    // worker thread.
    Thread th = new Thread(new Runnable() {

      @Override
      public void run() {
        request = new BimNetworkRequest(parser, params, stream);
        // Blocks this worker thread through both send attempts.
        KeyValueHolder holder = request.getResponse();

        // With no callback nobody is told, but the queue callback below still runs.
        if (callback != null) {
          try {
            // A non-null holder takes precedence over the cancel flag, so a cancelled request that
            // failed still reaches onError.
            if (holder != null) {
              callback.onError(holder);
            } else {
              if (cancelled) {
                callback.onCancel();
              } else {
                callback.onSuccess(request.getData(), "");
              }
            }
          } catch (Throwable t) {
            if (debugLog) {
              Log.w("BimServerQuestionNonLooperDispatcher",
                  "Unhandled throwable in response listener: " + t.getMessage());
              t.printStackTrace();
            }
          }
        }

        // Runs after the callback even if it threw, since the try covers only the callback.
        if (listener != null)
          listener.onFinished(BimServerQuestionNonLooperDispatcher.this);
      }
    });

    th.start();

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
