/*
 * Serializable record of a group of tickets with a title, a creation time and a used flag; the
 * flag is the only value that can change after construction.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Transaction implements Serializable {

	private ArrayList<Ticket> entries;
	private String title;
	private long timestamp;
	private boolean used;

	public Transaction() {

	}

	public Transaction(String title, long timestamp, boolean used, ArrayList<Ticket> entries) {
		this.title = title;
		this.timestamp = timestamp;
		this.used = used;
		this.entries = entries;
	}

	public String getTitle() {
		return title;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public String getFormattedTimestamp() {
		// Reads the timestamp as epoch milliseconds and formats it to the minute in the device's
		// default time zone, so seconds are dropped.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
	}

	public boolean isUsed() {
		return used;
	}

	public ArrayList<Ticket> getEntries() {
		return entries;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
