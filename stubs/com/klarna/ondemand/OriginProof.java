// Stand-in for the Klarna on-demand SDK's OriginProof (com.klarna.ondemand): the payment SDK is not
// served by any registry. A billing stand-in: the proof is a plain JSON text of the purchase and
// carries no signature.
package com.klarna.ondemand;

import org.json.JSONException;
import org.json.JSONObject;

public class OriginProof {

    private final int amount;
    private final String currency;
    private final String userToken;

    public OriginProof(int amount, String currency, String userToken, android.content.Context context) {
        this.amount = amount;
        this.currency = currency;
        this.userToken = userToken;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("amount", amount);
            json.put("currency", currency);
            json.put("user_token", userToken);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
