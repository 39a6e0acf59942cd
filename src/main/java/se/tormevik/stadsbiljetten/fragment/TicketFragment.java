/*
 * Shows one ticket as a two-sided card inside a ViewAnimator, with the details, a remaining-time
 * timer, a clock and an animated template on the front, and the zone list and Aztec image on the
 * back; a double tap flips between the sides. newInstance puts the ticket and a count string into
 * the arguments bundle, and the lifecycle methods read them back. onCreate registers with the
 * expiry scheduler, onCreateView inflates the root, onActivityCreated builds and binds both sides
 * and starts the minute clock, and onStart posts timer start-up, which then registers with the
 * TimeTicker. Listener callbacks do not update the timer, template or expiry state themselves;
 * they post messages to the TicketHandler. Each message is removed before it is sent again, so a
 * burst of calls becomes one pending message.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import se.tormevik.stadsbiljetten.PspCallback;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketResources;
import se.tormevik.stadsbiljetten.adapters.BackZoneAdapter;
import se.tormevik.stadsbiljetten.animation.FlipAnimator;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.DrawableUtils;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.service.TicketExpiryListener;
import se.tormevik.stadsbiljetten.service.TicketExpiryScheduler;
import se.tormevik.stadsbiljetten.service.TimeTicker;
import se.tormevik.stadsbiljetten.service.TimeUpdateListener;
import se.tormevik.stadsbiljetten.ticket.AztecImageView;
import se.tormevik.stadsbiljetten.ticket.DestinationTextView;
import se.tormevik.stadsbiljetten.ticket.TextViewStrokeCustom;
import se.tormevik.stadsbiljetten.ticket.TicketTemplateAnimationView;
import se.tormevik.stadsbiljetten.ticket.TicketValidTimerView;
import se.tormevik.stadsbiljetten.ticket.TimerCallback;
import se.tormevik.stadsbiljetten.timekeeping.TimeKeeper;

@SuppressLint("ValidFragment")
public class TicketFragment extends AnimationFreeFragment implements
		TicketExpiryListener, TimeUpdateListener, TimerCallback {
	/**
	 * ACTIVE makes each clock update restart the timer from fresh values. CONSUMED only advances
	 * it, and handling TICKET_EXPIRED sets this state.
	 */
	protected static enum DisplayState {
		ACTIVE, CONSUMED
	};

	/**
	 * The unsynced-clock asterisk can appear only when logging is enabled in AppConfig.
	 */
	private static final boolean asteriskEnabled = AppConfig.logEnabled;
	/**
	 * Static, so every TicketFragment shares it. updateRemainingTime sets it when the clock is
	 * untrusted, and UPDATE_CLOCK clears it once the clock becomes trusted and the time is
	 * redrawn.
	 */
	private static boolean showAsterisk;
	/**
	 * The handler holds the fragment only through a weak reference, so queued messages do not keep
	 * a discarded fragment alive.
	 */
	private final TicketHandler handler = new TicketHandler(this);
	protected TicketTemplateAnimationView templateView = null;
	protected TextViewStrokeCustom strokeTextView = null;
	private TextView typeView;
	private TextView itemNumberView;
	private DestinationTextView fromView;
	private DestinationTextView toView;
	private TextView priceView;
	private TextView currentTimeView;
	private PspCallback activityListener;
	private Ticket ticket;
	/**
	 * Guards the one-time animation decision made on the first UPDATE_CLOCK message.
	 */
	private boolean animationStarted;
	private DisplayState state = DisplayState.ACTIVE;
	/**
	 * Kept in a field and not in the arguments, so only the constructor sets it. A fragment that
	 * the framework recreates through the no-argument constructor starts on the front.
	 */
	private boolean startOnBack = false;
	private LinearLayout timeLayout;
	private View expiredView;
	private TicketValidTimerView timerView;
	private ViewAnimator flipper;
	private AztecImageView aztecView;

	private RelativeLayout rootView;

	public TicketFragment() {
	}

	public TicketFragment(boolean startOnBack) {
		this.startOnBack = startOnBack;
	}

	/**
	 * The two keys used here must match those read by getTicket and getTicketCountText.
	 */
	public static TicketFragment newInstance(Ticket ticket, String nbrOfTickets, boolean startOnBack) {
		TicketFragment f = new TicketFragment(startOnBack);
		Bundle args = new Bundle();
		args.putSerializable("TicketFragment-Ticket", ticket);
		args.putString("TicketFragment-nbr-of-tickets", nbrOfTickets);
		f.setArguments(args);
		return f;
	}

	/**
	 * Fills the front side from the ticket field. It writes to currentTimeView, so that field must
	 * already be looked up.
	 */
	private void bindFrontView(View view) {

		Typeface tfOcrb = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/ocrb.ttf");

		ImageView ticketIcon = (ImageView) view
				.findViewById(R.id.ticket_front_ticket_type_ticket_icon);
		ticketIcon.setImageResource(TicketResources.getTravelTicketImage(ticket
				.getPassengerCategory()));

		typeView = (TextView) view
				.findViewById(R.id.ticket_front_ticket_type_ticket_type);
		typeView.setTypeface(tfOcrb);
		typeView.setText(ticket.getSwedishName().toUpperCase(Locale.getDefault()));

		// The same field is reused for the travel-type view, which gets only a typeface and no
		// text.
		typeView = (TextView) view
				.findViewById(R.id.ticket_front_ticket_type_ticket_travel_type);
		typeView.setTypeface(tfOcrb);

		itemNumberView = (TextView) view
				.findViewById(R.id.ticket_front_ticket_type_ticket_item_number);
		itemNumberView.setTypeface(tfOcrb);
		itemNumberView.setText(getTicketCountText());

		// -- Ticket price
		priceView = (TextView) view
				.findViewById(R.id.ticket_front_ticket_type_ticket_price);
		priceView.setTypeface(tfOcrb);
		// Commas become dots and a suffix is added, so a group of "25,50" shows as "25.50 KR".
		priceView.setText(ticket.getTicketGroup().replace(',', '.') + " KR");

		// -- Top destination
		fromView = (DestinationTextView) view
				.findViewById(R.id.ticket_front_ticket_from_txt);
		fromView.setTypeface(tfOcrb);
		fromView.setDestinations(ticket.getTicketName(),
				ticket.getBarcode());

		// -- To destination
		toView = (DestinationTextView) view
				.findViewById(R.id.ticket_front_ticket_to_txt);
		toView.setTypeface(tfOcrb);
		toView.setDestinations(ticket.getDisplayName(),
				ticket.getActivationCode());

		// -- Ferry icon
		View ferryIcon = view.findViewById(R.id.ticket_front_ferry_icon);
		// The ferry icon may be absent from the layout, hence the null check. INVISIBLE keeps its
		// space so the layout does not shift.
		if (ferryIcon != null) {
			ferryIcon.setVisibility(ticket.isVerified() ? View.VISIBLE
					: View.INVISIBLE);
		}

		// -- Arial labels
		Typeface tfArial = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/arial.ttf");

		currentTimeView.setTypeface(tfArial);

		((TextView) view.findViewById(R.id.ticket_front_ticket_from_label))
				.setTypeface(tfArial);
		((TextView) view.findViewById(R.id.ticket_front_ticket_to_label))
				.setTypeface(tfArial);
		((TextView) view.findViewById(R.id.ticket_front_valid_label))
				.setTypeface(tfArial);

		String validFrom;
		String validTo;
		// Activated tickets show their validity window through formatTimestamp. Other tickets show
		// activation and end time through formatLocalDateTime.
		if (ticket.isActivated()) {
			long validityStart = ticket
					.getValidityStart();
			long validityEnd = ticket
					.getValidityEnd();
			validFrom = TimeFormat.formatTimestamp(validityStart);
			validTo = TimeFormat.formatTimestamp(validityEnd);
		} else {
			long activationTime = ticket.getActivationTime();
			long endTime = ticket.getEndTimeMillis();
			validFrom = TimeFormat.formatLocalDateTime(activationTime);
			validTo = TimeFormat.formatLocalDateTime(endTime);
		}

		// -- Valid from
		TextView validFromTxt = (TextView) view
				.findViewById(R.id.ticket_front_ticket_from_valid_time);
		((TextView) view.findViewById(R.id.ticket_front_ticket_from_valid_time))
				.setTypeface(tfArial);
		validFromTxt.setTypeface(tfArial);
		validFromTxt.setText(validFrom);

		// -- Valid to
		TextView validToTxt = (TextView) view
				.findViewById(R.id.ticket_front_ticket_to_valid_time);
		((TextView) view.findViewById(R.id.ticket_front_ticket_to_valid_time))
				.setTypeface(tfArial);
		validToTxt.setTypeface(tfArial);
		validToTxt.setText(validTo);

		// -- Call center number.
		TextView centerPhone = (TextView) view
				.findViewById(R.id.ticket_front_ticket_cal_center_phonenumber);
		centerPhone.setTypeface(tfArial);

		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		centerPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String tel_number = getString(R.string.contact_screen_call_number);
				tel_number = "tel:" + tel_number.trim();
				Intent call = new Intent(Intent.ACTION_DIAL);
				call.setData(Uri.parse(tel_number));

				startActivity(call);
			}

		});
	}

	/**
	 * Builds the back side: a zone list adapter over the ticket's zone names, the Aztec image and
	 * the summary text.
	 */
	private void bindBackView(View view) {

		final ListView listView = (ListView) view
				.findViewById(R.id.ticket_back_zon_list);

		Ticket ticket = getTicket();
		BackZoneAdapter data = new BackZoneAdapter(getActivity(),
				R.layout.ticket_back_zone_row, ticket.getZoneNames());
		listView.setAdapter(data);

		// -- Aztec Image.
		aztecView = (AztecImageView) view
				.findViewById(R.id.ticket_back_aztec_image);
		byte[] rawData = ticket.getRawData();
		// With no image bytes the Aztec view is removed from the layout. The zone list's parent
		// gets 14 dp of top padding in its place.
		if (rawData == null || rawData.length == 0) {
			aztecView.setVisibility(View.GONE);
			View zoneListParent = (View)listView.getParent();
			int top = (int)DrawableUtils.dpToPx(14f, getActivity());
			zoneListParent.setPadding(0, top, 0, 0);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Turning off density scaling keeps the decoded bitmap at its encoded pixel size.
			// Dithering is turned off as well.
			options.inScaled = false;
			options.inDither = false;
			Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0,
					rawData.length, options);
			aztecView.setImageBitmap(bitmap);
		}

		Typeface tfOcrb = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/ocrb.ttf");
		TextView ticketId = (TextView) view.findViewById(R.id.ticket_back_ticket_id);
		ticketId.setTypeface(tfOcrb);
		ticketId.setText(ticket.getSummary());
	}

	/**
	 * Requires arguments set by newInstance; a fragment built without them has no bundle to read.
	 */
	private Ticket getTicket() {
		return (Ticket) getArguments().getSerializable(
				"TicketFragment-Ticket");
	}

	private String getTicketCountText() {
		return getArguments().getString(
				"TicketFragment-nbr-of-tickets");
	}

	/**
	 * Removing a pending TICKET_EXPIRED before sending keeps at most one expiry message in the
	 * queue.
	 */
	@Override
	public void onTick() {
		handler.removeMessages(TicketHandler.TICKET_EXPIRED);
		handler.sendEmptyMessage(TicketHandler.TICKET_EXPIRED);
	}

	@Override
	public void onTimeUpdated(long serverTime) {
		handler.removeMessages(TicketHandler.UPDATE_CLOCK);
		handler.sendEmptyMessage(TicketHandler.UPDATE_CLOCK);
	}

	@Override
	public void onTicketChanged(TicketSection data) {
		// An active ticket whose new section is null first reports a pattern alarm, and the
		// template is then set even to null. A consumed ticket is routed through the expiry
		// message instead. In every case the progress indicator shown by onStart is hidden.
		if (ticket.getStatus() == Ticket.TicketStatus.ACTIVE) {
			if (data == null) {
				checkPattern();
			}
			templateView.setTemplate(data);
		} else if (ticket.getStatus() == Ticket.TicketStatus.CONSUMED) {
			handler.removeMessages(TicketHandler.TICKET_EXPIRED);
			handler.sendEmptyMessage(TicketHandler.TICKET_EXPIRED);
		}
		activityListener.setProgressVisible(false);
	}

	@Override
	public void onExpired() {
		if (aztecView != null) {
			aztecView.setDisabled(true);
			aztecView.invalidate();
		}
		handler.removeMessages(TicketHandler.EXPIRED);
		handler.sendEmptyMessage(TicketHandler.EXPIRED);
	}

	/**
	 * Redraws the clock, then schedules the next redraw at the start of the next minute. At second
	 * 45 the delay is (60 - 45) * 1000 = 15000 ms; at second 0 it is a full 60000 ms. Removing the
	 * pending refresh first keeps a single chain, even though onActivityCreated, onResume and the
	 * handler all call this method.
	 */
	public void scheduleTimeRefresh() {
		long currentTime = updateRemainingTime();
		int second = TimeFormat.getSecondOfMinute(currentTime);
		int millis = (60 - second) * 1000;
		handler.removeMessages(TicketHandler.CLOCK_REFRESH);
		handler.sendEmptyMessageDelayed(TicketHandler.CLOCK_REFRESH, millis);
	}

	/**
	 * Despite its name, this shows the current server UTC time as hour and minute and returns that
	 * time.
	 */
	long updateRemainingTime() {
		TimeKeeper keeper = AppConfig.getInstance().getTicketStore(
				getActivity());
		long currentTime = keeper.getServerUtcTime();
		if (asteriskEnabled && !keeper.isClockTrusted()) {
			showAsterisk = true;
			currentTimeView.setText(TimeFormat.formatHourMinute(currentTime)
					+ "*");
		} else {
			currentTimeView.setText(TimeFormat.formatHourMinute(currentTime));
		}
		return currentTime;
	}

	public void startTemplateAnimation() {
		templateView.setAnimating(true);
	}

	public void stopTemplateAnimation() {
		templateView.setAnimating(false);
	}

	/**
	 * Leaving the scheduler first stops further expiry callbacks for this fragment. The ticket is
	 * then consumed, the expired overlay and background are shown, and the template is cleared.
	 * This runs only from the TICKET_EXPIRED message.
	 */
	private void markExpired() {
		TicketExpiryScheduler.getInstance(getActivity()).removeListener(this);
		ticket.consume(getActivity());
		expiredView.setVisibility(View.VISIBLE);
		timeLayout
				.setBackgroundResource(R.drawable.ticket_template_remaining_time_expired_bg);
		templateView.clearTemplate();
		state = DisplayState.CONSUMED;
	}

	/**
	 * Sends a log alarm with the app id, guid, ticket summary and a fixed message. The keystore
	 * resource stream goes to the request, and success, cancel and error results are all ignored.
	 */
	private void checkPattern() {
		String appId = PreferenceStore.getAppId(getActivity());
		String guid = PreferenceStore.getGuid(getActivity());
		InputStream certificateStream = getActivity().getResources()
				.openRawResource(R.raw.keystore);

		ServerCommunicator.getInstance().requestLogAlarm(appId, guid,
				ticket.getSummary(),
				getActivity().getString(R.string.white_ticket_pattern_detected_message), certificateStream,
				new ResponseListener() {

					@Override
					public void onSuccess(Object data, Object extra) {
					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(KeyValueHolder params) {

					}
				});

	}

	/**
	 * Order matters here. rootView comes from onCreateView. currentTimeView must be looked up
	 * before bindFrontView and scheduleTimeRefresh, because both write to it.
	 */
	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// The field is set here and read by bindFrontView and by every handler case.
		ticket = getTicket();

		flipper = (ViewAnimator) rootView.findViewById(R.id.viewFlipper);

		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// Both sides are inflated without a parent so that they can be added to the flipper below.
		View frontView = layoutInflater.inflate(R.layout.ticket_front_view,
				null, false);
		View mainLayout = frontView
				.findViewById(R.id.ticket_front_view_main_layout);
		if (mainLayout != null) {
			// Passenger category 2 gets the child ticket background
			if (ticket.getPassengerCategory() == 2) {
				mainLayout.setBackgroundResource(R.drawable.child_ticket_bg);
			} else {
				mainLayout.setBackgroundResource(R.drawable.ticket_bg);
			}
		}
		timeLayout = (LinearLayout) frontView
				.findViewById(R.id.ticket_front_ticket_time_layout);
		expiredView = frontView.findViewById(R.id.ticket_front_view_expired);
		timerView = (TicketValidTimerView) frontView
				.findViewById(R.id.ticket_front_remaining_circle_clock);

		// Registers this fragment for TimerCallback events from the timer view.
		timerView.setCalbackListener(this);

		View backView = layoutInflater.inflate(R.layout.ticket_back_view,
				null, false);

		// The back is bound now. The front waits until currentTimeView has been looked up.
		bindBackView(backView);

		// The front is added first, so the ViewAnimator initially shows it as child 0, or the back
		// (child 1) if the fragment was created to start on the back.
		flipper.addView(frontView);
		flipper.addView(backView);
		flipper.setDisplayedChild(startOnBack ? 1 : 0);

		// A double tap on the front starts the template animation and then flips. Returning true
		// from onDown makes the view keep receiving the gesture, which double-tap detection needs.
		final GestureDetector frontFlipDetector = new GestureDetector(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						templateView.setAnimating(true);
						FlipAnimator.flip(flipper,
								FlipAnimator.FlipDirection.LEFT_RIGHT);
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

				});

		frontView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return frontFlipDetector.onTouchEvent(event);
			}
		});

		// A double tap on the back flips, then stops the template animation about 700 ms later: a
		// 400 ms post plus a 300 ms message delay. The removal before sending means that repeated
		// taps leave only the latest stop pending.
		final GestureDetector backFlipDetector = new GestureDetector(
				getActivity(), new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {

						FlipAnimator.flip(flipper,
								FlipAnimator.FlipDirection.LEFT_RIGHT);

						Handler h = new Handler();
						h.postDelayed(new Runnable() {

							@Override
							public void run() {
								handler.removeMessages(TicketHandler.ANIMATION_STOP);
								handler.sendEmptyMessageDelayed(TicketHandler.ANIMATION_STOP, 300);
							}

						}, 400);
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

				});

		backView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return backFlipDetector.onTouchEvent(event);
			}
		});

		// These views are looked up in the root layout, not in the inflated front side.
		templateView = (TicketTemplateAnimationView) rootView
				.findViewById(R.id.ticket_front_ticket_template_animation_view);
		strokeTextView = (TextViewStrokeCustom) rootView
				.findViewById(R.id.ticket_front_ticket_animation_textviewstrokecustom);
		strokeTextView.setTicketId(ticket.getSummary());
		currentTimeView = (TextView) rootView
				.findViewById(R.id.ticket_front_ticket_animation_curent_time);

		bindFrontView(frontView);
		scheduleTimeRefresh();

		// Hide labels on low density phone screens
		if (!DrawableUtils.isTablet(getActivity())) {
			float density = getActivity().getResources().getDisplayMetrics().density;
			if (density < 1) {
				frontView.findViewById(R.id.ticket_front_ticket_from_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_ticket_to_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
			}
			if (density < 1.5) {
				frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
				frontView.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			activityListener = (PspCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			TicketExpiryScheduler scheduler = TicketExpiryScheduler
					.getInstance(getActivity());
			scheduler.addListener(this);
		} catch (Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
		}
	}

    @SuppressLint("NewApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.ticket_main, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activityListener.setProgressVisible(false);
		handler.removeCallbacksAndMessages(null);
		try {
			TimeTicker ticker = TimeTicker.getInstance(getActivity());
			ticker.removeListener(this);
			TicketExpiryScheduler.getInstance(getActivity()).removeListener(
					this);
		} catch (Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TimeKeeper ticketStore = AppConfig.getInstance().getTicketStore(
				getActivity());
		ticketStore.checkBootHandled();
		scheduleTimeRefresh();
	}

	@Override
	public void onStart() {
		super.onStart();
		activityListener.setProgressVisible(true);
		handler.removeMessages(TicketHandler.TIMER_INITIALIZATION);
		handler.sendEmptyMessage(TicketHandler.TIMER_INITIALIZATION);
	}

	/**
	 * Runs the fragment's UI updates one message at a time. The what-codes are distinct constants
	 * and carry no payload.
	 */
	private static class TicketHandler extends Handler {
		static final int CLOCK_REFRESH = 8470;
		static final int ANIMATION_STOP = 8468;
		private static final int UPDATE_CLOCK = 513;
		private static final int TICKET_EXPIRED = 4370;
		private static final int EXPIRED = 8471;
		private static final int TIMER_INITIALIZATION = 4371;
		private static final int TIME_REGISTRATION = 4372;
		private final WeakReference<TicketFragment> fragmentRef;

		public TicketHandler(TicketFragment fragment) {
			fragmentRef = new WeakReference<TicketFragment>(fragment);
		}

		/**
		 * Despite its name, this returns the current server time: local time for activated tickets
		 * and UTC otherwise. Ticket.getRemainingMillis receives it as its input.
		 */
		Long getRemainingMillis(TicketFragment fragment) {
			Long remainingMillis;
			if (fragment.ticket.isActivated()) {
				remainingMillis = AppConfig.getInstance()
						.getTicketStore(fragment.getActivity())
						.getServerLocalTime();
			} else {
				remainingMillis = AppConfig.getInstance()
						.getTicketStore(fragment.getActivity())
						.getServerUtcTime();
			}
			return remainingMillis;
		}

		@Override
		public void handleMessage(Message msg) {
			TicketFragment fragment = fragmentRef.get();
			// Once the fragment has been collected, messages are dropped without effect.
			if (fragment != null) {
				switch (msg.what) {
				case ANIMATION_STOP:
					fragment.templateView.setAnimating(false);
					break;
				case CLOCK_REFRESH:
					fragment.scheduleTimeRefresh();
					break;
				case UPDATE_CLOCK:
					Long remainingMillis = getRemainingMillis(fragment);
					// An active ticket restarts the timer from its total duration and current
					// remaining time; a consumed one only ticks.
					if (fragment.state == DisplayState.ACTIVE) {
						fragment.timerView
								.start(fragment.ticket.getDurationMillis(),
										fragment.ticket
												.getRemainingMillis(remainingMillis));
					} else {
						fragment.timerView.tick();
					}
					fragment.timerView.invalidate();

					// Runs once per fragment: the first clock update pauses the template animation
					// if the fragment was created to start on the back; the flip to the front runs it.
					if (!fragment.animationStarted) {
						fragment.animationStarted = true;
						fragment.templateView.setAnimating(fragment.startOnBack);
					}

					// The asterisk is cleared the first time the clock is trusted again, by
					// redrawing the time without it.
					if (showAsterisk
							&& AppConfig.getInstance()
									.getTicketStore(fragment.getActivity())
									.isClockTrusted()) {
						showAsterisk = false;
						fragment.updateRemainingTime();
					}
					break;
				case TICKET_EXPIRED:
					// The state changes before markExpired runs, and markExpired sets the same
					// state again.
					fragment.state = DisplayState.CONSUMED;
					fragment.markExpired();
					break;
				case EXPIRED:
					fragment.templateView.stop();
					TimeTicker ticker = TimeTicker.getInstance(fragment
							.getActivity());
					ticker.removeListener(fragment);
					break;
				case TIMER_INITIALIZATION:
					// The timer starts first. Ticker registration follows as a separate message 1
					// ms later, so clock updates begin only after the timer is running.
					remainingMillis = getRemainingMillis(fragment);
					fragment.timerView.start(fragment.ticket.getDurationMillis(),
							fragment.ticket.getRemainingMillis(remainingMillis));
					removeMessages(TIME_REGISTRATION);
					sendEmptyMessageDelayed(TIME_REGISTRATION, 1);
					break;
				// The last case, so the missing break has no effect.
				case TIME_REGISTRATION:
					try {
						TimeTicker timeTicker = TimeTicker.getInstance(fragment.getActivity());
						timeTicker.addListener(fragment);
					} catch (Exception e) {
						if (AppConfig.debug) {
							e.printStackTrace();
						}
					}
				}
			}
			// Called for every message, including those dropped because the fragment is gone.
			super.handleMessage(msg);
		}
	}
}
