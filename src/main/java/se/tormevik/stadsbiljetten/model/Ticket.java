/*
 * Models a purchased travel ticket whose fields are filled once through the nested TicketBuilder,
 * since the constructor and most setters are private. computeValidityPeriod computes validity
 * either as a fixed number of minutes from a stamp or up to a daily expiry minute. build and
 * activate store the resulting duration, so getEndTimeMillis is activationTime plus that duration.
 * activate persists the ACTIVE state and time through a DatabaseAdapter, and consume marks the
 * ticket CONSUMED through TicketHandler; neither changes this object's status field. Tickets
 * compare equal by ticket code.
 */
package se.tormevik.stadsbiljetten.model;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.service.TicketHandler;

public class Ticket implements Serializable {

	private static final boolean debugLogging = (AppConfig.debug && AppConfig.logEnabled);

	private long ticketId;
	private long activationTime;
	private long purchaseTime;
	private long durationMillis;
    private long validityStart;
    private long validityEnd;
	private String ticketName;
	/**
	 * Stays INACTIVE when the builder gives no status or an unknown ordinal.
	 */
	private TicketStatus status = TicketStatus.INACTIVE;
	private String ticketGroup;
	private String ticketCode;
    private String summary;
	/**
	 * Final and created empty, so zones only grow through withZone, in call order.
	 */
	private final ArrayList<String> zoneNames=new ArrayList<>();
	private String barcode;
	private long expiryTime;
	private String activationCode;
	/**
	 * -1 means no category set. setPassengerCategory maps category 0 to 1, 2 or 3 from the Swedish
	 * name.
	 */
	private int passengerCategory = -1;
	private long validityMinutes;
	/**
	 * Starts true and turns false only in setValidity. getRemainingMillis and isActivated branch
	 * on it.
	 */
	private boolean pendingActivation = true;
	/**
	 * A value of 0 or more switches computeValidityPeriod to daily-expiry mode; -1 keeps
	 * fixed-duration mode.
	 */
	private int expiryMinute = -1;
	private boolean verified;
	private String displayName;
    private Map<String, String> localizedNames;
    private byte[] rawData;

	/**
	 * Swedish ticket names, matched case-insensitively in setPassengerCategory.
	 */
	private final String duoFamilyLabel = "Duo/Familj";
	private final String childLabel = "Barn";
	private final String adultLabel = "Vuxen";

    private Ticket() {
    }

	/**
	 * Maps a stored ordinal to its status by scanning all values; an ordinal outside 0 to 2 gives
	 * INACTIVE. Because ordinals are used, reordering the enum constants changes what stored
	 * numbers mean.
	 */
	public static TicketStatus statusForOrdinal(int ordinal) {
		TicketStatus status=TicketStatus.INACTIVE;
		TicketStatus[] statuses = TicketStatus.values();
		for(TicketStatus possibleStatus:statuses){
			if(ordinal==possibleStatus.ordinal())
				status=possibleStatus;
		}   	
		return status;
	}

    private void setLocalizedNames(Map<String, String> localizedNames) {
        this.localizedNames = localizedNames;
    }

    /**
     * Same ordinal lookup as statusForOrdinal, but an unknown ordinal leaves the current status
     * unchanged instead of resetting it.
     */
    private void setStatus(int ordinal) {
        TicketStatus[] statuses = TicketStatus.values();
        for(TicketStatus possibleStatus:statuses){
            if(ordinal==possibleStatus.ordinal())
                this.status=possibleStatus;
        }
    }

	/**
	 * Declaration order fixes the ordinals: ACTIVE 0, INACTIVE 1, CONSUMED 2.
	 */
	public enum TicketStatus implements Serializable{
		ACTIVE, INACTIVE, CONSUMED
	}

    /**
     * Single-use builder: each with-method writes straight into one Ticket. Call order therefore
     * matters where a setter reads other fields, as setPassengerCategory reads the localized
     * names.
     */
    public static class TicketBuilder {

