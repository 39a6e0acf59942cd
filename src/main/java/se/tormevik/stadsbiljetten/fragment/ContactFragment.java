/*
 * Shows a contact screen. It fills its labels with the stored registration phone number and app
 * id, and offers a call button that opens the phone dialer. All view setup happens in bindViews,
 * which onCreateView calls once rootView has been inflated. The close button hands control back to
 * the host activity's back handling.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.cytatia.resourceutil.CustomTypefaceSpan;
import se.cytatia.resourceutil.TypefaceUtil;

public class ContactFragment extends AnimationFreeFragment {
    private View rootView;

    /**
     * Arguments are an empty bundle, so the fragment reads nothing from them; all shown data comes
     * from the preference store at view creation.
     */
    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(new Bundle());
        return fragment;

    }

    private void bindViews() {


        // The placeholder strip above the content is shown only from KitKat (API 19) up and
        // removed from layout on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing behaves exactly like the system back key for the host activity.
                getActivity().onBackPressed();
            }
        });

        TextView infoText = (TextView) rootView.findViewById(R.id.infoText);
        TextView numberTitle = (TextView) rootView.findViewById(R.id.numberTitle);
        TextView numberDetail = (TextView) rootView.findViewById(R.id.numberDetail);
        TextView idTitle = (TextView) rootView.findViewById(R.id.idTitle);
        TextView idDetail = (TextView) rootView.findViewById(R.id.idDetail);

        Button mCallButton = (Button) rootView.findViewById(R.id.call_button);


        infoText.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        numberTitle.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        numberDetail.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        idTitle.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        idDetail.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));

        // Both values are read once, when the view is built, so later changes to the store appear
        // only after the view is recreated.
        numberDetail.setText(PreferenceStore.getRegisterPhoneNumber(getActivity()));
        idDetail.setText(PreferenceStore.getAppId(getActivity()));

        mCallButton.setText(buildCallLabel(getActivity().getString(R.string.contact_screen_call_title), getActivity().getString(R.string.contact_screen_call_detail)));
        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. Trimming drops stray whitespace around the number resource before it
                // becomes a tel: URI.
                String number = "tel:" + getString(R.string.contact_screen_call_number).trim();
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse(number));
                startActivity(dial);
            }
        });

    }

    /**
     * Builds a two-line label: the title in the label typeface and white, then the detail in the
     * body typeface. For title "Call" and detail "Now", formatted is "Call\n" with length 5, so
     * the title spans cover 0 to 5, newline included, and the detail span covers 5 to 8.
     */
    private CharSequence buildCallLabel(String title, String detail) {
        String formatted = title + '\n';
        SpannableString s = new SpannableString(formatted + detail);
        s.setSpan(new CustomTypefaceSpan("sans-serif", TypefaceUtil.getLabelTypeface(getActivity())), 0, formatted.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.white)), 0, formatted.length(), 0);

        s.setSpan(new CustomTypefaceSpan("sans-serif", TypefaceUtil.getBodyTypeface(getActivity())), formatted
                .length(), formatted.length() + detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching to the container, as onCreateView requires. It is
        // stored in rootView before bindViews, because every lookup there goes through that field.
        rootView = inflater.inflate(R.layout.contact_fragment_layout, container, false);
        bindViews();
        return rootView;
    }
}
