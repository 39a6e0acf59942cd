/*
 * Shows the opening registration screen, with fixed texts over a slowly panning background image,
 * and reports what the user does to the hosting activity as result codes. onAttach requires the
 * activity to implement PspViewListener, and both the OK button and setContentPosition call that
 * listener. onPause and onResume pause and resume the panning. onResume also casts the activity to
 * RegisterActivity and resets its flow when its current handler is not the init state.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;

import se.tormevik.stadsbiljetten.PspViewListener;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.RegisterActivity;
import se.cytatia.resourceutil.TypefaceUtil;

public class RegisterInitFragment extends AnimationFreeFragment {
    protected PspViewListener listener;
	private View rootView;
	private TextView titleView;
	private TextView bodyView;
	private Button okButton;

	private KenBurnsView backgroundImage;

	public static RegisterInitFragment newInstance(String language) {
		RegisterInitFragment fragment = new RegisterInitFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("application-language", language);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Reports result code 17 through the listener set in onAttach; what happens next is up to the
	 * activity.
	 */
	protected void onOkClicked() {
		listener.onResultCode(17);
	}

	/**
	 * Only position 2 does anything, reporting result code 16; every other position is ignored.
	 */
	@Override
	public void setContentPosition(int position) {
		if(position == 2) {
			listener.onResultCode(16);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is the only check that the host implements the listener, so a wrong host fails
		// here at attach time instead of at the first click.
		try {
			listener = (PspViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_init_fragment_view, container, false);
		titleView = (TextView) rootView.findViewById(R.id.register_init_fragment_title);
		bodyView = (TextView) rootView.findViewById(R.id.register_init_fragment_main_content);
		okButton = (Button) rootView.findViewById(R.id.register_init_fragment_ok_button);

		titleView.setTypeface(TypefaceUtil.getTitleTypeface(this.getActivity()));
        bodyView.setTypeface(TypefaceUtil.getBodyTypeface(this.getActivity()));
        okButton.setTypeface(TypefaceUtil.getRegularTypeface(this.getActivity()));

		backgroundImage = (KenBurnsView) rootView.findViewById(R.id.panningImage);
		// Each random pan runs 20000 ms, that is 20 seconds, easing in and out.
		backgroundImage.setTransitionGenerator(new RandomTransitionGenerator(20000L, new AccelerateDecelerateInterpolator()));

		OnClickListener okButtonListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				onOkClicked();
			}
		};
		okButton.setOnClickListener(okButtonListener);

		// Consume back key presses on the root view
		rootView.setOnKeyListener(new OnKeyListener() {
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		if( keyCode == KeyEvent.KEYCODE_BACK ) {
        			return true;
        		}
        		return false;
        	}
        });

		titleView.setText(R.string.register_init_screen_1_title);
		bodyView.setText(R.string.register_init_screen_1_body);
		okButton.setText(R.string.register_init_screen_1_button_txt);
		return rootView;
	}
    @Override
	public void onPause() {
		super.onPause();
		// The view found in onCreateView is paused here and resumed in onResume, so the panning
		// stops while the fragment is not in front.
		backgroundImage.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		backgroundImage.resume();
		// When the activity's handler is anything but RegisterActivity.InitState, the flow is
		// reset to init, so coming back to this screen brings the activity's state back in line
		// with it.
		if(!(((RegisterActivity)getActivity()).getCurrentHandler() instanceof RegisterActivity.InitState)) {
			((RegisterActivity)getActivity()).resetToInit();
		}
	}

}
