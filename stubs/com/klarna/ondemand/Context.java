// Stand-in for the Klarna on-demand SDK's Context (com.klarna.ondemand): the payment SDK is not
// served by any registry. A billing stand-in: it keeps the API key and talks to no payment service.
package com.klarna.ondemand;

public class Context {

    private static String apiKey;

    public static void setApiKey(String apiKey) {
        Context.apiKey = apiKey;
    }
}
