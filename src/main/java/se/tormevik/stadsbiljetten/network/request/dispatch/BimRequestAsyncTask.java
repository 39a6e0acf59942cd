/*
 * Fetches one path with a BimSimpleRequest on an AsyncTask worker thread and reports to a
 * ResponseListener on the main thread. A non-null holder from fetch goes to onError; null means
 * success, and the request's data goes to onSuccess.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

import android.os.AsyncTask;

import java.io.InputStream;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.BimSimpleRequest;

/**
 * {@link AsyncTask} implementation that fetches a path with a
 * {@link BimSimpleRequest}.
 */
public class BimRequestAsyncTask extends AsyncTask<Void, Void, KeyValueHolder> {

	private BimSimpleRequest request;
	private String path;
	private InputStream certContent;
	private ResponseListener listener;

	public BimRequestAsyncTask(String path, ResponseListener listener,
			InputStream certContent) {
		this.listener = listener;
		this.certContent = certContent;
		this.path = path;
	}

	@Override
	protected KeyValueHolder doInBackground(Void... params) {
		// Created here and read back in onPostExecute, so the request object outlives the
		// background step.
		request = new BimSimpleRequest();

		request.setStream(certContent);

		return request.fetch(path);
	}

	@Override
	protected void onPostExecute(KeyValueHolder result) {
		if (result != null) {
			listener.onError(result);
		} else {
			listener.onSuccess(request.getData(), null);
		}
	}

}
