/*
 * Renders the settings list rows from fixed positions in the item list. The fragment builds that
 * list in a set order, and this adapter gives some positions a section header, a switch, extra
 * info text or a greyed-out look. Each bind first resets every view it might change, then applies
 * the changes for its position, and finally fills in the title and summary. The PIN switch calls
 * back into the owning fragment to open card authorisation, which is why the fragment is kept
 * here.
 */
package se.tormevik.stadsbiljetten.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.settings.SettingsFragment.ListItem;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * 
 * Adapter for settings
 * 
 */
public class SettingsAdapter extends ArrayAdapter {

	private Context context;
	private int layoutResource;
	/**
	 * The owning fragment, used only by the PIN row's switch listener to start the card
	 * authorisation screen.
	 */
	private SettingsFragment fragment;

	public SettingsAdapter(SettingsFragment fragment, Context context, int layoutResource, List<ListItem> objects) {
		super(context, layoutResource, objects);
		this.context = context;
		this.layoutResource = layoutResource;
		// The list is also passed to the superclass, but count and item lookups in this class go
		// through this field.
		this.items = objects;
		this.fragment = fragment;
	}

	private List<ListItem> items;

	public ListItem getEntry(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position itself as the id, so ids are only stable while the list order stays
		// the same.
		return position;
	}

	/**
	 * Cache of one row's child views, stored in the row's tag. It also keeps the title's original
	 * colours so a row greyed out at one position can be restored when reused elsewhere.
	 */
	private static class RowHolder {
		TextView titleView;
		TextView detailView;
		SwitchCompat toggle;
		ColorStateList titleColors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResource, null, false);

			holder = new RowHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.prefs_title);

			holder.detailView = (TextView) convertView.findViewById(R.id.prefs_detail);

			holder.toggle = (SwitchCompat) convertView.findViewById(R.id.settingsSwitch);
			holder.titleColors = holder.titleView.getTextColors();

			convertView.setTag(holder);

		} else {
			holder = (RowHolder) convertView.getTag();
		}

		// The selector background is set again on every bind, because the payment row can replace
		// it with plain white.
		convertView.findViewById(R.id.item_textual_information).setBackgroundResource(R.drawable.quick_purchase_btn_selector);

		View divider = convertView.findViewById(R.id.divider);
		View listDivider = convertView.findViewById(R.id.listDivider);

		// Detail visibility, switch, info text, title colour and padding are reset before the
		// per-position changes below, so a recycled row starts from the default look.
		holder.detailView.setVisibility(View.GONE);
		holder.toggle.setVisibility(View.GONE);
		convertView.findViewById(R.id.prefs_info).setVisibility(View.GONE);
		holder.titleView.setTextColor(holder.titleColors);
		// Three density-independent pixels of top and bottom padding form the default. Header rows
		// at positions 3, 5 and 9 set the padding to zero afterwards.
		int defaultPadding = (int) DensityUtil.dpToPx(3f, getContext());
		holder.titleView.setPadding(0, defaultPadding, 0, defaultPadding);

		convertView.findViewById(R.id.imageViewIcon).setVisibility(View.GONE);

		// These positions depend on the item order built by the fragment: 0 phone, 3 payment, 4
		// PIN, 5 language, 6 terms and 9 travel planner. Adding or reordering items there shifts
		// which row gets which treatment. Position 4 enters this group but then swaps the dividers
		// back to the plain list look.
		if (position == 0 || position == 3 || position == 4 || position == 5 || position == 6 || position == 9) {

			divider.setVisibility(View.VISIBLE);
			listDivider.setVisibility(View.GONE);

			TextView headerLabel = (TextView) convertView.findViewById(R.id.header_label);
			if (position == 0) {
				headerLabel.setText(context.getString(R.string.preference_user_info));
			} else if (position == 3) {
				headerLabel.setText(context.getString(R.string.preference_paymentSettings_PaymentSettingsCategory));
				// With no stored payment user token, the row is greyed out and gets a flat white
				// background. This matches the fragment's click handler, which ignores taps on
				// this row in that case.
				if (PreferenceStore.getKlarnaUserToken(context).isEmpty()) {
					holder.titleView.setTextColor(Color.GRAY);
					convertView.findViewById(R.id.item_textual_information).setBackgroundColor(Color.WHITE);
				}
				holder.detailView.setVisibility(View.GONE);
				holder.titleView.setPadding(0, 0, 0, 0);
			} else if (position == 4) {
				divider.setVisibility(View.GONE);
				listDivider.setVisibility(View.VISIBLE);

				holder.toggle.setVisibility(View.VISIBLE);
				// The switch shows whether a PIN is stored. A change of state does not save
				// anything here; it only opens the card authorisation screen.
				holder.toggle.setChecked(PreferenceStore.isPinCodeSet(getContext()));
				holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						fragment.openCardAuth();
					}
				});
			} else if (position == 5) {
				headerLabel.setText(context.getString(R.string.preference_language));
				holder.detailView.setVisibility(View.VISIBLE);
				holder.titleView.setPadding(0, 0, 0, 0);
			} else if (position == 6) {
				headerLabel.setText(context.getString(R.string.preference_about));
			} else if (position == 9) {
				headerLabel.setText(context.getString(R.string.preference_download_travelplanner_header));
				holder.detailView.setVisibility(View.VISIBLE);
				holder.titleView.setPadding(0, 0, 0, 0);

				convertView.findViewById(R.id.imageViewIcon).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.prefs_info).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.prefs_info)).setTypeface(TypefaceUtil.getTypeface(getContext()));
				((TextView) convertView.findViewById(R.id.prefs_info)).setText(getContext().getString(R.string.preference_download_travelplanner_info));
			}
		} else {
			// Rows outside the header positions use the thin list divider instead of the section
			// divider.
			divider.setVisibility(View.GONE);
			listDivider.setVisibility(View.VISIBLE);
		}

		// Title and summary are set after the position-specific changes, so every row, header rows
		// included, shows its item's text.
		ListItem entry = items.get(position);
		holder.titleView.setText(entry.getTitle());
		holder.detailView.setText(entry.getSummary());

		holder.titleView.setTypeface(TypefaceUtil.getTypeface(getContext()));
		holder.detailView.setTypeface(TypefaceUtil.getTypeface(getContext()));

		return convertView;
	}
}
