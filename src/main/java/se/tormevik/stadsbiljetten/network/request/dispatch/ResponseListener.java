package se.tormevik.stadsbiljetten.network.request.dispatch;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

/**
 * Listeners notified by a dispatcher when a {@link ServerMessage} has been
 * processed.
 * 
 */
public interface ResponseListener {
	/**
	 * The dispatchers pass the request's parsed data as rawResponse, and an empty string or null
	 * as request.
	 */
	public void onFailure(Object rawResponse, Object request);

	public void onCancel();

	public void onResponse(KeyValueHolder response);

	/**
	 * Supports no logic.
	 * 
	 */
	public static class Empty implements ResponseListener {
		@Override
		public void onFailure(Object rawResponse, Object request) {
		}

		@Override
		public void onResponse(KeyValueHolder response) {
		}

		@Override
		public void onCancel() {
		}
	}

}
