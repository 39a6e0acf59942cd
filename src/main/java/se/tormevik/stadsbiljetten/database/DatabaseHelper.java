package se.tormevik.stadsbiljetten.database;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database2.DatabaseTable;
import se.tormevik.stadsbiljetten.database2.TicketTable;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static boolean warned;
	/**
	 * The same passphrase serves both for normal opens through DatabaseAdapter and for the
	 * migration open, so the two uses must stay in step.
	 */
	public static final String KEY = "1234567890123456789012345678900FFEE125ABBACEBE37AB1237235AA";
	/**
	 * sReady is true once no migration is pending or migrate has run; getInstance only logs a
	 * warning while it is false.
	 */
	public static AtomicBoolean sReady;
	/**
	 * True only while migrate is running.
	 */
	public static AtomicBoolean migrating;

	static
	{
		sReady = new AtomicBoolean(false);
		migrating = new AtomicBoolean(false);
	}

	private static final boolean DEBUG = AppConfig.debug && AppConfig.logEnabled;
	private static DatabaseHelper instance = null;
	private static ReentrantLock migrationLock = new ReentrantLock();

	private final ArrayList<DatabaseTable> tables;

	@SuppressWarnings("WeakerAccess")
	private DatabaseHelper(Context context, String dbName, ArrayList<DatabaseTable> tables)
	{
		// Schema version 7; a file stored with a lower version triggers onUpgrade on its first
		// open.
		super(context, dbName, null, 7);
		this.tables = tables;
	}

	/**
	 * dbName and tables are used only on the first call; arguments passed on later calls are
	 * ignored. If readiness has not been established yet, it logs a warning, plus the caller's
	 * stack trace in debug builds, and then proceeds anyway.
	 */
	public static DatabaseHelper getInstance(Context context, String dbName, ArrayList<DatabaseTable> tables)
	{
		if (!sReady.get())
		{
			if (!warned)
			{
				warned = true;
				Log.w("me", "v1c");
			}

			if (DEBUG)
			{
				Log.w("DatabaseHelper", "No check has been done to see if we need to migrate the database before doing " +
						"anything. Call maybeMigrateDatabase.");
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (StackTraceElement element : trace)
					Log.w("DatabaseHelper", element.toString());
			}
		}

		if (instance == null)
			instance = new DatabaseHelper(context.getApplicationContext(), dbName, tables);
		return instance;
	}

	public static boolean isMigrating()
	{
		return migrating.get();
	}

	// Returns true when an existing database still has to be migrated.
	public static boolean needsMigration(Context application)
	{
		boolean migrate;
		migrationLock.lock();
		try
		{
			// A missing file means a new database will be created in the current format, so it is
			// marked as migrated straight away.
			if (!databaseExists(application))
			{
				PreferenceStore.setMigratedToSqlcipher3(application, true);
				migrate = false;
			}
			else
				migrate = !PreferenceStore.isMigratedToSqlcipher3(application);
		}
		finally
		{
			migrationLock.unlock();
		}
		// Set after the lock is released. For example, an existing file not yet marked as migrated
		// returns true and leaves sReady false until migrate completes.
		sReady.set(!migrate);
		return migrate;
	}

	/**
	 * Taking and releasing the lock blocks only while another thread holds it for a migration
	 * check; otherwise it returns at once.
	 */
	public static void waitForMigration()
	{
		migrationLock.lock();
		migrationLock.unlock();
	}

	@SuppressWarnings({"LockAcquiredButNotSafelyReleased", "MissingPermission"})
	public static void migrate(final Context application)
	{
		// The lock is held for the whole migration, so waitForMigration callers block until the
		// file has been rewritten.
		migrationLock.lock();
		migrating.set(true);
		if (DEBUG) Log.d("DatabaseHelper", "sIsMigrating set to true");
		try
		{
			SQLiteDatabase.loadLibs(application);

			// Upgrades the existing database to the current SQLCipher format once keyed
			SQLiteDatabaseHook hook = new SQLiteDatabaseHook()
			{
				public void preKey(SQLiteDatabase database)
				{
				}

				public void postKey(SQLiteDatabase database)
				{
					if (DEBUG) Log.i("DatabaseHelper", "Migrating database");
					// Runs after the key is applied, so SQLCipher can read the old format and
					// convert the file in place.
					database.rawExecSQL("PRAGMA cipher_migrate;");
				}
			};

			net.sqlcipher.database.SQLiteDatabase database = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase
					(application.getDatabasePath("bim_ticket"), KEY, null, hook);
			// Closed right away; normal use reopens the file through getWritableDatabase.
			database.close();
			PreferenceStore.setMigratedToSqlcipher3(application, true);
		}
		catch (java.lang.UnsatisfiedLinkError e)
		{
			// When the native libraries cannot load, the preference stays unset, so needsMigration
			// reports true again on a later check. sReady is still set to true below.
			if (DEBUG) Log.e("DatabaseHelper", "Couldn't load native libraries");
		}
		finally
		{
			migrationLock.unlock();
		}
		if (DEBUG) Log.d("DatabaseHelper", "sIsMigrating set to false");
		migrating.set(false);
		sReady.set(true);
	}

	private static boolean databaseExists(Context context)
	{
		// This path must match the name that DatabaseAdapter gives the helper.
		File route = context.getDatabasePath("bim_ticket");
		return route != null && route.exists();
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Tables are created in the order of the list passed to getInstance.
		for (DatabaseTable table : tables)
			table.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if (DEBUG) Log.d("DatabaseHelper", "onUpgrade: " + oldVersion + " to " + newVersion);
		// Each table receives the old version and applies its own upgrade steps. Versions above 7
		// instead drop the ticket table and call onCreate for every table.
		if (oldVersion <= 7)
		{
			for (DatabaseTable table : tables)
				table.onUpgrade(oldVersion, database);
		}
		else
		{
			if (DEBUG)
				Log.d("DatabaseHelper", "onUpgrade with bad version, dropping tables and recreating db");
			TicketTable.dropTable(database);
			onCreate(database);
		}
	}
}