        private Ticket ticket;

        public TicketBuilder() {
            ticket = new Ticket();
        }

        public TicketBuilder withTicketId(int ticketId) {
            ticket.setTicketId(ticketId);
            return this;
        }

        public TicketBuilder withActivationTime(long activationTime) {
            ticket.setActivationTime(activationTime);
            return this;
        }

        public TicketBuilder withValidity(long validityStart, long validityEnd) {
            ticket.setValidity(validityStart, validityEnd);
            return this;
        }

        public TicketBuilder withZone(String name) {
            ticket.addZone(name);
            return this;
        }

        public TicketBuilder withLocalizedNames(Map<String,String> localizedNames) {
            ticket.setLocalizedNames(localizedNames);
            return this;
        }

        public TicketBuilder withVerified(boolean verified) {
            ticket.setVerified(verified);
            return this;
        }

        /**
         * After it returns, the builder holds no ticket. A second build returns null and any later
         * with-call throws NullPointerException.
         */
        public Ticket build() {
            Ticket newTicket = null;
            if (ticket != null) {
                // Duration is precomputed only for tickets that already carry an activation time,
                // using the expiry and validity minutes set earlier. Other tickets keep 0 until
                // activate.
                if(ticket.activationTime > 0) {
                    TimeInterval timeInterval = ticket.computeValidityPeriod(ticket.activationTime);
                    ticket.durationMillis = timeInterval.getEnd()-timeInterval.getStart();
                }
                newTicket = ticket;
                ticket = null; // Clear ref. so not to risk editing the built ticket.
            }
            return newTicket;
        }

        public TicketBuilder withExpiryMinute(int expiryMinute) {
            ticket.setExpiryMinute(expiryMinute);
            return this;
        }

        public TicketBuilder withValidityMinutes(long validityMinutes) {
            ticket.setValidityMinutes(validityMinutes);
            return this;
        }

        public TicketBuilder withTicketName(String ticketName) {
            ticket.setTicketName(ticketName);
            return this;
		}

        public TicketBuilder withStatus(int status) {
            ticket.setStatus(status);
            return this;
        }

        public TicketBuilder withPurchaseTime(long purchaseTime) {
            ticket.setPurchaseTime(purchaseTime);
            return this;
        }

        public TicketBuilder withTicketGroup(String ticketGroup) {
            ticket.setTicketGroup(ticketGroup);
            return this;
        }

        /**
         * Call withLocalizedNames first, because setPassengerCategory reads the Swedish name and a
         * null name map throws NullPointerException.
         */
        public TicketBuilder withPassengerCategory(int passengerCategory) {
            ticket.setPassengerCategory(passengerCategory);
            return this;
        }
        public TicketBuilder withTicketCode(String ticketCode) {
                ticket.setTicketCode(ticketCode);
                return this;
        }

        public TicketBuilder withSummary(String summary) {
            ticket.setSummary(summary);
            return this;
        }

		public TicketBuilder withDisplayName(String displayName) {
			    ticket.setDisplayName(displayName);
			    return this;
		}

		public TicketBuilder withBarcode(String barcode) {
			ticket.setBarcode(barcode);
			return this;
		}

		public TicketBuilder withActivationCode(String activationCode) {
			ticket.setActivationCode(activationCode);
			return this;
		}
	}

	/**
	 * Setting explicit validity bounds marks the ticket as activated and makes getRemainingMillis
	 * count down to validityEnd.
	 */
	private void setValidity(long validityStart, long validityEnd) {
        pendingActivation = false;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
    }

