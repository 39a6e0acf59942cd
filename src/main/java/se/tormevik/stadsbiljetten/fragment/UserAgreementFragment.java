package se.tormevik.stadsbiljetten.fragment;

/**
 * The user agreement shown over the purchase screen, always with accept controls. Accepting
 * reports 13 and declining reports 14 before leaving the page; a page that fails to load reports
 * 21.
 */
public class UserAgreementFragment extends WebViewFragment {

	public static UserAgreementFragment newInstance(String url)
	{
		UserAgreementFragment f = new UserAgreementFragment();
		f.setArguments(createArguments(url, true));
		return f;
	}

	@Override
	protected void onDeclined()
	{
		callback.onResultCode(14);
		super.onDeclined();
	}
}
