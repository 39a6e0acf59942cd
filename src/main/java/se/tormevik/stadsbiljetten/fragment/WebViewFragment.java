/*
 * Loads a URL in a WebView and reports outcomes to the hosting activity as integer result codes
 * through PspCallback. onAttach binds the callback, which every later step uses. onCreateView
 * turns the progress indicator on, the page client turns it off on finish or error, and the
 * optional accept and decline buttons report or leave. The URL and the button choice travel in the
 * arguments built by createArguments, which subclasses reuse, and onDeclined is the hook they
 * override.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import se.tormevik.stadsbiljetten.PspCallback;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Shows the user agreement page. With accept controls, accepting reports result 13 and declining
 * leaves through the activity's back handling. Back (content position 2) reports 16, and a page
 * that fails to load reports 21 once its error dialog is closed.
 */
public class WebViewFragment extends AnimationFreeFragment {

	/**
	 * Set in onAttach; every use below assumes the fragment is attached.
	 */
	protected PspCallback callback;

	public static WebViewFragment newInstance(String url, boolean showAcceptControls)
	{
		WebViewFragment f = new WebViewFragment();
		f.setArguments(createArguments(url, showAcceptControls));
		return f;
	}

	/**
	 * Shared by newInstance and subclass factories, so the argument keys always match those read
	 * in onCreateView.
	 */
	protected static Bundle createArguments(String url, boolean showAcceptControls)
	{
		Bundle args = new Bundle();
		args.putString("WebViewFragment-url", url);
		args.putBoolean("WebViewFragment-accept-controls", showAcceptControls);
		return args;
	}

	/**
	 * The user turned the agreement down.
	 */
	protected void onDeclined()
	{
		// The default decline hands over to the activity's back handling; a subclass can report
		// first and then call this.
		getActivity().onBackPressed();
	}

	private void showErrorDialog()
	{
		// Any exception while building or showing the dialog is caught and printed only in debug
		// builds, so it never propagates into the WebView client.
		try
		{
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(LanguageUpdater.getCommunicationErrorTitle(),
					LanguageUpdater.getErrorBody() + getString(R.string.ticket_purchase_additional_error_information), R.string.dialog_default_ok, 0);
			dialog.setListener(new BimDialogListener() {
				@Override
				public void onPositive()
				{
					dialog.dismiss();
					// Only the positive button reports 21; the negative one just closes the
					// dialog.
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

	@Override
	public void setContentPosition(int position)
	{
		// Only position 2 is acted on; any other position is ignored.
		if (position == 2)
		{
			callback.onResultCode(16);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity does not implement PspCallback, the cast fails at attach time with a
			// message naming the activity.
			callback = (PspCallback) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement PspCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.web_view_fragment_webview);
		Button acceptButton = (Button) rootView.findViewById(R.id.web_view_fragment_accept_button);
		Button declineButton = (Button) rootView.findViewById(R.id.web_view_fragment_decline_button);

		// A missing key reads as false, so the button row is hidden unless accept controls were
		// requested.
		if (getArguments().getBoolean("WebViewFragment-accept-controls"))
		{
			acceptButton.setTypeface(TypefaceUtil.getRegularTypeface(getActivity()));
			declineButton.setTypeface(TypefaceUtil.getRegularTypeface(getActivity()));
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					callback.onResultCode(13);
				}
			});
			declineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					onDeclined();
				}
			});
		}
		else
		{
			rootView.findViewById(R.id.web_view_fragment_buttons).setVisibility(View.GONE);
		}

		// The progress indicator stays visible until the page has loaded.
		callback.setProgressVisible(true);
		// The client is set before loadUrl, so the finish and error callbacks are in place for the
		// first load.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				callback.setProgressVisible(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				callback.setProgressVisible(false);
				// A failed load hides the progress indicator and then opens the error dialog,
				// whose positive button reports 21.
				showErrorDialog();
			}
		});
		webView.loadUrl(getArguments().getString("WebViewFragment-url"));
		return rootView;
	}
}
