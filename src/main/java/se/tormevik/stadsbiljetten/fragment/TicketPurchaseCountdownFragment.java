/*
 * Shows a four-second countdown before a ticket purchase goes ahead, then tells the listener it
 * finished and replaces the countdown with a progress bar. onCreateView starts the ring animation,
 * the text countdown and the cancel button together, and each fades in with a short stagger. A
 * java.util.Timer ticks once a second on its own thread and posts each step back to the view.
 * Leaving the fragment, including the back-stack pop from the cancel button, cancels the timer in
 * onDetach and calls onCountdownCancelled on a set listener.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.migration.DrawableUtils;
import se.tormevik.stadsbiljetten.ticket.TicketPurchaseCountdownTimerView;

public class TicketPurchaseCountdownFragment extends AnimationFreeFragment {

	private View rootView;
	/**
	 * The next value to display. Trace: startCountdown shows 4 and lowers it to 3. Ticks at 1, 2,
	 * 3 and 4 seconds show 3, 2, 1 and 0. The fourth tick leaves -1, which ends the countdown, in
	 * step with the 4000 ms ring animation.
	 */
	private int countdownValue = 4;
	private Timer countdownTimer;
	private CountdownListener listener;

	public static TicketPurchaseCountdownFragment newInstance(CountdownListener listener)
	{
		TicketPurchaseCountdownFragment f = new TicketPurchaseCountdownFragment();
		f.setListener(listener);
		return f;
	}

	private void animateCountdownView()
	{
		TicketPurchaseCountdownTimerView countdownView = (TicketPurchaseCountdownTimerView) rootView.findViewById(R.id.countdown_view);
		countdownView.setAlpha(0);
		fadeInWithDelay(countdownView, 0);
		// Sweeps the ring through 360 degrees over four seconds, one second for each countdown
		// step.
		TicketPurchaseCountdownTimerView.AngleAnimation anim = new TicketPurchaseCountdownTimerView.AngleAnimation(countdownView, 360);
		anim.setDuration(1000 * 4);
		countdownView.startAnimation(anim);
	}

	/**
	 * Runs after the delay only if the fragment still has an activity. It fades v in over 250 ms
	 * while sliding it up from 30 dp below its current translation.
	 */
	private void fadeInWithDelay(View v, long delay)
	{
		rootView.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (getActivity() != null)
				{
					ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, View.ALPHA, 0, 1);
					ObjectAnimator yTranslate = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, v.getTranslationY() + DrawableUtils.dpToPx(30, getActivity()), v.getTranslationY());
					AnimatorSet animSet = new AnimatorSet();
					animSet.playTogether(fadeIn, yTranslate);
					animSet.setDuration(250);
					animSet.start();
				}
			}
		}, delay);
	}

	private void startCountdown()
	{
		final TextView textView = (TextView) rootView.findViewById(R.id.countdown_textView);
		textView.setAlpha(0);
		textView.setText(getString(R.string.ticket_purchase_confirm_countdown, countdownValue));
		fadeInWithDelay(textView, 125);
		countdownValue--;
		countdownTimer = new Timer();
		countdownTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				// Timer callbacks run off the main thread, so each tick is posted to the view. The
				// isAdded check keeps getString from running after the fragment has left.
				rootView.post(new Runnable() {
					public void run()
					{
						if (isAdded())
						{
							textView.setText(getString(R.string.ticket_purchase_confirm_countdown, countdownValue));
							countdownValue--;
							if (countdownValue < 0)
							{
								countdownTimer.cancel();
								listener.onCountdownFinished();
								showProgress();
							}
						}
					}
				});
			}
		}, 1000, 1000);
	}

	private void showProgress()
	{
		rootView.findViewById(R.id.countdown_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	}

	private void setupCancelButton()
	{
		Button button = (Button) rootView.findViewById(R.id.countdown_cancel_button);
		button.setAlpha(0);
		fadeInWithDelay(button, 250);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				// Popping the back stack removes this fragment, and its onDetach then stops the
				// timer.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.ticket_purchase_countdown_fragment, container, false);
		animateCountdownView();
		startCountdown();
		setupCancelButton();
		return rootView;
	}

	public void setListener(CountdownListener listener)
	{
		this.listener = listener;
	}

	public interface CountdownListener
	{
		void onCountdownFinished();
		void onCountdownCancelled();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		countdownTimer.cancel();
		if (listener != null)
		{
			listener.onCountdownCancelled();
		}
	}
}
