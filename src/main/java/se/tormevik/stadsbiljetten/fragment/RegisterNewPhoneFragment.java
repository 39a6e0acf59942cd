/*
 * Reuses the phone registration flow for entering a new phone number on an already registered
 * device. The typed number is held under a separate new-number preference while requests run. It
 * is copied to the registered number only after code verification succeeds, through saveCodeResult
 * and storePhoneNumber. The registration request goes through RequestTask with the stored app id
 * and guid, and the stored registration values are left as they are. onDestroy clears the pending
 * number.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.CodeVerificationResult;
import se.tormevik.stadsbiljetten.model.Registration;
import se.tormevik.stadsbiljetten.network.request.dispatch.RequestTask;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;

public class RegisterNewPhoneFragment extends RegisterPhoneFragment
		implements ResponseListener {

	public static RegisterNewPhoneFragment newInstance(String language) {
		RegisterNewPhoneFragment fragment = new RegisterNewPhoneFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("application-language", language);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private void storeNewPhoneNumber(String value) {
		PreferenceStore.setNewRegisterPhoneNumber(getActivity(), value);
	}
	
	@Override
	protected void saveCodeResult(CodeVerificationResult result) {
		// Base bookkeeping runs first, then the pending number becomes the registered one.
		super.saveCodeResult(result);
		storePhoneNumber(getSavedPhone());
	}
	
	/**
	 * Left empty, so re-registering keeps the stored guid, app id and payment keys.
	 */
	@Override
	protected void saveRegistrationResult(Registration reg) {
	}
	
	@Override
	public String getLanguage() {
		return getArguments().getString("application-language");
	}
	
	@Override
	protected void storePhoneNumber(String number) {
		// The argument is overwritten, so the value committed is always the pending new number.
		number = PreferenceStore.getNewRegisterPhoneNumber(getActivity());
		PreferenceStore.setRegisterPhoneNumber(getActivity(), number);
	}
	@Override
	protected void startPhoneRegistration(String value) {
		// onSuccess and onError branch on this step, so it is set before the request is sent.
		state = RegisterStep.REGISTER_PHONE_IN_PROGRESS;
		String aid = PreferenceStore.getAppId(getActivity());
		String guid = PreferenceStore.getGuid(getActivity());
		String language = getLanguage();
		storeNewPhoneNumber(value);
		// RequestTask receives its values by position: app id, guid, language, then the number.
		String params[] = { aid, guid, language, value };
		new RequestTask(params, this, getActivity().getResources().openRawResource(R.raw.keystore)).execute();
	}

	@Override
	protected String getSavedPhone() {
		return PreferenceStore.getNewRegisterPhoneNumber(getActivity());
	}

	/**
	 * Clears the input after any error, so the user types the number or code again from empty.
	 */
	@Override
	protected void onCodeFieldReset() {
		numberInput.setText("");
	}

	@Override
	public void onDestroy() {
		PreferenceStore.setNewRegisterPhoneNumber(getActivity(), "");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows without toggling: updateScreen(0) in onCreateView has already toggled it open.
		((InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).showSoftInput(numberInput, InputMethodManager.SHOW_FORCED);
	}
}
