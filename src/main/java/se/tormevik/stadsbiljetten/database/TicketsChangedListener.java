/*
 * DatabaseAdapter calls this after tickets are inserted, deleted or updated.
 */
package se.tormevik.stadsbiljetten.database;

public interface TicketsChangedListener
{
	void onTicketsChanged();
}
