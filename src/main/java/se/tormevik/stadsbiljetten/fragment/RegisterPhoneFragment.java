/*
 * Drives a two-step phone registration: the user enters a phone number, the server answers with
 * registration data, then the user enters a four-character code that the server verifies. The
 * RegisterStep field is the shared state. onSubmit reads it to pick the request, the start methods
 * set an in-progress step before sending, and onSuccess or onError move it forward or back.
 * updateScreen reuses the same title, text, input and button for both screens and tells the
 * listener which page to select. Subclasses change where the number is kept and what is saved
 * after each response through the protected hooks.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.klarna.ondemand.Context;
import com.rengwuxian.materialedittext.MaterialEditText;

import se.tormevik.stadsbiljetten.PspViewListener;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TabbedActivity;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimSingleButtonDialogFragment;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.KeyboardPaddingHelper;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.CodeVerificationResult;
import se.tormevik.stadsbiljetten.model.Registration;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

public class RegisterPhoneFragment extends AnimationFreeFragment
		implements ResponseListener {
    protected MaterialEditText numberInput;
    protected PspViewListener listener;
	private Button proceedButton;
	private View rootView;
	private TextView titleView;
	private TextView contentView;
	/**
	 * Set to INIT in onCreateView; onSuccess acts only in the two in-progress steps, so a response
	 * arriving in any other step is ignored.
	 */
	protected RegisterStep state;

	private Toolbar toolbar;
    /**
     * Normal order is INIT, REGISTER_PHONE_IN_PROGRESS, REGISTER_PHONE (code screen shown, waiting
     * for the code), REGISTER_CODE_IN_PROGRESS, REGISTER_CODE.
     */
    protected enum RegisterStep {
    	INIT,
    	REGISTER_PHONE_IN_PROGRESS,
    	REGISTER_PHONE,
    	REGISTER_CODE,
    	REGISTER_CODE_IN_PROGRESS,
    }
    

	/**
	 * The language argument is stored under "application-language", which is the key getLanguage
	 * reads back.
	 */
	public static RegisterPhoneFragment newInstance(String language) {
		RegisterPhoneFragment fragment = new RegisterPhoneFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("application-language", language);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Both buttons only dismiss the dialog; it reports local input errors and leaves the step
	 * unchanged.
	 */
	private void showMessageDialog(int title, int body) {
		final BimSingleButtonDialogFragment dialog = BimSingleButtonDialogFragment
				.newInstance(title, body, R.string.dialog_ok_label);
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
			public void onDismiss() {}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}


    @Override
    public void onCancel() {
    	
    }
    

	// Message 257 resets the flow to the phone number screen
	Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 257:
            	state = RegisterStep.INIT;
            	// setContentPosition sends arg1 0, so the number screen comes back; since the
            	// message is queued, this runs after that call has returned.
            	updateScreen(msg.arg1);
            default:
            	break;
            }
            super.handleMessage(msg);
        }
	};

	/**
	 * Needs the host to be both a TabbedActivity and an AppCompatActivity; the toolbar's
	 * navigation icon is routed to the activity's back handling.
	 */
	private void setupToolbar()
	{
		toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));
        
        ((TabbedActivity)getActivity()).setToolbarTypeface(toolbar);
        
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// From KitKat on, the mocked status bar view is shown; on older versions it is removed
		// from layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);
        } else {
        	rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
        }
	}

	/**
	 * Position 2 means something different per step. In INIT it reports result code 16, on the
	 * code screen (REGISTER_PHONE) it queues message 257 with arg1 0 to go back to the number
	 * screen, and every other step ignores it.
	 */
	@Override
	public void setContentPosition(int position) {
		if(position == 2) {
			switch(state) {
			case INIT:
				listener.onResultCode(16);
				break;
			case REGISTER_PHONE:
				Message msg = new Message();
				msg.arg1 = 0;
				msg.what = 257;
				handler.sendMessage(msg);
				break;
			default: break;
			}
		}
	}

    /**
     * A phone registration response saves the Registration, switches to the code screen and then
     * moves to REGISTER_PHONE. A code response moves to REGISTER_CODE, saves the result, marks
     * registration as initiated, stores the time and asks the listener to refresh.
     */
    @Override
    public void onSuccess(Object data, Object info) {
    	try {
    		listener.setProgressVisible(false);
    		if(state == RegisterStep.REGISTER_PHONE_IN_PROGRESS) {  
    			Registration reg = (Registration) data;
    			saveRegistrationResult(reg);

    			updateScreen(1);
    			state = RegisterStep.REGISTER_PHONE;
    			// Reads the app id back from preferences, which saveRegistrationResult may just
    			// have written.
    			AppConfig.appTag = PreferenceStore.getAppId(getActivity());
    		}
    		else if(state == RegisterStep.REGISTER_CODE_IN_PROGRESS) {
    			// Disables the button first; from REGISTER_CODE on, any later submit only
    			// refreshes the view.
    			proceedButton.setEnabled(false);
    			state = RegisterStep.REGISTER_CODE;			
    			saveCodeResult((CodeVerificationResult) data);
    			PreferenceStore.setInitRegisterPhoneInitiated(getActivity(), true);

    			PreferenceStore.storeRegistredTimestamp(getActivity());

    			listener.refreshView();
    		}
    	} catch(Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Shows the server's key and value in an error dialog, then rolls an in-progress step back by
     * one. A failed phone registration returns to INIT, and a failed code check returns to
     * REGISTER_PHONE so another code can be entered.
     */
    @Override
    public void onError(KeyValueHolder valueHolder) {
    	try {
    		listener.setProgressVisible(false);

    		// Does nothing here; RegisterNewPhoneFragment overrides it to clear the input.
    		onCodeFieldReset();
    		final BimErrorDialogFragment dialog = BimErrorDialogFragment
    				.newInstance(valueHolder.getKey(),
    						valueHolder.getValue(), R.string.dialog_default_ok, 0);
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
    			public void onDismiss() {}
    		});
    		dialog.show(getActivity().getSupportFragmentManager(), "");
    		if(state == RegisterStep.REGISTER_PHONE_IN_PROGRESS) {
    			state = RegisterStep.INIT;  		
    		} else if(state == RegisterStep.REGISTER_CODE_IN_PROGRESS) {
    			state = RegisterStep.REGISTER_PHONE;  	
    		}
    	} catch(Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Bookkeeping after a verified code: clears the stored user token, then marks the user as not
     * deactivated and the application as registered and confirmed.
     */
    protected void saveCodeResult(CodeVerificationResult model) {
    	PreferenceStore.setKlarnaUserToken(getActivity(), "");
    	PreferenceStore.setUserDeactivated(getActivity(), false);
    	PreferenceStore.setApplicationRegisteredAndConfirmed(getActivity(), true);
	}

	/**
	 * Stores guid, app id and device token, and also passes the device token to Context.setApiKey.
	 */
	protected void saveRegistrationResult(Registration reg) {
		PreferenceStore.setGuid(getActivity(), reg.getAppGuid());
		PreferenceStore.setAppId(getActivity(), reg.getAId());
		PreferenceStore.setKlarnaApiKey(getActivity(), reg.getDeviceToken());
		Context.setApiKey(reg.getDeviceToken());
    }

	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	/**
	 * Position 0 is the number screen and 1 the code screen; any other value changes no views but
	 * still toggles the keyboard and selects that page on the listener.
	 */
	protected void updateScreen(int position) {
		switch(position) {
		case 0:
			titleView.setText(R.string.register_screen_1_title);
			contentView.setText(R.string.register_screen_1_body);
			proceedButton.setText(R.string.register_screen_register_number_button_str);
			
			numberInput.setVisibility(View.VISIBLE);
			
			String oldPhone = getSavedPhone();

			// The filter is set before the saved number is written back, so a saved number longer
			// than 14 characters is cut to 14 as well.
			numberInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
			numberInput.setHint(getString(R.string.register_screen_1_hint));
			numberInput.setFloatingLabelText(getString(R.string.register_screen_1_hint));
	        
			numberInput.setText(oldPhone);
			numberInput.requestFocus();
			break;
		case 1:
			// The phone number is cleared from the shared field before the field is reused for the
			// code.
			numberInput.setText("");
			numberInput.setHint(getString(R.string.register_init_screen_2_hint));
			numberInput.setFloatingLabelText(getString(R.string.register_init_screen_2_hint));
			
			toolbar.setTitle(getString(R.string.register_screen_register_number_title_str));
			titleView.setText(R.string.register_screen_2_title);

			String body = getString(R.string.register_screen_2_body);
			oldPhone = getSavedPhone();

			// The body text is followed by a space and the saved number, which the subclass takes
			// from its pending new-number preference.
			contentView.setText(body + " " + oldPhone);
			proceedButton.setText(R.string.register_screen_activate_with_code_title_str);
			
			numberInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
			numberInput.requestFocus();
			
			break;
		default: break;
		}
		showKeyboard();
		listener.selectPage(position);
	}

	protected void storePhoneNumber(String number) {
		PreferenceStore.setRegisterPhoneNumber(getActivity(), number);
	}
	
	protected void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);  
		if (imm != null) {
			// toggleSoftInput flips the keyboard's visibility, so calling this while the keyboard
			// is already up hides it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);  
		}
	}

	/**
	 * Sets the in-progress step, stores the number so getSavedPhone can show it on the code
	 * screen, then sends it with the stored guid; the keystore resource is opened anew for each
	 * request.
	 */
	protected void startPhoneRegistration(String value) {
		state = RegisterStep.REGISTER_PHONE_IN_PROGRESS;
		storePhoneNumber(value);
		ServerCommunicator.getInstance().requestRegisterPhone(value, PreferenceStore.getGuid(getActivity()), this, getActivity().getResources().openRawResource(R.raw.keystore));
	}
	protected String getSavedPhone() {
		return PreferenceStore.getRegisterPhoneNumber(getActivity());
	}

	/**
	 * Uses the app id and guid that saveRegistrationResult stored after the phone step.
	 */
	protected void startCodeVerification(String value) {
		state = RegisterStep.REGISTER_CODE_IN_PROGRESS;
		String aid = PreferenceStore.getAppId(getActivity());
		String guid = PreferenceStore.getGuid(getActivity());
		ServerCommunicator.getInstance().requestCodeVerification(aid, guid, value, this, getActivity().getResources().openRawResource(R.raw.keystore));
	}

	protected void onCodeFieldReset() {	}
	
	/**
	 * Calls are serialised on the fragment. INIT needs a non-empty number and REGISTER_PHONE
	 * exactly 4 characters; for example, '123' only shows the code error dialog. REGISTER_CODE
	 * just refreshes, and in-progress steps do nothing, so a second tap while waiting sends no
	 * second request.
	 */
	protected synchronized void onSubmit() {
		DensityUtil.hideKeyboard(getActivity());
		switch(state) {
		case INIT:
			if (numberInput.getText().toString().length() == 0) {
				showMessageDialog(R.string.register_screen_dialog_phone_empty_title_str,
						R.string.register_screen_dialog_phone_empty_boody_str);
				return;
			}

			listener.setProgressVisible(true);
			startPhoneRegistration(numberInput.getText().toString());
			break;

		case REGISTER_PHONE:
			if (numberInput.getText().toString().length() != 4)
			{
				showMessageDialog(R.string.register_screen_dialog_code_error_title_str,
						R.string.register_screen_dialog_code_error_boody_str);
				return;
			}
			listener.setProgressVisible(true);
			startCodeVerification(numberInput.getText().toString());
			break;
		
		case REGISTER_CODE:
			listener.refreshView();
			break;
			
		default: break;
			
		}
	}

	/**
	 * Hides from the window of the currently focused view; with nothing focused it does nothing.
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View focus = getActivity().getCurrentFocus();
			if (focus != null) {
				imm.hideSoftInputFromWindow(
						focus.getWindowToken(),
						0);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helper attaches its layout listener itself.
		new KeyboardPaddingHelper(getActivity(), getActivity().findViewById(android.R.id.content));
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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
		// The instance survives configuration changes, but onCreateView still sets the step back
		// to INIT whenever the view is rebuilt.
		setRetainInstance(true);

	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		state = RegisterStep.INIT;
		rootView = inflater.inflate(
                R.layout.register_fragment_view, container, false);
		titleView = (TextView) rootView.findViewById(R.id.register_title);
		contentView = (TextView) rootView.findViewById(R.id.register_main_content1);
		numberInput = (MaterialEditText) rootView.findViewById(R.id.register_fragment_number_input);
		
		proceedButton = (Button) rootView.findViewById(R.id.register_fragment_proceed_button);
		
        setupToolbar();
		
		titleView.setTypeface(TypefaceUtil.getTitleTypeface(this.getActivity()));
        numberInput.setTypeface(TypefaceUtil.getRegularTypeface(this.getActivity()));
        contentView.setTypeface(TypefaceUtil.getBodyTypeface(this.getActivity()));
        proceedButton.setTypeface(TypefaceUtil.getRegularTypeface(this.getActivity()));
		
		OnClickListener proceedButtonListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubmit();
			}
		};
		proceedButton.setOnClickListener(proceedButtonListener);
		
		numberInput.setRawInputType(Configuration.KEYBOARD_12KEY);
		numberInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onSubmit();
				}
				// Returning false leaves the action to the default editor handling after the
				// submit.
				return false;
			}
		});
		
		numberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field disables the button, for example right after updateScreen(1)
				// clears it for the code.
				if (s.length() == 0) {
					proceedButton.setEnabled(false);
				} else {
					proceedButton.setEnabled(true);
				}
			}
		});
		// Must come after the views and toolbar are found above, since it writes to them and to
		// the listener set in onAttach.
		updateScreen(0);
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
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Clears the pending new number, so a later flow starts without one.
		PreferenceStore.setNewRegisterPhoneNumber(getActivity(), "");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Hides the keyboard when the fragment leaves the front.
		hideKeyboard();
		super.onPause();
	}

}
