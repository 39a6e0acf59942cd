/*
 * Holds one lazily created ServiceConnection wrapper so BimService can be unbound later from any
 * context. The connection records the service instance and a bound flag when the system reports
 * connect or disconnect, and unbind asks the context to unbind only while that flag is set.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import se.tormevik.stadsbiljetten.config.AppConfig;

/**
 * Wrapper for the service connection-instance.
 * Stores the connection statically so that it can be unbound later.
 */
public class BimServiceConnector {

	private BimService service = null;
	private static BimServiceConnector instance;
	boolean bound = false;
	
	private BimServiceConnector() {}
	
	public static BimServiceConnector getInstance() {
		if( instance == null ) {
			instance = new BimServiceConnector();
		}
		return instance;
	}
	
	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			BimService.LocalBinder b = (BimService.LocalBinder) binder;
			service = b.getService();
			bound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			bound = false;
		}
	};

	public void unbind( Context context ) {
		try {
			// Skips unbinding when no connection was reported; errors from unbindService are
			// printed only in debug builds.
			if(bound) {
				context.unbindService(connection);
			}
		}
		catch (Exception e) {
	    	if (AppConfig.debug) {
	    		e.printStackTrace();
	    	}
	    }
	}
}
