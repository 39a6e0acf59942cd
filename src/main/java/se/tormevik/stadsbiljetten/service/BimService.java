/*
 * Runs each start request in the background on an AsyncTask and stops itself when that task
 * finishes. Before acting on the intent, it loads the database native libraries, runs or awaits
 * any pending migration, and has the ticket store check its boot state. The intent's action then
 * picks the work: a delayed clock sync response, an upload pass on connectivity, or boot handling.
 * A local binder hands the service instance to bound clients.
 */
package se.tormevik.stadsbiljetten.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.database.DatabaseHelper;

public class BimService extends Service {

	private final IBinder binder = new LocalBinder();

	private static final boolean debugEnabled = AppConfig.debug && AppConfig.logEnabled;
	private static final boolean verboseLogging = debugEnabled && false;

	/**
	 * Lets a client in the same process reach this service directly; BimServiceConnector casts the
	 * binder to this type.
	 */
	public class LocalBinder extends Binder {
		public BimService getService() {
			if( debugEnabled ) {
				Log.d("BimService" , "getService");
			}
			return BimService.this;
		}
	}

	/**
	 * Runs on the AsyncTask's worker thread, so the database and network calls below block only
	 * that thread. With a null intent only the library, migration and boot checks run.
	 */
	protected void handleStartCommand(Intent intent) {
		if(verboseLogging) {
			Log.d("BimService" , "handleStartCommand");
		}
		// Without the native libraries no database work is possible, so the whole request is
		// dropped.
		if( !DatabaseAdapter.loadLibs( this ) ) {
			if ( debugEnabled ) {
				Log.e( "BimService" , "Can't handle intent since the database native libs couldn't be loaded." );
			}
			return;
		}
		// If another caller is already migrating, this waits for it instead of starting a second
		// migration; otherwise a needed migration runs here synchronously, so the steps below see
		// the migrated database.
		if ( DatabaseHelper.isMigrating() ) {
			if ( debugEnabled ) {
				Log.d( "BimService" , "Waiting for ongoing database migration to finish" );
			}
			DatabaseHelper.waitForMigration();
		}
		else if ( DatabaseHelper.needsMigration( getApplicationContext() ) ) {
			if ( debugEnabled ) {
				Log.d( "BimService" , "Starting synchronous database migration" );
			}
			DatabaseHelper.migrate( getApplicationContext() );
		}

		AppConfig.getInstance().getTicketStore( BimService.this ).checkBootHandled();

		if(intent != null) {
			String action = intent.getAction();
			if( action != null ) {
				if ( action.equals( "se.tormevik.stadsbiljetten.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync" ) ) {
					if ( debugEnabled ) {
						Log.d( "BimService" , "Received delayed clock sync request" );
					}
					// The request id comes from the intent extra, defaulting to -1 when absent,
					// and is passed with the bundled keystore stream to the ticket store.
					AppConfig.getInstance().getTicketStore( BimService.this ).handleSyncResponse( intent.getIntExtra( "request_id" , -1 ) , getResources().openRawResource( R.raw.keystore ) );
				}
				else if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
					if ( debugEnabled ) {
						Log.d( "BimService" , " CONNECTIVITY_ACTION" );
					}
					try {
						ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
						NetworkInfo nwInfo = cm.getActiveNetworkInfo();
						boolean connected = ( nwInfo != null ? nwInfo.isConnectedOrConnecting() : false );
						if ( connected ) {
							if( debugEnabled ) {
								Log.d( "BimService" , "Connectivity " );
							}
							// With a network available, pending purchases are resolved first, then
							// stored status reports are uploaded, then the keystore is reloaded.
							PendingTicketsHandler.getInstance( this ).processPending();
							TicketUploader.getInstance( this ).sync();
							AppConfig.getInstance().getTicketStore( BimService.this ).loadKeystore( this );
						}
						else if( debugEnabled ) {
							Log.d( "BimService" , "No Connectivity " );
						}
					}
					catch( Exception e ) {
						if( debugEnabled ) {
							Log.d( "BimService" , " except" );
							e.printStackTrace();
						}
					}
				}
				else if ( action.equals( Intent.ACTION_BOOT_COMPLETED ) ) {
					if ( debugEnabled ) {
						Log.d("BimService" , "ACTION_BOOT_COMPLETED");
					}
					AppConfig.getInstance().getTicketStore( BimService.this ).onBootComplete();
				}
				else if ( action.equals( Intent.ACTION_TIMEZONE_CHANGED ) ) {
					if ( debugEnabled ) {
						Log.d("BimService", "ACTION_TIMEZONE_CHANGED");
					}
				}
				else if ( action.equals( Intent.ACTION_TIME_CHANGED ) ) {
					if ( debugEnabled ) {
						Log.d("BimService", "ACTION_TIME_CHANGED");
					}
				}
				else {
					if( debugEnabled ) {
						Log.d("BimService", "ACTION: " + action);
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if( verboseLogging ) {
			Log.d("BimService" , "onBind");
		}
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if( verboseLogging ) {
			Log.d("BimService" , "onCreate");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if( verboseLogging ) {
			Log.d("BimService" , "onDestroy");
		}
		BimServiceConnector.getInstance().unbind(getApplicationContext());
	}
	
	@Override
	public int onStartCommand( final Intent intent , int flags , int startId ) {
		if( verboseLogging ) {
			Log.d("BimService" , "onStartCommand");
		}
		AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					BimService.this.handleStartCommand( intent );
				}
				catch (Exception e) {
					if (debugEnabled) {
						Log.d("BimService", "Exception in handleStartCommand: " + e.getMessage());
						e.printStackTrace();
					}
					// In debug builds the failure is rethrown wrapped; otherwise it is swallowed
					// and null is returned so onPostExecute stops the service.
					if ( AppConfig.debug ) {
						throw new IllegalStateException( e );
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Stops the service after each request finishes, so it lives only while work is in
				// progress.
				BimService.this.stopSelf();
			}
		};
		asyncTask.execute();
		
		// START_NOT_STICKY - Don't restart the service if the system kills it
		return START_NOT_STICKY;
	}
	
}
