/*
 * Caches the ticket sections stored in the pattern table, loading them lazily through
 * DatabaseAdapter and sorting them by order after each load. The stale flag starts true, so the
 * first read triggers a reload, while clear resets the cache and marks it fresh without reading
 * the table. All public methods are synchronized, and reload additionally takes its own lock.
 */
package se.tormevik.stadsbiljetten.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.model.TicketSection;

public class TicketPatternStorage
{
	private static final boolean DEBUG = AppConfig.logEnabled;
	private DatabaseAdapter databaseAdapter;
	private TicketPatternOwner owner;
	private List<TicketSection> patterns;
	private boolean stale = true;
	private ReentrantLock lock = new ReentrantLock();

	public TicketPatternStorage(DatabaseAdapter databaseAdapter, TicketPatternOwner owner)
	{
		this.databaseAdapter = databaseAdapter;
		this.owner = owner;
	}

	private void reload()
	{
		if (DEBUG) Log.d("TicketPatternStorage", "Updating pattern cache");
		lock.lock();
		try
		{
			patterns = databaseAdapter.getPatterns();
			Collections.sort(patterns, byIdComparator);
			stale = false;
		}
		finally
		{
			lock.unlock();
		}
	}

	public synchronized List<TicketSection> getPatterns()
	{
		if (stale)
			reload();
		// Returns a copy, so callers cannot change the cache.
		return new ArrayList<>(patterns);
	}

	public synchronized void removePattern(long order)
	{
		if (stale)
			reload();
		for (int i = 0; i < patterns.size(); ++i)
		{
			if (patterns.get(i).getOrder() == order)
			{
				patterns.remove(i);
				break;
			}
		}
		// The database row is deleted even if no cached section matched.
		databaseAdapter.deletePattern(order);
	}

	public synchronized void addPatterns(List<TicketSection> patterns)
	{
		if (stale)
			reload();
		// Appended without sorting and without saving; DatabaseAdapter.savePatterns is what stores
		// sections in the table.
		this.patterns.addAll(patterns);
	}

	public synchronized void clear()
	{
		// Empties only the cache, not the table. Marking it fresh stops a later call from
		// reloading the stored rows.
		if (patterns != null)
			patterns.clear();
		else
			patterns = new ArrayList<>();
		stale = false;
	}

	public synchronized long getLatestExpiry()
	{
		if (stale)
			reload();

		// Returns 0 when the cache is empty; otherwise it returns the period end of the last
		// cached section, which after a reload is the one with the highest order.
		if (patterns == null || patterns.size() <= 0)
			return 0;
		else
			return patterns.get(patterns.size() - 1).getPeriod().getEnd();
	}

	/**
	 * Compares order values explicitly instead of subtracting them, which could overflow for long
	 * values; for example, orders 3 and 5 give -1.
	 */
	private static final Comparator<TicketSection> byIdComparator = new Comparator<TicketSection>()
	{
		@Override
		public int compare(TicketSection p1, TicketSection p2)
		{
			return (p1.getOrder() < p2.getOrder()) ? -1 : (p1.getOrder() > p2.getOrder()) ? 1 : 0;
		}
	};
}
