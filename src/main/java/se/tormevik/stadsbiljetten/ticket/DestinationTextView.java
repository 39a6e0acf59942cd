/*
 * Shows an upper-cased destination with an optional bracketed via name, shortening only the
 * destination until the line fits the view width. setDestinations only stores the two strings. The
 * text is rebuilt and applied in onSizeChanged, so values set after layout appear only after the
 * next size change.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class DestinationTextView extends TextView {

	private String mDestination = "";
	private String mDestinationVia = "";

	public DestinationTextView(final Context context) {
		super(context);
	}

	public DestinationTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DestinationTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	private CharSequence buildDisplayText() {
		CharSequence displayText;
		if (TextUtils.isEmpty(mDestinationVia)) {
			displayText = mDestination;
		} else if (getWidth() == 0) {
			displayText = "";
		} else {
			String destination = mDestination;

			final String viaLiteral = " (" + mDestinationVia + ")";

			// Cuts the destination two characters at a time until the destination and the
			// bracketed via text fit the width, or the destination is gone. The via part is never
			// shortened.
			while (destination.length() > 0 && getPaint().measureText(destination + viaLiteral) > getWidth()) {
				// Example: "STOCKHOLM" is tried as "STOCKHOLM", "STOCKHO", "STOCK" and so on;
				// Math.max turns a one-character name into "" instead of a negative index.
				destination = destination.substring(0, Math.max(destination.length() - 2, 0));
			}
			displayText = destination + viaLiteral;
		}
		return displayText;
	}

	public void setDestinations(final String to, final String via) {
		// A fixed Locale keeps upper-casing independent of the device language, where rules such
		// as the Turkish dotted i would differ.
		mDestination = TextUtils.isEmpty(to) ? "" : to.toUpperCase(Locale.ENGLISH);
		mDestinationVia = TextUtils.isEmpty(via) ? "" : via.toUpperCase(Locale.ENGLISH);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setText(buildDisplayText());
	}
}
