/*
 * Drives the ticket purchase screen. It loads the cached basket of stops, ticket types and prices
 * on a worker thread, shows it at once when it is usable, then asks the server for a fresh copy,
 * merges it and caches it again. The basket is shown in two pager tabs under a city header with
 * weather. Purchase fragments report through the flow-listener callbacks: onResultCode posts
 * numeric codes to MessageHandler, so the current state (init, ticket or user agreement) handles
 * them later on the main thread. The selected city comes from the cache or, when "my position" is
 * chosen, from the stop nearest the device, including passive location broadcasts. Lifecycle
 * methods schedule weather refreshes, restart the activity after a language change and reload
 * purchase data once a confirmation has been started.
 */
package se.tormevik.stadsbiljetten;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.model.LatLng;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.PassiveLocationChangedReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import se.tormevik.stadsbiljetten.adapters.TabPagerAdapter;
import se.tormevik.stadsbiljetten.bimguide.GuidePagerActivity;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.confirmpurchase.TicketPurchaseConfirmActivity;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.fragment.AnimationFreeFragment;
import se.tormevik.stadsbiljetten.fragment.ChangeCityFragment;
import se.tormevik.stadsbiljetten.fragment.TicketPurchaseFragment;
import se.tormevik.stadsbiljetten.fragment.UserAgreementFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.migration.ApiKeyActivity;
import se.tormevik.stadsbiljetten.migration.GeoUtils;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Basket;
import se.tormevik.stadsbiljetten.model.ServiceMessage;
import se.tormevik.stadsbiljetten.model.Size;
import se.tormevik.stadsbiljetten.model.StopInfo;
import se.tormevik.stadsbiljetten.model.StopPosition;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.DefaultResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.service.PendingTicketsHandler;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.tormevik.stadsbiljetten.service.TransactionIdManager;
import se.tormevik.stadsbiljetten.timekeeping.NetworkChecker;
import se.cytatia.location.LocationStatus;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

public class TicketPurchaseActivity extends ApiKeyActivity implements PurchaseFlowListener {

	/**
	 * initState, purchaseState and agreementState carry the first three names. ON_FINISH is the
	 * name that onResultCode and refreshState check to skip further work.
	 */
	protected static enum StateName {
		TICKET_PURCHASE_INIT_STATE /* the name of the first activity state */,
		TICKET_PURCHASE_STATE,
		USER_AGREEMENT_STATE /* the name of the state responding to user agreement */,
		PURCHASE_AGREEMENT_STATE,
		TICKET_PURCHASE_CONFIRM_STATE,
		ON_FINISH;
	}

	private final PurchaseState initState = new InitState(StateName.TICKET_PURCHASE_INIT_STATE);
	private final PurchaseState purchaseState = new TicketState(StateName.TICKET_PURCHASE_STATE);
	private final PurchaseState agreementState = new UserAgreementState(StateName.USER_AGREEMENT_STATE);
	/**
	 * The state objects are reused across transitions. currentState starts as initState, but
	 * onCreate only enters it through setState when the launching intent has no action.
	 */
	private PurchaseState currentState = initState;

	/**
	 * Current basket of stops, products and prices. Replace it through setPurchaseInfo, which also
	 * publishes it to TabbedActivity.basket.
	 */
	Basket purchaseInfo;
	private StopPosition selectedCity;
	private TicketPurchaseFragment currentPage;
	private View progressBar = null;
	private DatabaseAdapter ticketManager = null;
	/**
	 * Order handed over by showTicketOffer and consumed once by startPurchaseConfirm, which sets
	 * it back to null.
	 */
	private TicketOrder paymentStatus;
	/**
	 * Holds either the visible purchase page or the user agreement fragment; onBackPressed and
	 * onActivityResult branch on its type.
	 */
	private AnimationFreeFragment activeFragment = null;
	/**
	 * true means pager page 0 and false means page 1. It is updated on page selection and sent to
	 * the confirm screen.
	 */
	private boolean quickPurchase = true;
	/**
	 * Agreement version set by showSummary. Code 13 stores it as the accepted version; code 14
	 * sets it to 0.
	 */
	private int ticketTypeId;
	/**
	 * Set one second after a confirmation starts, so the next onResume reloads purchase info once
	 * and clears the flag.
	 */
	private boolean pendingStateRefresh;
	/**
	 * Keeps a single instance from starting the guide twice before the preference records that it
	 * was shown.
	 */
	private boolean miniGuideShown;
	/**
	 * True when this instance was started by the restart in applyLanguage; it makes
	 * checkExpiringTicket do nothing.
	 */
	private boolean openSettingsOnLanguageChange;
	private LocationBroadcastReceiver locationReceiver;
	/**
	 * Recomputed by refreshState from the database counter message.
	 */
	boolean hasValidTicket = false;

	/**
	 * Built during construction on the main thread, so every state message is handled there.
	 */
	private final MessageHandler messageHandler = new MessageHandler(this);

	/**
	 * Receives the result of a cache loader; both loaders call it on the UI thread through
	 * runOnUiThread.
	 */
	interface Callback<T> {
		void onResult(T data);
	}
	/**
	 * Dispatches state and progress messages to the activity.
	 */
	private static class MessageHandler extends Handler {

		/**
		 * A weak reference, so queued messages do not keep a finished activity in memory.
		 */
		private final WeakReference<TicketPurchaseActivity> activityRef;

