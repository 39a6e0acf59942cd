package se.tormevik.stadsbiljetten.network.request.dispatch;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

/**
 * Listeners notified by a dispatcher when a {@link ServerMessage} has been
 * processed.
 * 
 */
public interface ResponseListener {
	/**
	 * The dispatchers pass the request's parsed data as data, and an empty string or null
	 * as extra.
	 */
	public void onSuccess(Object data, Object extra);

	public void onCancel();

	public void onError(KeyValueHolder error);

	/**
	 * Supports no logic.
	 * 
	 */
	public static class Empty implements ResponseListener {
		@Override
		public void onSuccess(Object data, Object extra) {
		}

		@Override
		public void onError(KeyValueHolder error) {
		}

		@Override
		public void onCancel() {
		}
	}

}
