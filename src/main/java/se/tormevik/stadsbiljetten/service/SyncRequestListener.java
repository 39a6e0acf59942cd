/*
 * Callback interface for a party notified when a sync is requested.
 */
package se.tormevik.stadsbiljetten.service;

public interface SyncRequestListener {
	public void onSyncRequested();
}
