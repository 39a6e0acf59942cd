/*
 * Builds a read-only About screen: getAboutItems gathers five title and detail pairs from stored
 * preferences, app config and string resources, and populateInfoList inflates one row per pair
 * into the listView1 layout. How each row is handled is chosen purely by its list position, so the
 * order of items in getAboutItems and the index checks in populateInfoList must change together.
 * onCreate has to set the content view before calling populateInfoList, because the list container
 * is looked up in that layout.
 */
package se.tormevik.stadsbiljetten;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.settings.SettingsFragment.ListItem;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

@SuppressLint("ValidFragment")
public class AboutActivity extends TabbedActivity {
	
	/**
	 * The order here is a contract with populateInfoList: index 0 gets the first header, 3 the
	 * second, and 4 the third header plus the browser link, so inserting an item shifts every
	 * later header and moves the link.
	 */
	private ArrayList<ListItem> getAboutItems() {
		ArrayList<ListItem> aboutItemsList = new ArrayList<>();
		aboutItemsList.add(new ListItem(getString(R.string.about_registered_phone_no), PreferenceStore.getRegisterPhoneNumber(this)));
		aboutItemsList.add(new ListItem(getString(R.string.about_register_time), PreferenceStore.getRegistredTimestamp(this)));
		aboutItemsList.add(new ListItem(getString(R.string.contact_screen_app_id_title), PreferenceStore.getAppId(this)));
		aboutItemsList.add(new ListItem(getString(R.string.preference_about_app_build_version), AppConfig.getLibraryVersion()));
		aboutItemsList.add(new ListItem(getString(R.string.about_go_to_yr), getString(R.string.about_go_to_yr_detail)));

		return aboutItemsList;
	}

	private void populateInfoList() {
		ArrayList<ListItem> aboutItemsList = getAboutItems();
		LayoutInflater inflater;
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView1);
		// One row per item, with headers above the first, fourth and fifth rows
		for (int i = 0; i < aboutItemsList.size(); i++) {
			inflater = LayoutInflater.from(this);
			View rowView = inflater.inflate(R.layout.row_prefs, null, false);

			TextView titleView = ((TextView) rowView.findViewById(R.id.prefs_title));
			TextView detailView = ((TextView) rowView.findViewById(R.id.prefs_detail));
			titleView.setText(aboutItemsList.get(i).getTitle());
			titleView.setTypeface(TypefaceUtil.getTypeface(this));
			detailView.setText(aboutItemsList.get(i).getSummary());
			detailView.setTypeface(TypefaceUtil.getTypeface(this));
			titleView.setPadding(0, 0, 0, 0);
			View divider = rowView.findViewById(R.id.divider);
			detailView.setVisibility(View.VISIBLE);

			// Index 1 passes this test but matches none of the inner checks, so it falls to the
			// inner else and ends up like index 2, with the divider hidden and no header text set.
			if (i == 0 || i == 1 || i == 3 || i == 4) {
				divider.setVisibility(View.VISIBLE);
				TextView tvHeader = ((TextView) rowView.findViewById(R.id.header_label));
				if (i == 0) {
					tvHeader.setText(getString(R.string.about_first_header));
				} else if (i == 3) {
					tvHeader.setText(getString(R.string.about_second_header));
				} else if (i == 4) {
					tvHeader.setText(getString(R.string.about_third_header));
					// The link row swaps the detail view for prefs_info, adds 3 dp above and below
					// the title and 20 dp under the info text, each converted to pixels for the
					// current screen.
					int yrPadd = (int) (DensityUtil.dpToPx(3.0F, this));
					titleView.setPadding(0, yrPadd, 0, yrPadd);
					// The yr.no row shows the info text instead of the detail text
					detailView.setVisibility(View.GONE);
					rowView.findViewById(R.id.prefs_info).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.prefs_info)).setTypeface(TypefaceUtil.getTypeface(this));
					((TextView) rowView.findViewById(R.id.prefs_info)).setText(aboutItemsList.get(i).getSummary());
					int yrpadd = (int) (DensityUtil.dpToPx(20.0F, this));
					rowView.findViewById(R.id.prefs_info).setPadding(0, 0, 0, yrpadd);
				} else {
					divider.setVisibility(View.GONE);
				}

			} else {
				divider.setVisibility(View.GONE);
			}

			listView.addView(rowView);

			// The last row becomes the link and gets no separator, while every other row is
			// followed by a full-width view one pixel high, so separators appear only between
			// rows.
			if (i == 4) {
				rowView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://www.yr.no/"));
						startActivity(i);
					}
				});
			} else {
				View separatorView = new View(this);
				separatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				separatorView.setBackgroundColor(getResources().getColor(R.color.graywhite));
				listView.addView(separatorView);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_fragment_layout);
		setupToolbar(R.string.preference_about_list_item);
		populateInfoList();
	}
}
