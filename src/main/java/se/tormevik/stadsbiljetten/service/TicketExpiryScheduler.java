package se.tormevik.stadsbiljetten.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.database.TicketPatternOwner;
import se.tormevik.stadsbiljetten.database.TicketPatternStorage;
import se.tormevik.stadsbiljetten.model.TicketSection;

/**
 * Time-scheduler that notifies any given TicketExpiryListener when each ticket in a list expires.
 */
public class TicketExpiryScheduler {

	/**
	 * Lazy singleton; keeps the first context passed.
	 */
	private static TicketExpiryScheduler instance = null;
	private ArrayList<TicketExpiryListener> listeners;
	private ExpiryHandler handler = null;
	private TicketPatternStorage store;
	private TicketSection currentTicket = null;
	private Context context;

	/**
	 * Set up scheduler.
	 * Ticket list is initialized from the database.
	 * @param context	An activity or application context.
	 */
    public TicketExpiryScheduler( Context context ) {
    	this.context = context;
    	listeners = new ArrayList<TicketExpiryListener>();
		store = new TicketPatternStorage( DatabaseAdapter.getInstance( context ) , new TicketPatternOwner() );
    }
    
    public static TicketExpiryScheduler getInstance( Context context) {
    	if ( instance == null ) {
    		instance = new TicketExpiryScheduler( context );
    	}
		return instance;
	}
    /**
     * Removes all tickets.
     */
	public void flush() {
		store.clear();
	}
	
	/**
	 * Replaces the list of currently active tickets.
	 * @param ticketPatterns	The new tickets.
	 */
	public synchronized void replaceTickets( ArrayList<TicketSection> ticketPatterns ) {
		// Patterns are added, not replaced; callers flush first. Clearing the current ticket makes
		// the next notification search again.
		if ( ticketPatterns != null ) {
			store.addPatterns( ticketPatterns );
		}
		setCurrentTicket(null);
	}

	/**
	 * @param listener	Instance to receive ticket callbacks.
	 */
	public void addListener( TicketExpiryListener listener ) {
		try {
			listeners.add( listener );
			// Schedules an immediate notification so a new listener receives the current state.
			scheduleNext( 0 , 0 );
	    } catch ( ClassCastException e ) {
	        throw new ClassCastException( listener.toString() + " must implement TicketExpiryListener" );
	    }
	}
	
	/**
	 * @param listener Instance equal to another previously added listener
	 * that is to be removed.
	 */
	public void removeListener( TicketExpiryListener listener ) {
		int i = listeners.indexOf( listener );
		if ( i >= 0 ) {
			listeners.remove( i );
		}
	}
	
	/**
	 * @return	The list of tickets.
	 */
	public synchronized List<TicketSection> getTickets() {
		return store.getPatterns();
	}
	
	public long getValidityLimit() {
		return store.getLatestExpiry();
	}

	/**
	 * @return	Latest fetched ticket
	 */
	public TicketSection getCurrentTicket() {
		return currentTicket;
	}
	
	private void setCurrentTicket( TicketSection ticket ) {
		currentTicket = ticket;
	}
	
	/**
	 * A cached current ticket is reused while still valid. Once it expires, the next valid one is
	 * looked up. If none remains, listeners are sent null and nothing is rescheduled.
	 */
	private void notifyListeners( long now ) {
		TicketSection ticket = getCurrentTicket();
		if ( ticket == null ) {
			ticket = findNextTicket( now );
			if ( ticket == null ) {
				notifyNoTicket();
				return;
			}
		}
		
		long expiry = ticket.getPeriod().getEnd();
		// An end time equal to now counts as expired.
		if ( expiry <= now ) {
			ticket = findNextTicket( now );
			if ( ticket != null ) {
				for( int i = 0 ; i < listeners.size() ; i++ ) {
					listeners.get( i ).onTicketChanged( ticket );
				}
				scheduleNext( now , ticket.getPeriod().getEnd() );
			}
			else {
				notifyNoTicket();
			}
		}
		else {
			for( int i = 0 ; i < listeners.size() ; i++ ) {
				listeners.get( i ).onTicketChanged( ticket );
			}
			scheduleNext( now , expiry );
		}
	}
	
	/**
	 * Walks tickets in store order, removing expired ones from the store, until one ends at or
	 * after now. That one is cached as current.
	 */
	private TicketSection findNextTicket( long now ) {
		TicketSection ticket = null;
		List<TicketSection> tickets = getTickets();
		if ( tickets.size() > 0 ) {
			Iterator<TicketSection> it = tickets.iterator();
			while ( it.hasNext() ) {
				ticket = it.next();
				long marginalSeconds = ( ticket.getPeriod().getEnd() - now );
				if ( marginalSeconds >= 0 ) {
					setCurrentTicket( ticket );
					break;
				}
				// Clean up
				store.removePattern( ticket.getOrder() );
				it.remove();
				ticket = null;
			}
		}
		return ticket;
	}

	private void notifyNoTicket() {
		for( int i = 0 ; i < listeners.size() ; i++ ) {
			listeners.get( i ).onTicketChanged( null );
		}
	}
	
	/**
	 * Trigger the next ticket notification.
	 * The callback runs after ( expiry - valid ) milliseconds, or at once if that is not positive.
	 */
	void scheduleNext( long valid , long expiry ) {
		if ( handler == null ) {
			handler = new ExpiryHandler( this );
		}
		handler.removeCallbacks( expiryRunnable );
		if ( ( expiry - valid ) > 0 ) {
			handler.postDelayed( expiryRunnable , ( expiry - valid ) );
		}
		else {
			handler.post( expiryRunnable );
		}
	}

	private final Runnable expiryRunnable = new Runnable() {
		@Override
		public void run() {
			// Expiry is judged against server UTC time from the ticket store, not the device
			// clock.
			final long serverNow = AppConfig.getInstance().getTicketStore( context ).getServerUtcTime();
			notifyListeners( serverNow );
		}
	};

	private static class ExpiryHandler extends Handler {
		// Weak reference avoids a memory/context leak:
		private final WeakReference< TicketExpiryScheduler > ownerRef;
		public ExpiryHandler( TicketExpiryScheduler owner ){
			ownerRef = new WeakReference< TicketExpiryScheduler >( owner );
		}

		@Override
		public void handleMessage (Message msg) {
			TicketExpiryScheduler scheduler = ownerRef.get();
			if ( scheduler != null ) {}
			super.handleMessage(msg);
		}
	}
}
