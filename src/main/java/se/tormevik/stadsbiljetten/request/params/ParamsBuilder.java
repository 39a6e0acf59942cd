package se.tormevik.stadsbiljetten.request.params;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class for building nicer http parameter code
 */
public class ParamsBuilder {

    /**
     * Parameters keep insertion order; adding the same name twice keeps both entries.
     */
    private List<NameValuePair> params = new ArrayList<>();

    private ParamsBuilder() {
    }

    public static ParamsBuilder create() {
        return new ParamsBuilder();
    }

    /**
     * Adds a name/value parameter.
     *
     * @param name  - param key
     * @param value - param value
     * @return ParamsBuilder
     */
    public ParamsBuilder add(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    /**
     * Returns the builder's own list, so later add calls still change what the caller holds.
     */
    public List<NameValuePair> getParams() {
        return params;
    }
}
