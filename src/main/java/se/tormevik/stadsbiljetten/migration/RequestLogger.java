/*
 * Builds a debug log line for an HTTP request from its method and parameters. POST parameters come
 * from the URL-encoded body; GET parameters come from the query list plus a "url" pair. The "m"
 * parameter is logged with a name looked up in RequestNames. Failures while collecting are
 * swallowed.
 */
package se.tormevik.stadsbiljetten.migration;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.config.RequestNames;
import se.tormevik.stadsbiljetten.http.HttpRequestSpec;

public class RequestLogger {
    /**
     * Computed once when the class loads, so changing AppConfig flags afterwards does not change
     * it.
     */
    private static final boolean loggingEnabled = AppConfig.debug && AppConfig.logEnabled;

    public static void logRequest(String method, HttpRequestSpec simpleRequest) {
        List<NameValuePair> params = null;
        try {
            if (method != null && method.equals(HttpRequestSpec.METHOD_POST)) {
                params = URLEncodedUtils.parse(simpleRequest.getBody());
            } else if (method != null && method.equals(HttpRequestSpec.METHOD_GET)) {
                params = simpleRequest.getQueryParams();
                if (params == null) {
                    params = new ArrayList<NameValuePair>();
                }
                // The pair is appended to the list that getQueryParams returned, or to a fresh one
                // when that was null.
                params.add(new BasicNameValuePair("url", simpleRequest.getUrl()));
            }

            if (params == null) {
                // Any method other than POST or GET, including null, leaves params null and ends
                // here; this guard also keeps method non-null for the StringBuilder below.
                return;
            }
        } catch (Exception e) {
            // Do not crash if something here fails
            return;
        }

        // Add request method and parameters to log message
        StringBuilder log = new StringBuilder(method).append(" ");
        for (NameValuePair nameValuePair : params) {
            if (nameValuePair.getName().equals("m")) {
                log.append(nameValuePair.getName()).append("( ").append(RequestNames.getRequestName(nameValuePair.getValue())).append(" ) ").append(nameValuePair.getValue()).append("\n");
            } else {
                if (!AppConfig.printStackEnabled) {
                    // Without printStackEnabled the loop stops at the first parameter other than
                    // "m", so any later "m" is skipped: [a=1, m=5] logs only the method.
                    break;
                }

                log.append(nameValuePair.getName()).append(": ").append(nameValuePair.getValue()).append(" ");
            }
        }

        // Log the log!
        if (loggingEnabled) {
            Log.d("BimNetwork", log.toString());
        }
    }
}
