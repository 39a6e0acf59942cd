/*
 * AsyncTask that builds a BimLookupRequest from the form values and stream on a background thread
 * and fetches its response there. On the UI thread it then reports to the listener: a non-null
 * KeyValueHolder goes to onError.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

import android.os.AsyncTask;

import java.io.InputStream;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.BimLookupRequest;

public class RequestTask extends AsyncTask<Void, Void, KeyValueHolder>{
	
	private BimLookupRequest request;
	private ResponseListener listener;
	private String[] params;
	private InputStream stream;
	
	public RequestTask(String[] params, ResponseListener listener, InputStream stream)
	{
		this.listener = listener;
		this.params = params;
		this.stream = stream;
	}
	
	@Override
	protected KeyValueHolder doInBackground(Void... params) {
		
		// Kept in a field because onPostExecute reads its parsed data after a null result.
		request = new BimLookupRequest();
		request.setFormValues(this.params);
		request.setStream(this.stream);
		
		return request.getResponse();
	}
	
	@Override
	protected void onPostExecute(KeyValueHolder result) {
		
		if (result != null) {
			listener.onError(result);
			return;
		}
		
		// A null result is the success path: the listener gets the parsed data and null as the
		// second argument.
		listener.onSuccess(request.getData(), null);
	}

}
