/*
 * Shows the payment page for a ticket purchase in a WebView and reports the outcome to the host
 * activity through PspCallback. Before loading, onCreateView probes the URL from the arguments
 * with a plain HTTP GET on a background task. Only a 2xx status loads the page into the WebView;
 * other outcomes may show an error dialog instead. The callback shows progress while pages load,
 * and a finished page whose URL contains PaymentProcessed reports result code 0, at most once.
 * Confirming either error dialog reports result code 21.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.tormevik.stadsbiljetten.PspCallback;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;

public class TicketPurchaseWebViewFragment extends AnimationFreeFragment {

	private View rootView;
	private WebView webView;
	private PspCallback callback;
	/**
	 * Makes sure the success code is sent at most once, even if a PaymentProcessed page finishes
	 * loading more than once.
	 */
	private boolean paymentProcessed = false;

	public static TicketPurchaseWebViewFragment newInstance(String url)
	{
		TicketPurchaseWebViewFragment f = new TicketPurchaseWebViewFragment();

		Bundle args = new Bundle();
		args.putSerializable("TicketPurchaseWebViewFragment-url", url);
		f.setArguments(args);

		return f;
	}

	/**
	 * Shows a dialog with one OK button. Confirming it dismisses the dialog and sends result code
	 * 21 to the host. Any exception while showing it, such as from a detached fragment with no
	 * activity, is caught.
	 */
	private void showMessageDialog(String header, String message)
	{
		try
		{
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(header, message, R.string.dialog_default_ok);
			dialog.setListener(new BimDialogListener() {

				@Override
				public void onPositive()
				{
					dialog.dismiss();
					callback.onResultCode(21);
				}

				@Override
				public void onNegative()
				{
					dialog.dismiss();
				}

				@Override
				public void onDismiss()
				{

				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "");
		}
		catch (Exception e)
		{
			if (AppConfig.debug)
			{
				e.printStackTrace();
			}
		}
	}

	private void showErrorMessage(KeyValueHolder errorMessage)
	{
		try
		{
			// The holder's key becomes the dialog title and its value the body. A 0 is passed as
			// the fourth argument, unlike in showMessageDialog.
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(errorMessage.getKey(), errorMessage.getValue(), R.string.dialog_default_ok, 0);

			dialog.setListener(new BimDialogListener() {
				@Override
				public void onPositive()
				{
					dialog.dismiss();
					callback.onResultCode(21);
				}

				@Override
				public void onNegative()
				{
					dialog.dismiss();
				}

				@Override
				public void onDismiss()
				{

				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "");
		}
		catch (Exception e)
		{
			if (AppConfig.debug)
			{
				e.printStackTrace();
			}
		}
	}

	public String getUrl()
	{
		// Returns the URL that newInstance stored under this same key.
		return (String) getArguments().getSerializable("TicketPurchaseWebViewFragment-url");
	}

	// Types a fixed digit sequence into the focused field of the web view
	public void sendFirstKeySequence()
	{
		// The web view is focused first so that the key events reach the page's focused field.
		webView.requestFocus();
		webView.requestFocus(View.FOCUS_DOWN);
		final Instrumentation instrumentation = new Instrumentation();
		// Instrumentation.sendCharacterSync cannot be called from the main thread and waits for
		// each key to be handled, so the keys are sent from a new thread.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				instrumentation.sendCharacterSync(KeyEvent.KEYCODE_4); 
				instrumentation.sendCharacterSync(KeyEvent.KEYCODE_9);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_2);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_5);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_4);
			}
		});
		thread.start();
	}

	// Types a fixed digit sequence into the focused field of the web view
	public void sendSecondKeySequence()
	{
		webView.requestFocus();
		webView.requestFocus(View.FOCUS_DOWN);
		final Instrumentation instrumentation = new Instrumentation();
		// Sent from a new thread for the same reason as in sendFirstKeySequence.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				instrumentation.sendCharacterSync(KeyEvent.KEYCODE_5);
				instrumentation.sendCharacterSync(KeyEvent.KEYCODE_4);
				instrumentation.sendCharacterSync(KeyEvent.KEYCODE_1);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_3);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
		    	instrumentation.sendCharacterSync(KeyEvent.KEYCODE_0);
			}
		});
		thread.start();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement PspCallback. Any other activity makes attach fail
			// with a ClassCastException.
			callback = (PspCallback) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentActivityListener");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.ticket_purchase_vebview_fragment, container, false);
		webView = (WebView) rootView.findViewById(R.id.ticket_purchase_webview);
		// JavaScript is enabled for the payment page. Zoom support, a wide viewport and an initial
		// scale of 1 make a wide page start zoomed out.
		webView.getSettings().setJavaScriptEnabled(true);
		callback.setProgressVisible(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(1);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Hides progress on every finished page, whatever its URL.
				callback.setProgressVisible(false);
				if (url.contains("PaymentProcessed"))
				{
					callback.setProgressVisible(false);
					if (!paymentProcessed)
					{
						callback.onResultCode(0);
						paymentProcessed = true;
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				//Clear the html loaded in the webView
				webView.loadUrl("javascript:document.open();document.close();");
				// The body is the shared communication error text with this screen's extra
				// information added at the end.
				KeyValueHolder errorMessage = new KeyValueHolder(LanguageUpdater.getCommunicationErrorTitle(), LanguageUpdater.getErrorBody() + getString(R.string.ticket_purchase_additional_error_information));
				showErrorMessage(errorMessage);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// The base WebViewClient cancels the load, so the page does not go on over the
				// failing certificate; the user then sees a dialog.
				super.onReceivedSslError(view, handler, error);
				showMessageDialog(getString(R.string.default_communication_error_title), getString(R.string.SSL_error));
				callback.setProgressVisible(false);
			}
		});
		webView.requestFocus(View.FOCUS_DOWN);
		// A touch gives the web view focus so fields on the page can take keyboard input.
		// Returning false lets the web view still handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		// The status probe runs off the main thread and turns any failure into -1.
		new AsyncTask<Integer, Void, Integer>() {
			@Override
			protected Integer doInBackground(Integer... integers)
			{
				int statusCode;
				try
				{
					// This request is separate from the WebView's own load, so on a 2xx status the
					// page is fetched twice.
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(getUrl());
					HttpResponse httpResponse = httpClient.execute(httpGet);

					StatusLine statusLine = httpResponse.getStatusLine();
					statusCode = statusLine.getStatusCode();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					statusCode = -1;
				}
				return statusCode;
			}

			@Override
			protected void onPostExecute(Integer integer)
			{
				super.onPostExecute(integer);
				// A fragment that has left by now has no resources to show anything with.
				if (!isAdded())
				{
					return;
				}
				// 2xx loads the page. 301 to 499 shows the internal error dialog. 500 and above
				// shows the server failure dialog. -1 shows the communication error dialog, and
				// codes below 200 show nothing.
				if (integer == -1)
				{
					showErrorMessage(new KeyValueHolder(getString(R.string.default_communication_error_title), getString(R.string.default_error_body)));
				}
				else if (integer >= 200)
				{
					if (integer >= 200 && integer < 300)
					{
						webView.loadUrl(getUrl());
					}
					else if (integer > 300 && integer < 500)
					{
						KeyValueHolder errorMessage = new KeyValueHolder(getString(R.string.default_internal_error_title), getString(R.string.default_internal_error_message));
						showErrorMessage(errorMessage);
					}
					else if (integer >= 500)
					{
						KeyValueHolder errorMessage = new KeyValueHolder(getString(R.string.invalid_response_from_server_title), getString(R.string.invalid_repsonse_server_failure));
						showErrorMessage(errorMessage);
					}
				}
			}
		}.execute();

		return rootView;
	}
}
