package se.tormevik.stadsbiljetten.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.TimeStamps;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.DispatchPolicy;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends one clock sync request at a time and reports its outcome to a single SyncListener.
 */
public class ClockSyncDispatcher {
	private static final boolean debug = AppConfig.loggingEnabled;
	
	private TimeStore state;
	private ServerCommunicator requester;
	private String serverUrl;
	private String apiKey;
	private SyncListener listener;
	/**
	 * Sent with each request. It counts consecutive answers that took too long and is reset to 1
	 * by one in time; errors leave it unchanged.
	 */
	private int attempt = 1;

	private long syncStartTime;

	/**
	 * Set while a sync request is ongoing.
	 */
	private AtomicBoolean syncOngoing = new AtomicBoolean(false);

	public ClockSyncDispatcher(ServerCommunicator requester, String serverUrl, String apiKey, TimeStore state) {
		this.requester = requester;
		this.serverUrl = serverUrl;
		this.apiKey = apiKey;
		this.state = state;
	}

	public void setListener(SyncListener listener) {
		this.listener = listener;
	}

	/**
	 * Listener for receiving current sync state.
	 */
	public interface SyncListener {
		/**
		 * A sync request returned correctly within the allowed time window.
		 *
		 * @param originateTimestamp Timestamp taken from the sync response
		 * @param resource Device elapsed realtime when the response arrived
		 */
		void onSyncSuccess(long originateTimestamp, long resource);

		/**
		 * The sync request did not return within the allowed time window.
		 */
		void onSyncTooLong();

		/**
		 * A sync request failed.
		 */
		void onSyncError(KeyValueHolder state);
	}

	/**
	 * Receives the result of a sync request and forwards it to the listener.
	 */
	private class SyncCallback implements ResponseListener {
		@Override
		public void onSuccess(Object response, Object extra) {
			// Cleared before the listener is called so a sync started from the listener is not
			// refused.
			syncOngoing.set(false);
			long syncEndTime = SystemClock.elapsedRealtime();
			// Elapsed realtime is used so phone clock changes during the request don't affect the
			// duration.
			long syncDuration = syncEndTime - syncStartTime;

			// A negative duration is only logged. It is still stored and compared as is.
			if (debug && syncDuration < 0) {
				Log.w("ClockSyncDispatcher", "Last sync duration is negative: " +
						syncDuration);
			}

			state.setLastElapsedRealtime(syncDuration);

			// The response must be a TimeStamps, otherwise the cast throws ClassCastException.
			TimeStamps stamps = (TimeStamps) response;

			if (syncDuration > stamps.getEndTime()) {
				attempt++;
				if (listener != null) listener.onSyncTooLong();
			} else {
				attempt = 1;
				if (listener != null) listener.onSyncSuccess(stamps.getStartTime(), syncEndTime);
			}
		}

		@Override
		public void onCancel() { }

		@Override
		public void onError(KeyValueHolder state) {
			// Cleared before calling the listener, as in onSuccess.
			syncOngoing.set(false);
			if (listener != null) listener.onSyncError(state);
		}
	}

	/**
	 * Perform an asynchronous operation against the server.
	 *
	 * @return false if a request is already ongoing
	 */
	public boolean startSync(InputStream os) {
		// getAndSet checks and claims in one atomic step, so two concurrent callers can't both
		// dispatch.
		if (!syncOngoing.getAndSet(true)) {
			// Set before the request so the callback measures from here.
			syncStartTime = SystemClock.elapsedRealtime();
			requester.requestCardStatus(
					DispatchPolicy.FAST_LANE,
					PreferenceStore.getAppId(state.context),
					PreferenceStore.getGuid(state.context),
					attempt,
					state.getStoredSyncRequestTime(),
					os,
					new SyncCallback());
			return true;
		} else if (AppConfig.loggingEnabled) {
			Log.d("ClockSyncDispatcher", "Not dispatching clock sync - a request is already ongoing");
		}
		return false;
	}
}
