/*
 * Reads a settings response made of two sections, each led by a cache tag, followed by a campaign
 * flag. A section's data is read only when its tag differs from the one stored in PreferenceStore.
 * The server must therefore leave a section out whenever its tag matches, or later tokens would be
 * misread. After the body is read, new tags and a changed campaign flag are written back to
 * preferences. All results go into a single Basket.
 */
package se.tormevik.stadsbiljetten.parser;

import android.content.Context;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Basket;
import se.tormevik.stadsbiljetten.model.Size;
import se.tormevik.stadsbiljetten.model.StopPosition;
import se.tormevik.stadsbiljetten.model.TicketProduct;
import se.tormevik.stadsbiljetten.model.TravelRecord;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public class SettingsParser extends ResponseParser {
	
    /**
     * Created once per parser, so if a reused parser skips the first section, total count and
     * label keep the values from the earlier parse.
     */
    private Basket settings = new Basket();
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        int count = 0;
        ArrayList<TicketProduct> ticketProducts = null;
        ArrayList<StopPosition> stopPositions = null;
        ArrayList<Size> sizes = null;
        ArrayList<TravelRecord> travelRecords = null;
        String ticketTypesCacheTag = readToken();
        // Compared with the stored tag. If they are equal, the three lists, total count and label
        // are not in the response, and the lists stay null.
        if (!PreferenceStore.getTicketTypesCacheTag(AppConfig.getInstance().getAppContext()).equals(ticketTypesCacheTag)) {
            // The first section has three counted lists (products, stop positions, sizes), then a
            // total count and a label.
            count = readInt();
            ticketProducts = new ArrayList<TicketProduct>();
            for (int i=0; i<count; i++) {
            	TicketProduct prod = new TicketProduct();
            	prod.setProductId(readInt()); // Product Id
            	prod.setLocalizedNames(readTranslations()); // localized names of Product
            	prod.setCode(readToken()); // short code for Product
            	prod.setSelectedId(readInt());
            	ticketProducts.add(prod);
            }
            count = readInt();
            stopPositions = new ArrayList<>();
            for (int i=0; i<count; i++) {
            	StopPosition stop = new StopPosition();
            	stop.setStopId(readInt());
            	stop.setStopName(readToken());
            	// The two coordinate ints are read in argument order, first then second.
            	stop.setCoordinates(readInt(), readInt());
            	stopPositions.add(stop);
            }
            count = readInt();
            sizes = new ArrayList<>();
            for (int i=0; i<count; i++) {
            	Size size = new Size();
            	size.setWidth(readInt());
            	size.setHeight(readInt());
            	// The ratios use readFloat, so they are expected with a comma decimal separator,
            	// e.g. "1,5".
            	size.setWidthRatio(readFloat());
            	size.setHeightRatio(readFloat());
            	sizes.add(size);
            }
            settings.setTotalCount(readInt());
            settings.setLabel(readToken());
        }
        
        // The info tag is read whether or not the first section was present.
        String infoCacheTag = readToken();
        if (!PreferenceStore.getInfoCacheTag(AppConfig.getInstance().getAppContext()).equals(infoCacheTag)) {
            // Each travel record is a sequence int, name, description and two long times.
            count = readInt();
            travelRecords = new ArrayList<>();
            for (int i = 0; i < count; i++) {
            	TravelRecord record = new TravelRecord();
            	record.setSequence(readInt());	// sequence
                record.setName(readToken());
                record.setDescription(readToken());
                record.setStartTime(Long.parseLong(readToken()));
                record.setEndTime(Long.parseLong(readToken()));
                travelRecords.add(record);
            }
        }
        
        // Read last; only "T" turns the campaign on.
        boolean oneKronaCampaign = readBoolean();
        // The context is fetched again for the writes; the tag lookups above fetched their own.
        Context context = AppConfig.getInstance().getAppContext();
        // A new tag is stored only once the whole response has parsed, so a section that fails
        // is asked for again.
        if (ticketProducts != null) {
        	PreferenceStore.setTicketTypesCacheTag(context, ticketTypesCacheTag);
        }
        if (travelRecords != null) {
        	PreferenceStore.setInfoCacheTag(context, infoCacheTag);
        }
        //update the campaign flag if changed server side
        if (PreferenceStore.isOneKronaCampaign(context) != oneKronaCampaign) {
        	PreferenceStore.setOneKronaCampaign(context, oneKronaCampaign);
        }
        // A skipped section leaves its lists null, so null means not sent, while an empty list
        // means sent with count 0.
        settings.setProducts(ticketProducts);
        settings.setStopPositions(stopPositions);
        settings.setSizes(sizes);
        settings.setTravelRecords(travelRecords);
        return null;
    }
    
    @Override
    public Object getResult() {
        return settings;
    }
}
