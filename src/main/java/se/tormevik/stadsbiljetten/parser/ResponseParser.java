/*
 * Turns a server response into tokens by decoding it as UTF-8 and splitting on character 30. A
 * leading status token picks the outcome: "-1" builds an error holder from the next two tokens,
 * "0" hands over to the subclass's parseBody, and anything else is a communication error.
 * Subclasses read fields with readToken and its typed helpers, which share the data/position/end
 * cursor, so fields must be read in the order the server writes them. getResult then returns what
 * parseBody stored. Every error path returns a holder with a title and body; on success parse
 * returns whatever parseBody returns.
 */
package se.tormevik.stadsbiljetten.parser;

import android.text.TextUtils;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.Base64Decoder;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.model.TimeInterval;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class ResponseParser {
    /**
     * Statuses are compared as the strings "-1" and "0", so a token like "00" counts as neither.
     */
    protected static final String STATUS_ERROR = Integer.toString(-1);
    protected static final String STATUS_OK = Integer.toString(0);
    /**
     * Holds the whole response text. position is the index of the next token's first character,
     * and end is the last separator found.
     */
    protected String data;
    protected int end;
    protected int position;

    /**
     * A shared slot that some subclasses fill; the base getResult ignores it and returns null.
     */
    protected Object result;
    /**
     * Set only by the deprecated constructor. parse(InputStream) reads the stream it is handed
     * instead.
     */
    protected InputStream stream;

    private final static String TAG = ResponseParser.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = AppConfig.debug && AppConfig.logEnabled;
    
    public ResponseParser() {
        this.position = 0;
        this.end = 0;
    }
    
    /**
     * Takes the response stream up front.
     */
    @Deprecated
    public ResponseParser(InputStream stream) {
        // Keeps the stream for subclasses such as ContentParser that read it later in their own
        // method.
        this();
        this.stream = stream;
    }
    
    /**
     * Communication exception placeholder response 
     * 
     * @param cause Exception
     * @return KeyValueHolder
     */
    private KeyValueHolder errorResponse(Exception cause) {
        // Logging needs both debug and logging enabled, a flag fixed when the class loads.
        if (DEBUG_ENABLED) {
            Log.w(TAG, "Bad response from server: " + cause);
            cause.printStackTrace();
        }
        return new KeyValueHolder(
        		LanguageUpdater.getCommunicationErrorTitle(), 
        		LanguageUpdater.getErrorBody());
    }
    
    /** Read next token from data field.
    *
    * @return String next token
    * @throws ResponseParseException
    */
   protected String readToken() throws ResponseParseException {
       // Searches for the next separator from position; the token is the text before it. For
       // example, with data "0␞ab␞" and position 0, this returns "0" and moves position to 2. Text
       // after the last separator is never returned, and an empty token between two separators
       // comes back as "".
       end = data.indexOf((char) 30, position);
       // Running past the last separator is how a body that is too short is detected.
       if (end == -1) throw new ResponseParseException("No data to parse: " + getClass());
       String token = data.substring(position, end);
       position = end + 1;
       return token;
   }
    
    /**
    * Set data field
    * 
    * @param data String
    */
   protected void setData(String data) {
       if (AppConfig.printStackEnabled) {
           // Shows separators as " | " so the logged response stays readable.
           Log.d("BimNetwork", "<-- " + data.replace(String.valueOf((char) 30),  " | "));
       }
       this.data = data;
   }
   
   /**
    * Reads byte by byte until end of stream, without closing it; the caller keeps ownership.
    * Because bytes is assigned only after the loop, any IOException yields null rather than a
    * partial array.
    */
   protected byte readAll(InputStream in)[] {
       ByteArrayOutputStream bos = null;
       byte[] bytes = null;
       
       try {
           bos = new ByteArrayOutputStream();
           int data = in.read();
           while (data > -1) {
               bos.write(data);
               data = in.read();
           }
           bos.flush();
           bytes = bos.toByteArray();
       } catch (IOException e) {}
        

       return bytes;
   }

   /**
    * A non-numeric token throws the unchecked NumberFormatException rather than
    * ResponseParseException, which changes how parse reports it.
    */
   protected int readInt() throws ResponseParseException {
        return Integer.parseInt(readToken());
   }

    /**
    * Reads the status token and returns an error holder, or the result of parseBody()
    * 
    * @param in InputStream
    * @return KeyValueHolder
    */
   public KeyValueHolder parse(InputStream in) {
	   // Resets the cursor so a reused parser starts reading from index 0 of the new data.
	   position = 0;
	   end = 0;
	   
       KeyValueHolder holder = null;
       byte[] bytes = null;
       
       // A null stream is reported as an internal error, not a communication error.
       if (in == null) {
           holder = new KeyValueHolder(LanguageUpdater.getInternalErrorTitle(), LanguageUpdater.getErrorBody());
       } else {
           bytes = readAll(in);

           try {
               // Turns a failed read into a ResponseParseException, so the outer catch reports it
               // as a communication error.
               if (bytes == null) throw new ResponseParseException("Stream could not be read: " + getClass());
               setData(new String(bytes, "UTF-8"));
               String status = readToken();
               
               if (STATUS_ERROR.equals(status)) {
                   // A short error response makes readToken throw, and the outer catch then gives
                   // the generic communication error.
                   holder = new KeyValueHolder(readToken(), readToken());
               } else if (!STATUS_OK.equals(status)) {
                   // Any other status, e.g. "1", gets the generic communication-error text.
                   holder = new KeyValueHolder(LanguageUpdater.getCommunicationErrorTitle(), LanguageUpdater.getErrorBody());
               } else {
                   try {
                       holder = parseBody();
                   } catch (ResponseParseException e) {
                       if (DEBUG_ENABLED) {
                          e.printStackTrace();
                       }
                       holder = errorResponse(e);
                       // Only a ResponseParseException from the body gets count 1, which sets it
                       // apart from other body failures such as a bad number.
                       holder.setCount(1);
                       
                   } catch (Exception e) {
                       if (AppConfig.debug) {
                           e.printStackTrace();
                       }
                       holder = errorResponse(e);
                   }
               }
           } catch (ResponseParseException e) {
               if (AppConfig.debug) {
                   e.printStackTrace();
               }
               holder = errorResponse(e);
           } catch (UnsupportedEncodingException e) {
               if (AppConfig.debug) {
                   e.printStackTrace();
               }
               holder = new KeyValueHolder(LanguageUpdater.getInternalErrorTitle(), LanguageUpdater.getErrorBody());
           }
       }
       
       return holder;
   }
   
   protected boolean readBoolean() throws ResponseParseException {
        // Only the exact token "T" is true; anything else, including "", is false.
        return readToken().equals("T");
   }
   protected long readLong() throws ResponseParseException {
       return Long.parseLong(readToken());
   }
   protected float readFloat() throws ResponseParseException {
       String token = readToken();
       // parses with the French locale, i.e. comma as decimal separator
       NumberFormat nf = NumberFormat.getInstance(Locale.FRANCE);
       // A token that cannot be parsed is logged and gives 0. For example, "0,75" gives 0.75f.
       float res = 0f;
       try {
    	   res = nf.parse(token).floatValue();
       } catch (ParseException e) {
		e.printStackTrace();
       }
       return res;
   }
    
   protected List<Ticket> readProducts() throws ResponseParseException {
       List<Ticket> list = new ArrayList<>();
       // A leading count gives the number of products; a count of 0 or less gives an empty list.
       // Each product is a fixed sequence of fields read in order.
       for (int j = readInt(); j > 0; j--) {
           Ticket.TicketBuilder builder = new Ticket.TicketBuilder();
           builder.withSummary(readToken()); // description
           
           // Hyphens are stripped from the ticket code, so "12-34" becomes "1234".
           builder.withTicketCode(readToken().replace("-", "")) // ticket code/ticket number
           .withPurchaseTime(readLong()) // purchase time
           .withTicketGroup(readToken()) // price code
           .withTicketName(readToken())
           .withBarcode(readToken()) // barcode
           .withDisplayName(readToken()) // displayName
           .withActivationCode(readToken()) // activationCode
           .withVerified(readToken().equals("T")) // validation completed
           .withLocalizedNames(readTranslations())
           .withPassengerCategory(Integer.parseInt(readToken()));

           // Validity type: 0 carries validity minutes, 1 also an expiry minute
           int candidate = readInt();
           // Any validity type other than 0 or 1 reads no extra fields.
           if (candidate == 0) {
               builder.withValidityMinutes(readLong()); // validMinutes
           } else if (candidate == 1) {
               builder.withValidityMinutes(readLong()); // validMinutes
               builder.withExpiryMinute(readInt()); // expiryMinute
           }
           
           // The logo data and its type are read only to move the cursor past them.
           readBytes(); // logoBytes
           readToken(); // logoMimeType
           // A zone count, then that many zone tokens.
           for (int n = readInt(); n > 0; n--) {
               builder.withZone(readToken());
           }
           list.add(builder.build());
       }
       return list;
   }
    
    /**
     * Reads a count and then that many key/value pairs, lower-casing keys in the default locale. A
     * duplicate key keeps its last value.
     */
    protected HashMap<String, String> readTranslations() throws ResponseParseException {
        HashMap<String, String> map = new HashMap<>();
        try {
            int i = Integer.parseInt(readToken());
            for (; i > 0; i--) {
                String key = readToken().toLowerCase();
                String value = readToken();
                map.put(key, value);
            }
        } catch (Exception e) {
            // Every failure, including a bad count or missing tokens, is rethrown with this fixed
            // message, and the original cause is not attached.
            throw new ResponseParseException("Parse error: parse type translations");
        }
        return map;
    }
    
    protected byte[] readBytes() throws ResponseParseException {
    	String base64 = readToken();
    	// An empty token gives null. Otherwise everything up to and including the first comma is
    	// dropped, so "prefix,payload" decodes "payload"; with no comma, indexOf gives -1, and
    	// adding 1 keeps the whole token.
    	return TextUtils.isEmpty(base64) ? null : Base64Decoder.decode(base64.substring(base64.indexOf(",") + 1));
    }
    
    /**
     * Reads a count, then for each group two colour ints, a rotation int and a start and end long.
     * The count loop does nothing for 0 or less.
     */
    public List<TicketSection> readPriceGroups() throws ResponseParseException {
        List<TicketSection> infos = new ArrayList<TicketSection>();
        int i = readInt();
        while (i > 0) {
        	TicketSection group = new TicketSection();
            // Needs to be read in order
            group.addColor(readInt());
            group.addColor(readInt());
            group.setRotation(readInt());
            
            TimeInterval period = new TimeInterval();
            period.setStart(readLong());
            period.setEnd(readLong());
            group.setPeriod(period);
            
            infos.add(group);
            i--;
        }
        return infos;
    }
    
    /**
     * The default reads nothing after the status, so any body is accepted and ignored.
     */
    protected KeyValueHolder parseBody() throws ResponseParseException {
        return null;
    }
    
    public Object getResult() {
        return null;
    }
}
