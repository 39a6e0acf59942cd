/*
 * Callback interface receiving an updated time in Unix milliseconds.
 */
package se.tormevik.stadsbiljetten.service;

public interface TimeUpdateListener {
	public void onTimeUpdated( long unixTimeMilliseconds );
}
