/*
 * Reads an active flag, a product name and a product code into one ProductInfo created with the
 * parser. A reused instance overwrites that same object.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.ProductInfo;

public class FlagParser extends ResponseParser {
    private ProductInfo flag = new ProductInfo();
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        // Only the exact token "T" counts as active; "F", "t" or an empty token give false.
        flag.setActive(readToken().equals("T"));
        flag.setProductName(readToken());
        flag.setProductCode(readToken());
        return null;
    }
    
    public Object getResult() {
        return getFlag();
    }

    public ProductInfo getFlag() {
        return flag;
    }
}