	/**
	 * Example: category 0 with the Swedish name "barn" gives 2. Category 0 with "Okänd" or another
	 * unlisted name keeps the previous value, which is -1 on a new ticket. Any nonzero category,
	 * including negatives, is stored unchanged.
	 */
	private void setPassengerCategory(int passengerCategory) {

		String ticketName = getSwedishName();

		// Category 0 is derived from the Swedish ticket name; unknown names keep the current value.
		if (passengerCategory == 0 && !TextUtils.isEmpty(ticketName)) {
			if (ticketName.equalsIgnoreCase(this.adultLabel)) {
				this.passengerCategory = 1;
			} else if (ticketName.equalsIgnoreCase(this.childLabel)) {
				this.passengerCategory = 2;
			} else if (ticketName.equalsIgnoreCase(this.duoFamilyLabel)) {
				this.passengerCategory = 3;
			}
		} else {
			// Also reached for category 0 when the Swedish name is empty, which stores 0 as given.
			this.passengerCategory = passengerCategory;
		}
	}

	private void setActivationTime(long activationTime) {
		this.activationTime = activationTime;
	}

    private void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    private void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
	}

	private void setTicketName(String ticketName) {
		this.ticketName = ticketName;
	}

	private void setExpiryMinute(int expiryMinute) {
		this.expiryMinute = expiryMinute;
	}

	private void setValidityMinutes(long validityMinutes) {
		this.validityMinutes = validityMinutes;
	}

	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
    private void setSummary(String summary) {
        this.summary = summary;
    }

    private void setTicketCode(String ticketCode) {
            this.ticketCode = ticketCode;
    }

    private void setTicketGroup(String ticketGroup) {
        this.ticketGroup = ticketGroup;
    }

    private void addZone(String name) {
		this.zoneNames.add(name);
	}

	public Map<String,String> getLocalizedNames() {
		return localizedNames;
	}

    /**
     * Both modes start the interval at stampMillis; only the end differs.
     */
    public TimeInterval computeValidityPeriod(long stampMillis) {
        TimeInterval period;
        if(expiryMinute >= 0) { // <-- If expiry is used instead of period
            // Midnight is taken in the configured app time zone, so the expiry minute is local to
            // that zone.
            Calendar calendar = Calendar.getInstance(AppConfig.getInstance().getTimeZone());
            calendar.setTimeInMillis( stampMillis );
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );

            // Set expiry minute counted from midnight
            calendar.set( Calendar.MINUTE, expiryMinute );

            // Calendar is lenient, so setting MINUTE to e.g. 270 rolls over to 04:30. If fewer
            // than validityMinutes remain until that time (a negative count once it has passed),
            // the end moves to the next day. Example: stamp 03:00, expiry 270 and 120 valid
            // minutes gives 90 < 120, so the ticket ends at 04:30 tomorrow.
            if(((calendar.getTimeInMillis() - stampMillis) / (1000.0f * 60.0f)) < (float)validityMinutes) {
                int currentDay = calendar.get( Calendar.DAY_OF_YEAR );
                // Lenient rollover also carries the last day of the year into the next year.
                calendar.set( Calendar.DAY_OF_YEAR, currentDay + 1); // Move to tomorrow.
            }

            long start = stampMillis;
            long end = calendar.getTimeInMillis();
            period = new TimeInterval(start, end);
        }
        else {
            long start = stampMillis;
            // Example: 90 valid minutes adds 90 * 60 * 1000 = 5,400,000 ms. The long literals keep
            // the product in long arithmetic.
            long end = stampMillis + (validityMinutes * 60L * 1000L);
            period = new TimeInterval(start, end);
        }
        return period;
    }

	/**
	 * Only the persisted state changes; this object's status field stays as built.
	 */
	public void consume(Context context){
		if(debugLogging) Log.d("Ticket","ticketConsumed:");
		TicketHandler.getInstance(context).setTicketState(getTicketId(), TicketStatus.CONSUMED);
	}

	public void setBarcode(String barcode){
		this.barcode=barcode;		
	}

    /**
     * Order: derive the activation time, compute the duration from it, then persist.
     * pendingActivation and status on this object are left unchanged.
     */
    public void activate(final DatabaseAdapter databaseAdapter, final Context context) {
        // The time comes from the ticket store's server-time estimate for the current elapsed
        // realtime, not from the device wall clock.
        activationTime = AppConfig.getInstance().getTicketStore(context).deduceServerUtc(SystemClock.elapsedRealtime());
        // Subtracting activationTime makes getEndTimeMillis equal the end of the computed validity
        // period.
        durationMillis = computeValidityPeriod(activationTime).getEnd() - activationTime;
        databaseAdapter.setTicketStateAndTime(getTicketId(), TicketStatus.ACTIVE, activationTime);
        if(debugLogging) {
            Log.d("Ticket", "activationTimeStamp: " + TimeFormat.formatUtcDateTime(activationTime) + " server local now: " + TimeFormat.formatTimestamp(AppConfig.getInstance().getTicketStore(context).getServerUtcTime()));
            Log.d("Ticket","activationEndTimeStamp: " + getEndTimeMillis());
        }
    }

	public void setVerified(boolean verified){
		this.verified = verified;
	}

	public boolean isExpired(long startTimeMillis, long stampInMillis) {
        return  computeValidityPeriod(startTimeMillis).getEnd() > stampInMillis || (expiryTime > 0 && startTimeMillis > expiryTime);
	}

	/**
	 * Counts down to activationTime plus duration until validity bounds are set, and to
	 * validityEnd afterwards. A negative result means the end has passed.
	 */
	public long getRemainingMillis(long stampInMillis) {
		if (pendingActivation) {
		    return getEndTimeMillis() - stampInMillis;
        } else {
            return validityEnd - stampInMillis;
        }
    }

	public String getTicketName() {
		return ticketName;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getDisplayName() {
		return displayName;
	}

    /**
     * The code is lowercased before lookup, so "EN" finds an "en" entry. Missing languages fall
     * back to the Swedish name, and localizedNames must be non-null.
     */
    public String getLocalizedName(String languageCode) {
        String name = getSwedishName();
        if (localizedNames.containsKey(languageCode.toLowerCase())) {
            name = localizedNames.get(languageCode.toLowerCase());
        }
        return name;
    }

	public String getSummary() {
		return summary;
	}

	public String getTicketCode() {
		return ticketCode;
	}

	/**
	 * Two tickets are equal when both have the same non-null code, or when both codes are null or
	 * empty. Anything that is not a Ticket is compared by identity.
	 */
	@Override
	public boolean equals(Object that) {
		if(that instanceof Ticket) {
			String thatCode = ((Ticket) that).getTicketCode();
			return (ticketCode != null && ticketCode.equals(thatCode)) || (TextUtils.isEmpty(thatCode) && TextUtils.isEmpty(ticketCode));
		} else {
			return super.equals(that);
		}
    }

	public long getActivationTime() {
		return activationTime;
	}

	public TicketStatus getStatus() {
		return status;
	}

    public int getPassengerCategory() {
        return passengerCategory;
    }

	public String getTicketGroup() {
		return ticketGroup;
	}

    /**
     * Returns "Okänd" when no "sv" entry exists.
     */
    public String getSwedishName() {
        String name = "Okänd";
        if (localizedNames.containsKey("sv")) {
            name = localizedNames.get("sv");
        }
        return name;
    }

    public long getTicketId() {
        return ticketId;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    /**
     * A zero duration yields the activation time itself.
     */
    public long getEndTimeMillis() {
        return activationTime + getDurationMillis();
    }

    public boolean isActivated() {
        return !pendingActivation;
    }

    public long getValidityStart() {
        return validityStart;
    }

    public long getValidityEnd() {
        return validityEnd;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Returns the live list, so callers that modify it change this ticket.
     */
    public ArrayList<String> getZoneNames() {
        return zoneNames;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public long getValidityMinutes() {
        return validityMinutes;
    }

    public int getExpiryMinute() {
        return expiryMinute;
    }

	public String getBarcode() {
		return barcode;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public boolean isVerified() {
		return verified;
	}
}
