/*
 * Holds one trimmed key and value, plus a count that is 0 until setCount is called.
 */
package se.tormevik.stadsbiljetten.http;

/**
 * Helper class - containing key & value pairs.
 */
public class KeyValueHolder {
	private String key = "";
	private String value = "";
	private int count = 0;
	
	/**
	 * Both arguments are trimmed, so a null key or value throws NullPointerException.
	 */
	public KeyValueHolder(String key, String value) {
		this.key = key.trim();
		this.value = value.trim();
	}
	
	public String getKey() {
		return key;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public String getValue() { 
		return value;
	}
	
	public int getCount() {
		return count;
	}
}