		public MessageHandler(TicketPurchaseActivity myContext) {
			activityRef = new WeakReference<TicketPurchaseActivity>(myContext);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped and no state sees
			// it.
			TicketPurchaseActivity context = activityRef.get();
			if (context != null) {
				switch (msg.what) {
					// Code 257 carries a purchase code in arg1. It goes to whichever state is
					// current when the message is handled, not when it was sent.
					case 257 :
						context.currentState.onMessage(msg.arg1);
						break;
					// Code 258 carries a Boolean in obj. onBackPressed removes queued 258 messages
					// when the user cancels a request.
					case 258 :
						context.setProgressVisible((Boolean) msg.obj);
						break;
					default :
						break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Quick and manual purchase pages in pager order. While the list is empty, setupPager has not
	 * run; showCurrentPage uses this as its one-time guard.
	 */
	private ArrayList<Fragment> pageFragments = new ArrayList<Fragment>();

	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 * 60 * 30 = 1,800,000 ms (30 minutes). onResume posts the
	 * first run with the same delay; onPause and onDestroy remove it.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshWeather();
			handler.postDelayed(this, 1000 * 60 * 30);
		}
	};

	/**
	 * When the preference flag asks for it, sets the stored language as the resources locale and
	 * restarts this activity without animation. The new instance sees the extra in onCreate and
	 * clears the flag, so the restart happens once per change.
	 */
	private void applyLanguage() {
		if (PreferenceStore.needsToRefreshActivity(this)) {
			Locale locale = new Locale(PreferenceStore.getApplicationLanguage(this));
			Resources resources = getResources();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			Configuration configuration = resources.getConfiguration();
			configuration.locale = locale;
			resources.updateConfiguration(configuration, displayMetrics);

			// Uses the runtime class, so a subclass restarts as itself.
			final Intent intent = new Intent(this, TicketPurchaseActivity.this.getClass());
			intent.putExtra("opensettingsonlanguagechange", true);
			finish();
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Requests weather for selectedCity's stop id; applySelectedCity sets selectedCity before
	 * calling this. Every outcome restores the content views before deciding what to show.
	 */
	private void refreshWeather() {

		// The spinner only replaces the text when the text is not already visible, so a periodic
		// refresh keeps the old value on screen while it loads.
		if (findViewById(R.id.textViewWeather).getVisibility() != View.VISIBLE) {
			showWeatherLoading();
		}

		ServerCommunicator.getInstance().requestWeather(selectedCity.getStopId(), getResources().openRawResource(R.raw.keystore), new DefaultResponseListener() {

			@Override
			public void onError(KeyValueHolder response) {
				// The cache is cleared before updateWeather(null) runs. That call then finds
				// nothing, returns after setting fonts, and the views stay hidden.
				showWeatherContent();
				hideWeather();
				PreferenceStore.clearWeatherCache(TicketPurchaseActivity.this);
				updateWeather(null);
			}

			@Override
			public void onCancel() {
				showWeatherContent();
				hideWeather();
			}

			@Override
			public void onSuccess(Object passthroughObject, Object response) {
				showWeatherContent();
				StopInfo weather = (StopInfo) passthroughObject;
				// The result is cached as JSON so that updateWeather(null) can draw it later, for
				// example from setupOverflowButton during onCreate.
				PreferenceStore.setWeatherCache(TicketPurchaseActivity.this, new Gson().toJson(weather));
				updateWeather(weather);
			}

		});
	}

	/**
	 * Returns the ticket store's server time, not a price: local server time for an activated
	 * ticket, UTC server time otherwise. checkExpiringTicket uses it as "now".
	 */
	private Long getTicketPrice(Ticket ticket) {
		return ticket.isActivated() ? (long) AppConfig.getInstance().getTicketStore(this).getServerLocalTime() : (long) AppConfig.getInstance().getTicketStore(this).getServerUtcTime();
	}

	/**
	 * Returns null when no purchase info is loaded or location services are off. Otherwise it
	 * returns the stop closest to localPosition, which requires at least one stop position.
	 */
	private StopPosition findNearestCity(LatLng localPosition) {

		if (!isPurchaseInfoEmpty(this.purchaseInfo) && LocationStatus.isLocationEnabled(this)) {
			ArrayList<StopPosition> cities = new ArrayList<StopPosition>();
			// A copy is sorted so that the basket's own list is not reordered by distance.
			// setDistance still writes to the shared StopPosition objects.
			cities.addAll(this.purchaseInfo.getStopPositions());
			for (StopPosition posInfo : cities) {
				// haversineKm gives kilometres and the factor 1000 turns them into metres: 1.25 km
				// is stored as 1250 m.
				posInfo.setDistance(GeoUtils.haversineKm(localPosition.latitude, localPosition.longitude, posInfo.getLatitude(), posInfo.getLongitude()) * 1000);
			}

			// Nearest stop first
			Collections.sort(cities, new Comparator<StopPosition>() {
				@Override
				public int compare(StopPosition a, StopPosition b) {
					// Ascending by distance: a stop at 300 m against one at 1200 m gives -900, so
					// the 300 m stop comes first.
					return a.getDistanceMeters() - b.getDistanceMeters();
				}
			});
			StopPosition result = cities.get(0);

			// Keep the stop list sorted by name
			Collections.sort(this.purchaseInfo.getStopPositions(), new Comparator<StopPosition>() {
				@Override
				public int compare(StopPosition a, StopPosition b) {
					return a.getStopName().compareTo(b.getStopName());
				}
			});

			return result;
		} else {
			return null;
		}

	}

	/**
	 * Opens TicketActivity at the given list position; justBought travels as the
	 * JustActivatedTicket extra.
	 */
	private void openTicket(int ticketIndex, boolean justBought) {
		final Intent intent = new Intent(this, TicketActivity.class);
		intent.setAction(getString(R.string.start_ticket_activity_active_ticket_action_intent));

		final Bundle bundle = new Bundle();
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), ticketIndex);
		bundle.putBoolean("JustActivatedTicket", justBought);
		intent.putExtras(bundle);

		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
	}

	/**
	 * Process and execute transactions
	 * 
	 */
	private void executeTransaction(FragmentTransaction transaction) {
		// Any exception from commit is printed and ignored, including the IllegalStateException
		// thrown after the state has been saved. In that case the fragment change simply does not
		// happen.
		try {
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shrinks the city header while the pager scrolls. At 320 dpi on page 0, halfway (offset 0.5),
	 * the height is dpToPx(155) minus half of dpToPx(35). At offset 1 this reaches 155 - 35 = 120
	 * dp, which is page 1's height, so the resize is continuous. The pairs 135-25=110, 100-20=80
	 * and 180-40=140 hold the same way for the other densities.
	 */
	private void resizeCityLayout(RelativeLayout cityLayout, int pageIndex, float positionOffset) {

		int pxLeft = (int) (getPagerOffset() * positionOffset);
		int totalHeight = pageIndex == 0 ? getCityViewHeight(true) : getCityViewHeight(false);

		if (cityLayout != null) {
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) cityLayout.getLayoutParams();
			rllp.height = totalHeight - pxLeft;
			cityLayout.setLayoutParams(rllp);
		}
	}

	private void showUserAgreement(String url) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Kept in activeFragment so that onBackPressed recognises the agreement screen.
		activeFragment = UserAgreementFragment.newInstance(url);

		transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
		// Added on top of the content rather than replacing it, and put on the back stack, so
		// TicketState.onEnter can pop it.
		transaction.add(android.R.id.content, activeFragment, "UserAgreementFragment");

		transaction.addToBackStack(null);
		executeTransaction(transaction);
	}

	/**
	 * Parses the cached basket JSON off the main thread and delivers it on the UI thread. A null
	 * result is replaced by an empty Basket in requestPurchaseInfo.
	 */
	private void loadPurchaseInfo(final Callback<Basket> callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String cache = PreferenceStore.getTicketTypesCache(TicketPurchaseActivity.this);
				final Basket ticketInfo = new Gson().fromJson(cache, Basket.class);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(ticketInfo);
					}
				});
			}
		}).start();
	}

	private void showErrorDialog(KeyValueHolder result) {
		// The holder's key becomes the dialog title and its value the body.
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(result.getKey(), result.getValue(), R.string.dialog_default_ok, 0);
		dialog.setListener(new BimDialogListener() {

			@Override
			public void onPositive() {
				dialog.dismiss();
			}

			@Override
			public void onNegative() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {

			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Fonts are applied on every call, even when there is no weather to show.
	 */
	private void updateWeather(StopInfo weather) {
		TextView weatherTextView = (TextView) findViewById(R.id.textViewWeather);
		((TextView) findViewById(R.id.textViewCity)).setTypeface(TypefaceUtil.getTitleTypeface(this));
		((Button) findViewById(R.id.button)).setTypeface(TypefaceUtil.getRegularTypeface(this));
		weatherTextView.setTypeface(TypefaceUtil.getRegularTypeface(this));

		// With no argument, falls back to the cached JSON. An unparsable cache is cleared, and a
		// result lacking code or name leaves the views unchanged.
		if (weather == null) {
			try {
				weather = new Gson().fromJson(PreferenceStore.getWeatherCache(this), StopInfo.class);
			} catch (JsonSyntaxException e) {
				PreferenceStore.clearWeatherCache(this);
			}
			if (weather == null || weather.getStopCode() == null || weather.getStopName() == null) {
				return;
			}
		}

		ImageView iconView = (ImageView) findViewById(R.id.imageViewWeatherIcon);
		iconView.setImageResource(TicketResources.getResourceId(weather.getStopName()));
		// The stop code is shown with a degree sign appended, e.g. "12" becomes "12°". An empty
		// code leaves the text blank.
		weatherTextView.setText(weather.getStopCode().length() > 0 ? weather.getStopCode() + "\u00B0" : "");
	}

	/**
	 * Stop positions or products alone make the basket non-empty. It is empty only when it is null
	 * or lacks both.
	 */
	private boolean isPurchaseInfoEmpty(Basket purchaseInfo) {
		return purchaseInfo == null || (purchaseInfo.getStopPositions() == null && purchaseInfo.getProducts() == null);
	}

	/**
	 * Collects the sizes whose height equals the stop id. For stop id 7 and sizes with heights 7,
	 * 3 and 7, it returns the two sizes with height 7.
	 */
	private ArrayList<Size> getSizesForCity(StopPosition cityPrice) {

		ArrayList<Size> result = new ArrayList<Size>();
		for (Size price : this.purchaseInfo.getSizes()) {
			if (price.getHeight() == cityPrice.getStopId()) {
				result.add(price);
			}
		}
		return result;
	}

	/**
	 * Parses the cached selected stop on a worker thread and delivers it, possibly null, on the UI
	 * thread.
	 */
	private void loadSelectedCity(final Callback<StopPosition> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String cache = PreferenceStore.getSelectedCityCache(TicketPurchaseActivity.this);
				final StopPosition stopPos = new Gson().fromJson(cache, StopPosition.class);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(stopPos);
					}
				});
			}
		}).start();
	}

	private void setPurchaseInfo(Basket purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		TabbedActivity.basket = purchaseInfo;

	}

	/**
	 * First page: 135 dp at 240 dpi, 100 at 160, 155 at 320, otherwise 180. Other page: 110, 80,
	 * 120 and 140. Any other density uses the fallback values.
	 */
	private int getCityViewHeight(boolean isFirstPage) {
		return isFirstPage ? getResources().getDisplayMetrics().densityDpi == 240 ? (int) DensityUtil.dpToPx(135f, this) : getResources().getDisplayMetrics().densityDpi == 160
				? (int) DensityUtil.dpToPx(100f, this) : getResources().getDisplayMetrics().densityDpi == 320 ? (int) DensityUtil.dpToPx(155f, this) : (int) DensityUtil.dpToPx(
						180f, this) : getResources().getDisplayMetrics().densityDpi == 240 ? (int) DensityUtil.dpToPx(110f, this) : getResources().getDisplayMetrics().densityDpi == 160
				? (int) DensityUtil.dpToPx(80f, this) : getResources().getDisplayMetrics().densityDpi == 320 ? (int) DensityUtil.dpToPx(120f, this) : (int) DensityUtil.dpToPx(
						140f, this);
	}

	/**
	 * Skipped after a language restart or when there are no active tickets.
	 */
	private void checkExpiringTicket() {
		ArrayList<Ticket> activeTickets = TicketHandler.getInstance(this).getActiveTickets();
		if (activeTickets.size() != 0 && !openSettingsOnLanguageChange) {
			for (Ticket ticket : activeTickets) {
				// For example, a server time of 1000 and an end time of 1500 give -500. That is
				// not yet past the end, so the ticket view opens.
				long timeLeft = getTicketPrice(ticket) - ticket.getEndTimeMillis();
				if (timeLeft <= 0) {
					// Opens ticket position 0 and stops after the first match.
					openTicket(0, false);
					break;
				}
			}
		}

	}

	private void setProgressBarVisible(boolean visible) {
		if (this.progressBar != null) {
			if (visible) {
				this.progressBar.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the bar's layout space, so the top bar does not
				// shift.
				this.progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Does nothing until purchase info exists. Passes the selected stop id, or 0 when nothing is
	 * selected. The content is replaced with a back-stack entry so Back returns to it.
	 */
	private void showChooseCityFragment(boolean showFilledIn) {
		if (purchaseInfo != null) {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			final ChangeCityFragment changeCityFragment = ChangeCityFragment.newInstance(purchaseInfo, selectedCity != null ? selectedCity.getStopId() : 0, showFilledIn);
			transaction.addToBackStack(null);
			transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
			transaction.replace(android.R.id.content, changeCityFragment);
			executeTransaction(transaction);
		}
	}

	/**
	 * With purchase info loaded, finish is requested first. Then one back-stack entry is popped if
	 * any exist; otherwise the result is set from success and the activity finishes.
	 */
	private void exitPurchase(boolean success) {
		if (purchaseInfo != null) {
			finish();
		}
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			if (success) {
				setResult(Activity.RESULT_OK);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
		}

	}

	/**
	 * The three weather view helpers print and ignore any exception, for example a null view from
	 * findViewById.
	 */
	private void showWeatherLoading() {
		try {
			findViewById(R.id.imageViewWeatherIcon).setVisibility(View.INVISIBLE);
			findViewById(R.id.textViewWeather).setVisibility(View.INVISIBLE);
			ProgressBar pb = ((ProgressBar) findViewById(R.id.weatherProgressBar));
			pb.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.weatherProgressBar).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showWeatherContent() {
		try {
			findViewById(R.id.imageViewWeatherIcon).setVisibility(View.VISIBLE);
			findViewById(R.id.textViewWeather).setVisibility(View.VISIBLE);
			findViewById(R.id.weatherProgressBar).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideWeather() {
		try {
			findViewById(R.id.imageViewWeatherIcon).setVisibility(View.GONE);
			findViewById(R.id.textViewWeather).setVisibility(View.GONE);
			findViewById(R.id.weatherProgressBar).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupOverflowButton() {
		findViewById(R.id.imageButtonOverflow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label is read when tapped, so purchaseInfo must be set by then.
				final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_purchase_info_dialog_title, purchaseInfo.getLabel(), android.R.string.ok, 0);
				dialog.setListener(new BimDialogListener() {

					@Override
					public void onPositive() {
						dialog.dismiss();
					}

					@Override
					public void onNegative() {
					}

					@Override
					public void onDismiss() {
					}
				});
				dialog.show(getSupportFragmentManager(), "info");
			}
		});
		// Draws any cached weather during onCreate, before the server has answered.
		updateWeather(null);
	}

	private void updateBadge() {

		// A positive count shows the number on the tab bar badge; zero or less hides it.
		int nbrOfBadgeItems = PreferenceStore.getNbrOfBadgeItems(this);

		TextView badgeView = (TextView) findViewById(R.id.tabBar).findViewById(R.id.textViewBadge);

		if (nbrOfBadgeItems > 0) {
			badgeView.setTypeface(TypefaceUtil.getRegularTypeface(this));
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(nbrOfBadgeItems + "");
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Horizontal distance, per density, over which resizeCityLayout shrinks the header: 35, 25 or
	 * 20 dp for 320, 240 or 160 dpi, otherwise 40.
	 */
	private int getPagerOffset() {
		return getResources().getDisplayMetrics().densityDpi == 320 ? (int) DensityUtil.dpToPx(35f, this) : getResources().getDisplayMetrics().densityDpi == 240
				? (int) DensityUtil.dpToPx(25f, this) : getResources().getDisplayMetrics().densityDpi == 160 ? (int) DensityUtil.dpToPx(20f, this) : (int) DensityUtil.dpToPx(
						40f, this);
	}

	private void setupCityView() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.cityView);
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
		rllp.height = getCityViewHeight(true);

		// From KitKat on, the header gets a 22 dp top margin.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rllp.topMargin = (int) (DensityUtil.dpToPx(22f, this));
		}
		rl.setLayoutParams(rllp);
	}

	private boolean isProgressVisible() {
		// Requires progressBar, which onCreate sets.
		return progressBar.getVisibility() == View.VISIBLE;
	}

	private void setupPager() {
		// Both pages share the same basket; the boolean selects quick (page 0) or manual (page 1)
		// mode.
		final TicketPurchaseFragment quickPurchaseFragment = TicketPurchaseFragment.newInstance(purchaseInfo, true);
		final TicketPurchaseFragment manualPurchaseFragment = TicketPurchaseFragment.newInstance(purchaseInfo, false);

		pageFragments.add(quickPurchaseFragment);
		pageFragments.add(manualPurchaseFragment);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// A limit of 3 exceeds the two pages, so both fragments stay attached while swiping.
		pager.setOffscreenPageLimit(3);
		FragmentManager fm = getSupportFragmentManager();
		final String[] tabTitleStrings = new String[] {getString(R.string.purchase_screen_1_tab_title), getString(R.string.purchase_screen_2_tab_title)};
		pager.setAdapter(new TabPagerAdapter(tabTitleStrings, fm, pageFragments));

		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setTypeface(TypefaceUtil.getRegularTypeface(this), Typeface.NORMAL /* style */);

		int pxTextSize = (int) DensityUtil.dpToPx(18, this);
		tabs.setTextSize(pxTextSize);
		tabs.setAllCaps(false);
		tabs.setTextColor(Color.WHITE);
		tabs.setIndicatorColor(getResources().getColor(R.color.st_green));
		// The indicator height is passed as a raw pixel value.
		tabs.setIndicatorHeight(5);

		tabs.setViewPager(pager);
		final RelativeLayout cityView = (RelativeLayout) findViewById(R.id.cityView);
		// Registered on the tab strip, which forwards the pager callbacks.
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pageIndex) {
				quickPurchase = pageIndex == 0;
				currentPage = (TicketPurchaseFragment) pageFragments.get(pageIndex);
				// The newly selected page gets the current basket, which may have changed while it
				// was off screen.
				currentPage.setTicketTypes(purchaseInfo);
				activeFragment = currentPage;
			}

			@Override
			public void onPageScrolled(int pageIndex, float positionOffset, int pxLeft) {
				resizeCityLayout(cityView, pageIndex, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void showMiniGuideIfNeeded() {

		// The preference covers earlier runs and miniGuideShown covers repeated calls on this
		// instance.
		if (!PreferenceStore.hasShownMiniGuide(this) && !miniGuideShown) {
			miniGuideShown = true;
			final Intent intent = new Intent(this, GuidePagerActivity.class);
			intent.putExtra("showMiniGuide", true);
			startActivity(intent);
		}
	}

	/**
	 * Starts the request process to receive information from server about stops
	 * and ticket prices...
	 */
	synchronized private void requestPurchaseInfo() {
		// synchronized only covers starting the load; the callbacks below run later on the UI
		// thread. An offline device with no usable cache gets an error dialog. A usable cache is
		// shown before the server is asked. Otherwise the progress bar stays up until the server
		// answers.
		loadPurchaseInfo(new Callback<Basket>() {

			@Override
			public void onResult(Basket purchaseInfo) {
				if (purchaseInfo != null) {
					setPurchaseInfo(purchaseInfo);
				} else {
					setPurchaseInfo(new Basket());
				}
				if (!new NetworkChecker(TicketPurchaseActivity.this).isOnline() && isPurchaseInfoEmpty(TicketPurchaseActivity.this.purchaseInfo)) {
					showErrorDialog(new KeyValueHolder(getString(R.string.default_communication_error_title), getString(R.string.default_error_body)));
				} else {
					if (!isPurchaseInfoEmpty(TicketPurchaseActivity.this.purchaseInfo)) {
						// The cached city is applied and the page shown first, so the user sees
						// cached prices while the fresh request runs.
						loadSelectedCity(new Callback<StopPosition>() {
							@Override
							public void onResult(StopPosition city) {
								applySelectedCity(city);
								showCurrentPage();
								setProgressVisible(false);
								requestInfo();
							}
						});
					} else {
						setProgressVisible(true);
						requestInfo();
					}
				}
			}

			// Asks the server for ticket types. On failure, an empty basket shows the error; a
			// usable one just refreshes the state.
			synchronized private void requestInfo() {
				// Ask server for a configuration
				ServerCommunicator.getInstance().requestTicketTypes(new DefaultResponseListener() {

					@Override
					public void onError(final KeyValueHolder error) {

						if (isPurchaseInfoEmpty(TicketPurchaseActivity.this.purchaseInfo)) {
							try {
								setProgressVisible(false);
								showErrorDialog(error);
							} catch (Exception e) {
								if (AppConfig.debug)
									e.printStackTrace();
							}
						} else {
							refreshState();
						}
					}
					@Override
					public void onCancel() {
					}

					@Override
					public void onSuccess(Object passthroughObject, Object response) {

						boolean hasChanged = false;
						final Basket purchaseInfo = (Basket) passthroughObject;

						// When neither the response nor the current basket has stops or products,
						// the cache tag is cleared and the same request is made again.
						if (isPurchaseInfoEmpty(purchaseInfo) && isPurchaseInfoEmpty(TicketPurchaseActivity.this.purchaseInfo)) {
							PreferenceStore.setTicketTypesCacheTag(TicketPurchaseActivity.this, "");
							requestInfo();
						} else {
							// Travel records, total count and sizes are each copied into the
							// current basket only when the response has them; new travel records
							// also reset the last-viewed info timestamp.
							if (purchaseInfo.getTravelRecords() != null) {
								PreferenceStore.clearLastViewedInfoMsgTimestamp(TicketPurchaseActivity.this);
								TicketPurchaseActivity.this.purchaseInfo.setTravelRecords(purchaseInfo.getTravelRecords());
								hasChanged = true;
							}

							if (purchaseInfo.getTotalCount() != 0) {
								TicketPurchaseActivity.this.purchaseInfo.setTotalCount(purchaseInfo.getTotalCount());
								hasChanged = true;
							}

							if (purchaseInfo.getSizes() != null) {
								TicketPurchaseActivity.this.purchaseInfo.setSizes(purchaseInfo.getSizes());
								hasChanged = true;
							}
							// A response with stops or products replaces the basket outright.
							// Otherwise the existing basket is kept and the state refreshed.
							if (!isPurchaseInfoEmpty(purchaseInfo)) {
								setPurchaseInfo(purchaseInfo);
								refreshState();
								hasChanged = true;
							} else if (!isPurchaseInfoEmpty(TicketPurchaseActivity.this.purchaseInfo)) {
								refreshState();
							}

							// The basket is re-cached only when something was taken from the
							// response, so the next start shows it at once.
							if (hasChanged) {
								PreferenceStore.setTicketTypesCache(TicketPurchaseActivity.this, new Gson().toJson(TicketPurchaseActivity.this.purchaseInfo));
							}
							showNotices();
						}
					}
				}, getResources().openRawResource(R.raw.keystore));
			}
		});
	}

	/**
	 * Hides progress, processes pending tickets and recomputes hasValidTicket, then re-applies the
	 * cached city unless the state is ON_FINISH. Exceptions are printed only in debug builds.
	 */
	final void refreshState() {
		try {
			setProgressVisible(false);

			PendingTicketsHandler.getInstance(TicketPurchaseActivity.this).processPending();

			ServiceMessage message = ticketManager.getCounter();
			this.hasValidTicket = false;
			if (message != null && message.isDismissible()) {
				this.hasValidTicket = true;
			}

			if (currentState.getStateName() != StateName.ON_FINISH) {
				loadSelectedCity(new Callback<StopPosition>() {
					@Override
					public void onResult(StopPosition city) {
						// false means no city was cached or found and the first stop was used
						// instead. After 250 ms, the city chooser opens with nothing filled in.
						if (!applySelectedCity(city)) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									showChooseCityFragment(false);
								}
							}, 250);
						} else {
							showCurrentPage();
						}
					}
				});
			}

		} catch (Exception e) {
			if (AppConfig.debug)
				e.printStackTrace();
		}
	}

	/*
	 * Launches the payment confirmation view for the pending payment status
	 * and resets the purchase form shortly afterwards.
	 */
	private void startPurchaseConfirm() {
		Intent intent;
		Bundle bundle;
		// Does nothing without a pending order, so a repeated code 10 is ignored.
		if (paymentStatus != null) {
			intent = new Intent(this, TicketPurchaseConfirmActivity.class);
			bundle = new Bundle();

			bundle.putBoolean("isQuickPurchase", quickPurchase);
			// The order and customer id are attached only when a purchase page is active; the
			// quick-purchase flag is always sent.
			if (activeFragment instanceof TicketPurchaseFragment) {
				bundle.putSerializable("paymentStatus", paymentStatus);
				bundle.putString("email_prepare_payment", ((TicketPurchaseFragment) activeFragment).getCustomerId());
				intent.putExtras(bundle);
			}
			paymentStatus = null;
			intent.putExtras(bundle);
			startActivity(intent);

			// After one second, the selection is reset and pendingStateRefresh is set, so
			// returning to this screen reloads purchase info in onResume.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					pendingStateRefresh = true;
					currentPage.resetSelection();
				}
			}, 1000);
		}
	}

	private void startRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("fromSettings", true);
		intent.setAction("se.tormevik.stadsbiljetten.register_new_phonenumber");
		// Request code 50 makes onActivityResult retry the purchase when registration succeeds.
		startActivityForResult(intent, 50);
	}

	@Override
	public void resetForm() {
		// Code 11 makes TicketState drop the current payment transaction id.
		onResultCode(11);
	}

	@Override
	public void onResultCode(int code) {
		// Codes are dropped once the state is ON_FINISH. Otherwise they are queued as message 257
		// for MessageHandler.
		if (currentState.getStateName() != StateName.ON_FINISH) {
			final Message msg = new Message();
			msg.arg1 = code;
			msg.what = 257;
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void showError(final int errorCode, String title, String errorString) {

		// Re-enables the buy button before the dialog, so the user can try again after dismissing
		// it.
		currentPage.setBuyButtonEnabled(true);

		final BimDialogFragment dialog = BimDialogFragment.newInstance(title, errorString, R.string.dialog_ok_label, 0);
		dialog.setListener(new BimDialogListener() {

			@Override
			public void onPositive() {

				// Error codes 4 and 5 clear the discount group and the campaign flag and reload
				// purchase info; code 5 also clears the campaign search flag.
				if (errorCode == 4 || errorCode == 5) {
					currentPage.clearDiscountGroup();
					PreferenceStore.setOneKronaCampaign(TicketPurchaseActivity.this, false);
					if (errorCode == 5) {
						PreferenceStore.setOneKronaCampaignSearchFlag(TicketPurchaseActivity.this, false);
					}
					requestPurchaseInfo();
				}

				dialog.dismiss();
			}

			@Override
			public void onNegative() {

			}

			@Override
			public void onDismiss() {
			}
		});
		// Entering purchaseState pops any fragment on the back stack, so the dialog appears over
		// the purchase page.
		setState(purchaseState);
		dialog.show(getSupportFragmentManager(), "unregistered");
	}

	@Override
	public void setCardDetails(String title, String message) {

		currentPage.setBuyButtonEnabled(true);
		currentPage.resetSelection();

		if (title != null && message != null) {
			final BimDialogFragment dialog = BimDialogFragment.newInstance(title, message, R.string.dialog_ok_label, 0);
			dialog.setListener(new BimDialogListener() {

				@Override
				public void onPositive() {
					dialog.dismiss();
					startRegister();
				}

				@Override
				public void onNegative() {
				}

				@Override
				public void onDismiss() {
				}
			});

			setState(purchaseState);
			dialog.show(getSupportFragmentManager(), "unregistered");
		} else {
			startRegister();
			setState(purchaseState);
		}

	}

	@Override
	public void showSummary(String title, String message, int version) {
		currentPage.setBuyButtonEnabled(true);
		this.ticketTypeId = version;
		final BimDialogFragment dialog = BimDialogFragment.newInstance(title, message, R.string.dialog_ok_label, 0);
		dialog.setListener(new BimDialogListener() {

			@Override
			public void onPositive() {
				dialog.dismiss();
				PreferenceStore.setUserAgreementAccepted(TicketPurchaseActivity.this, false);
				String url = ServerCommunicator.getInstance().getAgreementUrl(ticketTypeId);
				showUserAgreement(url);
				setState(agreementState);
			}

			@Override
			public void onNegative() {
			}

			@Override
			public void onDismiss() {
			}
		});
		dialog.show(getSupportFragmentManager(), "newagreement");
	}

	/**
	 * Base for the purchase states. onEnter runs on each setState, and onMessage receives the
	 * codes from MessageHandler; by default it ignores them.
	 */
	public abstract class PurchaseState {
		StateName state;

		public PurchaseState(StateName state) {
			this.state = state;
		}

		public abstract void onEnter();

		public void onMessage(int messageCode) {

		}

		public StateName getStateName() {
			return state;
		}

		/**
		 * Returning true tells onBackPressed that the state has handled Back itself.
		 */
		public boolean canGoBack() {
			return false;
		}
	}

	/**
	 * Always runs onEnter, even when the new state equals the current one.
	 */
	public void setState(PurchaseState state) {
		currentState = state;
		currentState.onEnter();
	}

	@Override
	public void showTicketOffer(TicketOrder paymentStatus) {
		this.paymentStatus = paymentStatus;
		onResultCode(10);
	}

	public class InitState extends PurchaseState {
		public InitState(StateName state) {
			super(state);
		}

		@Override
		public void onEnter() {
			// Moves straight to purchaseState, so the init state never handles messages itself;
			// then starts loading purchase info.
			resumePurchaseState();
			requestPurchaseInfo();
		}

		@Override
		public void onMessage(int messageCode) {

		}

	}

	public class TicketState extends PurchaseState {
		public TicketState(StateName state) {
			super(state);
		}

		@Override
		public void onEnter() {
			// Pops one back-stack entry, for example the agreement or city chooser fragment.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			}
		}

		@Override
		public void onMessage(int messageCode) {
			// Code 10 opens the confirmation, code 11 removes the current transaction id from the
			// manager and the preferences, and code 22 starts registration.
			if (messageCode == 10) {
				startPurchaseConfirm();
			} else if (messageCode == 11) {
				String transactionId = PreferenceStore.getCurrentPaymentTransactionId(TicketPurchaseActivity.this);
				TransactionIdManager.getInstance(TicketPurchaseActivity.this).removeTransactionId(transactionId);
				PreferenceStore.resetCurrentPaymentTransactionId(TicketPurchaseActivity.this);
			} else if (messageCode == 22) {
				startRegister();
			}
		}
	}

	public class UserAgreementState extends PurchaseState {
		public UserAgreementState(StateName state) {
			super(state);
		}

		@Override
		public void onEnter() {

		}

		@Override
		public void onMessage(int messageCode) {
			// Code 13 pops the agreement, records ticketTypeId as the accepted version, shows the
			// page and returns to purchaseState; failures are printed only in debug builds. Code
			// 14 sets ticketTypeId to 0 and code 21 leaves the purchase.
			if (messageCode == 13) {
				try {
					getSupportFragmentManager().popBackStackImmediate();
					PreferenceStore.setUserAgreementAcceptedVersion(TicketPurchaseActivity.this, ticketTypeId);
					PreferenceStore.setUserAgreementAccepted(TicketPurchaseActivity.this, true);
					showCurrentPage();
					setState(purchaseState);
				} catch (Exception e) {
					if (AppConfig.debug)
						e.printStackTrace();
				}
			} else if (messageCode == 14) {
				ticketTypeId = 0;
			} else if (messageCode == 21) {
				exitPurchase(false);
			}
		}

		/**
		 * Back during the agreement leaves the purchase, and returning true stops onBackPressed
		 * from doing more.
		 */
		@Override
		public boolean canGoBack() {
			exitPurchase(false);
			return true;
		}
	}

	public void resumePurchaseState() {
		setState(this.purchaseState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 50 comes from startRegister; after a successful registration the active purchase
		// page retries its purchase.
		if (requestCode == 50) {
			if (activeFragment instanceof TicketPurchaseFragment) {
				if (resultCode == RESULT_OK) {
					// Automatically re-try purchase
					((TicketPurchaseFragment) activeFragment).retryPurchase();
				}
			}
		} else {
			// Any other request finishes this activity when it returns result code 110.
			if (resultCode == 110)
				finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Checked in order: without prices the activity just finishes; visible progress cancels
		// the request; the agreement returns to the purchase page; an empty back stack exits; then
		// the state may handle Back; otherwise the default runs.
		if ((this.purchaseInfo == null || this.purchaseInfo.getPrices() == null)) {
			finish();
		} else if (isProgressVisible()) {
			setProgressVisible(false);
			// Queued progress messages are removed so that none of them shows the bar again after
			// the cancel.
			messageHandler.removeMessages(258);
			ServerCommunicator.getInstance().flush();
		} else if (activeFragment instanceof UserAgreementFragment) {
			// Back to the purchase page and its state, whose onEnter pops the agreement.
			showCurrentPage();
			resumePurchaseState();
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setProgressVisible(false);
			exitPurchase(false);
		} else if (currentState.canGoBack()) {
			return;
		} else {
			setProgressVisible(false);
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_purchase_activity_main);
		setupCityView();
		setupTabBar(1);
		progressBar = findViewById(R.id.ticket_purchase_progressBar1);

		final Intent intent = getIntent();
		String intentAction = intent.getAction();

		// Set by the restart in applyLanguage. Clearing the preference here stops the restart from
		// repeating.
		openSettingsOnLanguageChange = intent.getBooleanExtra("opensettingsonlanguagechange", false);
		if (openSettingsOnLanguageChange) {
			PreferenceStore.setNeedsToRefreshActivity(this, false);
		}

		this.ticketManager = DatabaseAdapter.getInstance(getApplicationContext());

		// Only a plain launch without an action enters initState and loads purchase info.
		if (intentAction == null)
			setState(this.initState);
		setProgressBarVisible(true);
		this.setupOverflowButton();

		// The active-ticket check is skipped when the intent says a new number was registered.
		if (!intent.getBooleanExtra("registeredNewNumber", false)) {
			this.checkExpiringTicket();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current state's name under a fixed key.
		outState.putSerializable("TicketPurchaseActivity-current-state", this.currentState.getStateName());
	}

	public void openChooseCityDialog(View view) {
		this.showChooseCityFragment(true);
	}

	/**
	 * Returns true only when a city came from the argument or from location; the first-stop
	 * fallback returns false. Requires purchaseInfo with at least one stop position.
	 */
	public boolean applySelectedCity(StopPosition city) {
		boolean styleAndShowCity = false;

		boolean isMyPositionSelected = PreferenceStore.isMyPositionSelected(this);

		// A passed city is used only when "my position" is off; otherwise the nearest stop is
		// looked up, which may be null.
		if (city != null && isMyPositionSelected == false) {
			selectedCity = city;
		} else {
			selectedCity = findNearestCity(getLocation());
		}
		// The fallback caches the first stop but does not set its prices.
		if (selectedCity == null) {
			selectedCity = purchaseInfo.getStopPositions().get(0);
			PreferenceStore.setSelectedCityCache(this, new Gson().toJson(selectedCity));
			purchaseInfo.setSelectedStop(selectedCity);
			((TextView) findViewById(R.id.textViewCity)).setText(selectedCity.getStopName());
			if (currentPage != null) {
				this.currentPage.setTicketTypes(purchaseInfo);
			}
			refreshWeather();

		} else {

			PreferenceStore.setSelectedCityCache(this, new Gson().toJson(selectedCity));
			purchaseInfo.setSelectedStop(selectedCity);
			// Prices are narrowed to the sizes for this stop before the page is given the basket.
			purchaseInfo.setPrices(getSizesForCity(selectedCity));

			((TextView) findViewById(R.id.textViewCity)).setText(selectedCity.getStopName());

			if (currentPage != null) {
				this.currentPage.setTicketTypes(purchaseInfo);
			}

			refreshWeather();
			styleAndShowCity = true;
		}
		// The city image is set on both paths.
		ImageView imageView = (ImageView) findViewById(R.id.imageViewCityImage);
		int cityImage = TicketResources.getCityImage(selectedCity.getStopId());
		imageView.setImageResource(cityImage);
		return styleAndShowCity;
	}

	public void showCurrentPage() {

		// The first call builds the pager and registers the location receiver; later calls only
		// switch pages.
		if (pageFragments.size() == 0) {
			setupPager();
			// Location updates move "my position" only once purchase info is shown.
			locationReceiver = new LocationBroadcastReceiver();
			registerReceiver(locationReceiver, new IntentFilter("se.tormevik.stadsbiljetten.littlefluffylocationlibrary.LOCATION_CHANGED"));

		}
		// Chooses page 0 or 1 from quickPurchase and makes it the active fragment.
		currentPage = (TicketPurchaseFragment) (quickPurchase ? pageFragments.get(0) : pageFragments.get(1));
		activeFragment = currentPage;
		showMiniGuideIfNeeded();

	}

	@Override
	public void showMessage(String title, String message) {

		// On OK, the refresh flag is set, this activity finishes and RegisterActivity starts
		// without animation.
		this.currentPage.resetSelection();
		final BimDialogFragment dialog = BimDialogFragment.newInstance(title, message, R.string.dialog_ok_label, 0);
		dialog.setListener(new BimDialogListener() {

			@Override
			public void onPositive() {

				dialog.dismiss();
				PreferenceStore.setNeedsToRefreshActivity(TicketPurchaseActivity.this, true);
				Intent intent = new Intent(TicketPurchaseActivity.this, RegisterActivity.class);

				finish();
				startActivity(intent);
				overridePendingTransition(0, 0);
			}

			@Override
			public void onNegative() {
			}

			@Override
			public void onDismiss() {
			}
		});
		dialog.show(getSupportFragmentManager(), "pricechange");
	}

	@Override
	public void setProgressVisible(boolean visible) {
		setProgressBarVisible(visible);
	}

	@Override
	public void setButtonEnabled(boolean enabled, Button buyButton) {
		// Show progress animation on top-bar if we disable one of the big
		// purchase buttons:
		setProgressBarVisible(enabled);
		if (buyButton != null)
			buyButton.setEnabled(!enabled);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.handler.removeCallbacks(refreshRunnable);
		stopLocating();
		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.handler.removeCallbacks(refreshRunnable);
		stopLocating();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		startLocating();
		AppConfig.appTag = PreferenceStore.getAppId(this);
		this.handler.postDelayed(refreshRunnable, 1000 * 60 * 30);
		AppConfig.getInstance().getTicketStore(this).loadKeystore(this);
		AppEventsLogger.activateApp(this);
		checkApiKey();

		// May finish and restart this activity when a language change is pending; the badge and
		// pending-refresh steps still run on this instance.
		applyLanguage();
		updateBadge();

		// Consumes the flag set by startPurchaseConfirm and reloads purchase info once.
		if (this.pendingStateRefresh == true) {
			pendingStateRefresh = false;
			this.requestPurchaseInfo();
		}

	}

	/**
	 * Receives passive location broadcasts after showCurrentPage registers it.
	 */
	public class LocationBroadcastReceiver extends PassiveLocationChangedReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			super.onReceive(context, intent);
			Log.i("LocationReceiver", "onReceive(): received location update");

			LocationInfo locationInfo = (LocationInfo) intent
					.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");

			// Only with "my position" selected does a new fix reselect the city. A null nearest
			// stop falls back to the first stop in applySelectedCity.
			if (PreferenceStore.isMyPositionSelected(context)) {
				applySelectedCity(findNearestCity(new LatLng(locationInfo.lastLat, locationInfo.lastLong)));
			}
		}
	}
}
