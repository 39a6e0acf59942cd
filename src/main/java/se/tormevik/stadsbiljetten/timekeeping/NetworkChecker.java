package se.tormevik.stadsbiljetten.timekeeping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
	/**
	 * Used to get the {@link android.net.ConnectivityManager}.
	 */
	private Context context;

	/**
	 * @param context
	 *            Used to get the {@link android.net.ConnectivityManager}.
	 */
	public NetworkChecker(Context context) {
		this.context = context;
	}

	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// No active network yields null and counts as offline. Otherwise the network must be
		// connected, not just connecting.
		return (networkInfo == null) ? false : networkInfo.isConnected();
	}
}
