/*
 * Lets the user pick a city for ticket purchase, either a named stop from the basket or the device
 * position. newInstance packs the basket, the current city id and a cancelable flag into the
 * arguments, which the private getters read back. onCreateView sets up the my-position row, fills
 * one row per stop sorted by name and configures the toolbar; a choice stores the my-position
 * preference, hands the stop, or null for my position, to TicketPurchaseActivity.applySelectedCity
 * and closes through a back press. On detach the activity is asked to show its current page again
 * unless it is finishing.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TabbedActivity;
import se.tormevik.stadsbiljetten.TicketPurchaseActivity;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Basket;
import se.tormevik.stadsbiljetten.model.StopPosition;
import se.cytatia.location.LocationStatus;
import se.cytatia.resourceutil.TypefaceUtil;

@SuppressLint("ValidFragment")
public class ChangeCityFragment extends AnimationFreeFragment {

    private View rootView;
    /**
     * Read from PreferenceStore in onCreateView; while true, no city row gets the tick.
     */
    private boolean myPositionSelected;

    /**
     * cancelable controls both the toolbar cancel button and whether the my-position tick can be
     * shown.
     */
    public static ChangeCityFragment newInstance(
            Basket ticketTypesContainer, int currentCityId, boolean cancelable) {
        ChangeCityFragment f = new ChangeCityFragment();
        Bundle args = new Bundle();

        args.putSerializable("ticketTypesContainer", ticketTypesContainer);
        args.putInt("currentCityId", currentCityId);
        args.putBoolean("cancelable", cancelable);

        f.setArguments(args);

        return f;
    }

    /**
     * Must run after rootView is inflated, since the rows go into its listView1 container.
     */
    private void populateCities() {

        final Basket cities = getTicketTypes();

        ArrayList<StopPosition> stops = cities.getStopPositions();

        // Sorts in place by stop name with String.compareTo, which is case-sensitive, so "Ystad"
        // comes before "malmö".
        Collections.sort(stops, new Comparator() {
            public int compareStopPositions(StopPosition p1, StopPosition p2) {
                return p1.getStopName().compareTo(p2.getStopName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareStopPositions((StopPosition) o1, (StopPosition) o2);
            }

        });

        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.listView1);

        View v = null;

        for (int i = 0; i < stops.size(); i++) {
            final int position = i;
            View convertView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.row_choose_city_dialog, null, false);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(stops.get(i).getStopName());
            title.setTypeface(TypefaceUtil.getTypeface(getActivity()));

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Picking a named city turns the my-position preference off before the stop is
                    // applied.
                    PreferenceStore.setMyPosition(getActivity(), false);
                    ((TicketPurchaseActivity) getActivity()).applySelectedCity(
                            cities.getStopPositions().get(position));

                    getActivity().onBackPressed();
                }

            });

            // Only the row whose stop id equals the current city gets the tick, and only when my
            // position is not the stored choice; that row is kept for scrolling.
            if (stops.get(i).getStopId() == getCurrentCityId() && myPositionSelected == false) {
                convertView.findViewById(R.id.imageViewSelected).setVisibility(View.VISIBLE);
                v = convertView;
            } else {
                convertView.findViewById(R.id.imageViewSelected).setVisibility(View.INVISIBLE);
            }

            parent.addView(convertView);

            // A one-pixel, full-width divider follows every row, the last one included.
            View separator = new View(getActivity());
            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            separator.setBackgroundColor(getResources().getColor(R.color.graywhite));
            parent.addView(separator);
        }

        final View selectedRow = v;
        if (v != null) {
            // Posted to run on a later pass of the main loop, once the added rows have been laid
            // out and their top and bottom are known.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    int top = selectedRow.getTop();

                    int bottom = selectedRow.getBottom();
                    // Scrolling to (top + bottom - height) / 2 centres the row: top 800, bottom
                    // 900 and a 600-pixel scroll view give 550, so the row's midpoint 850 sits at
                    // 550 + 300.
                    int height = rootView.findViewById(R.id.scrollView).getHeight();
                    ((ScrollView) rootView.findViewById(R.id.scrollView)).smoothScrollTo(0, (top
                            + bottom - height) / 2);
                }

            });
        }
    }

    /**
     * Needs the inflated rootView; the toolbar becomes the action bar only when cancelable, and
     * then its navigation icon cancels through a back press.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.ticket_purchase_choose_city));

        ((TabbedActivity) getActivity()).setToolbarTypeface(toolbar);
        if (this.isCancelable()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);

            // Set cancel button:
            toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }

            });
        }
        // Show the mocked status bar from KitKat on:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);
        } else {

            rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
        }
    }

    private Basket getTicketTypes() {
        return (Basket) getArguments().getSerializable("ticketTypesContainer");
    }

    private int getCurrentCityId() {
        return getArguments().getInt("currentCityId");
    }

    private boolean isCancelable() {
        return getArguments().getBoolean("cancelable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.change_city_fragment_layout, container, false);

        ((TextView) rootView.findViewById(R.id.textViewMyPosition))
                .setTypeface(TypefaceUtil.getTypeface(getActivity()));

        myPositionSelected = PreferenceStore.isMyPositionSelected(getActivity());
        // The my-position tick shows only when that choice is stored and the picker can be
        // cancelled.
        if (myPositionSelected && isCancelable()) {
            rootView.findViewById(R.id.imageViewSelected).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.imageViewSelected).setVisibility(View.INVISIBLE);
        }

        rootView.findViewById(R.id.myPositionLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the cached city choice; null tells applySelectedCity to use the current
                // position.
                PreferenceStore.clearSelectedCityCache(getActivity());

                PreferenceStore.setMyPosition(getActivity(), true);
                ((TicketPurchaseActivity) getActivity()).applySelectedCity(null);

                getActivity().onBackPressed();
            }

        });

        // Without location services the my-position row is hidden entirely.
        if (!LocationStatus.isLocationEnabled(getActivity())) {
            rootView.findViewById(R.id.myPositionLayout).setVisibility(View.GONE);
        }

        // Rows are added before the toolbar is set up; both read views from rootView.
        populateCities();
        setupToolbar();

        return rootView;
    }

    /**
     * Returns early when no activity is left; while the activity keeps running, it is told to show
     * its current purchase page again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() == null) {
            return;
        }
        if (!getActivity().isFinishing()) {
            ((TicketPurchaseActivity) getActivity()).showCurrentPage();
        }
    }
}
