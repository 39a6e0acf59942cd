/*
 * Fetches a ticket sync from the server and applies the reply to the local database. sync() sends
 * a request carrying the stored app id, guid, language, phone number, a keystore stream and the
 * current inactive and active tickets, with this object as listener, then asks the TicketSyncer to
 * send its pending work. onSuccess does the storage on a new thread inside one database
 * transaction: it deletes tickets named in the reply's entries, adds products not yet stored, and
 * replaces the price-group patterns. Exceptions in that work are caught and printed only when
 * AppConfig.debug is set; the cancel and error callbacks do nothing.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.network.request.dispatch.DispatchPolicy;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.parser.TableParser.TableEntry;
import se.tormevik.stadsbiljetten.parser.TableParser.TableResult;

public class BimTicketSyncHandler implements ResponseListener{
	private static BimTicketSyncHandler instance=null;
	private final Context context;
	private final TicketSyncer ticketSyncer;
	
	public BimTicketSyncHandler(Context ctx){
		context = ctx;
		ticketSyncer = new TicketSyncer(context);
	}
	/**
	 * Return the shared BimTicketSyncHandler instance
	 * @return BimTicketSyncHandler
	 */
	public static BimTicketSyncHandler getInstance(Context context) {
		// The context passed on the first call is kept for the life of the instance; later calls
		// ignore theirs.
		if(instance==null)
			instance = new BimTicketSyncHandler(context);
		return instance;
	}
	
	/**
	 * An empty or null price group list leaves the stored patterns unchanged; otherwise they are
	 * replaced.
	 */
	private void storeUpdatedTickets(TableResult result,DatabaseAdapter db) {
		if (result.priceGroups != null && result.priceGroups.size() > 0) {			
	     //Store new information about the bim tickets, replacing the stored patterns as the
	     //other pattern sources do, so the scheduler sees them at once
	     TicketExpiryScheduler tes = TicketExpiryScheduler.getInstance(context);
	     // The scheduler is flushed and the stored patterns cleared before either receives the new
	     // list, so neither holds old and new patterns together; the scheduler gets its own copy
	     // of the list.
	     tes.flush();
	     db.clearPatterns();
	     tes.replaceTickets(new ArrayList<>(result.priceGroups));
	     db.savePatterns(result.priceGroups);
	    }
	}
	private void storeNewTickets(TableResult result,DatabaseAdapter db) {
		// A null or empty product list skips the inserts, the submit and the broadcast alike.
		if (result.products != null && result.products.size() > 0) {
		     //Store new tickets in db
			for (Ticket k : result.products) {
				// The ticket code is the duplicate key, yet every product, stored before or not,
				// is still handed to submitTickets below.
				if (db.getTicket(k.getTicketCode()) == null)
					db.addTicket(k);
			}
			 ticketSyncer.submitTickets(result.products);

		     //Notify user of added tickets
		     try {
		      Intent intent = new Intent("se.tormevik.stadsbiljetten.TICKETS_ADDED");
		      context.sendBroadcast(intent);
		     } catch (Exception e) {
		      if (AppConfig.debug)
		       e.printStackTrace();
		     }
		}
	}
	
	private void requestSync() {
		String appId = PreferenceStore.getAppId(context);
		String guid = PreferenceStore.getGuid(context);
		String language = PreferenceStore.getApplicationLanguage(context);
		String phone = PreferenceStore.getRegisterPhoneNumber(context);
		
		// Both ticket lists are read fresh from TicketHandler on each call; the reply arrives
		// later through onSuccess or onError on this object.
		ServerCommunicator.getInstance().requestTicketSync(DispatchPolicy.IGNORE_IF_ONGOING,
				appId,
				guid,
				language,
				phone, 
				context.getResources().openRawResource(R.raw.keystore), 
				TicketHandler.getInstance(context).getInactiveTickets(),
				TicketHandler.getInstance(context).getActiveTickets(), 
				this);
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onSuccess(final Object response, Object extra) {
		//Parse tickets from the response and store them on a background thread
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					DatabaseAdapter db = DatabaseAdapter.getInstance(context);
					// setTransactionSuccessful is reached only when removal, insert and pattern
					// replacement all finish without throwing; endTransaction runs in every case.
					db.beginTransaction();
					try {
					// A reply of another type throws here and is caught below, so the transaction
					// ends without being marked successful.
					final TableResult result = ((TableResult) response);
					Log.d("BimTicketSynchHandlerV2", "Removing " + (result.entries != null ? result.entries.size() : 0) + " tickets");
					TicketHandler handler = TicketHandler.getInstance(context);
					DatabaseAdapter ticketDb = DatabaseAdapter.getInstance(context);
					// Removals run before the inserts and pattern replacement.
					if (result.entries != null) {
					 for (TableEntry key : result.entries)
						 handler.removeTicketByUuid(key.getKey());
					}
					storeNewTickets(result, ticketDb);
					storeUpdatedTickets(result, ticketDb);
					
					db.setTransactionSuccessful();
					}
					catch(Throwable t) {
						if(AppConfig.debug)
							t.printStackTrace();
					}
					finally {
						db.endTransaction();	
					}
				}
				catch (Exception e) {
		    	     if (AppConfig.debug)
		    	      e.printStackTrace();
					}
			}
		});
		
		t.start();
	}

	@Override
	public void onError(KeyValueHolder response) {
		
	}
	public void sync(){
		// The request returns before the reply is handled, so syncPending starts without waiting
		// for it.
		requestSync();
		ticketSyncer.syncPending();
	}
}
