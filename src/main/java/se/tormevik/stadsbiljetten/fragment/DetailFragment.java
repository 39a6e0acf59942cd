/*
 * Builds a read-only view of one Transaction passed through the fragment arguments: a header with
 * its title and formatted time, then one inflated row per ticket in list order. newInstance stores
 * the transaction under a fixed key that onCreateView reads back, so the fragment must be created
 * through newInstance. Fonts come from TypefaceUtil's cache and ticket icons from the passenger
 * category.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketResources;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.Transaction;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Details of one saved transaction: its order id, its time and one row per ticket.
 */
public class DetailFragment extends AnimationFreeFragment {

    public static DetailFragment newInstance(Transaction transaction) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        // Serialized into the arguments so the transaction survives fragment re-creation; the key
        // must match the one read in onCreateView.
        args.putSerializable("DetailFragment-transaction", transaction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detail_fragment, container, false);
        // Read back under the key written by newInstance; the rest of the method assumes it is
        // present.
        Transaction transaction = (Transaction) getArguments().getSerializable("DetailFragment-transaction");

        TextView title = (TextView) rootView.findViewById(R.id.detail_fragment_title);
        TextView time = (TextView) rootView.findViewById(R.id.detail_fragment_time);
        title.setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));
        time.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        // The transaction title is formatted into the order-title string resource.
        title.setText(getString(R.string.detail_fragment_order_title, transaction.getTitle()));
        time.setText(transaction.getFormattedTimestamp());

        LinearLayout ticketsContainer = (LinearLayout) rootView.findViewById(R.id.detail_fragment_tickets);
        // The language is read once before the loop and used for every ticket name.
        String language = PreferenceStore.getApplicationLanguage(getActivity());
        for (Ticket ticket : transaction.getEntries()) {
            // Inflated against the container for its layout params but not attached, so the row is
            // added explicitly below. An empty entries list leaves the container empty.
            View row = inflater.inflate(R.layout.row_transaction_tickets_list, ticketsContainer, false);
            TextView name = (TextView) row.findViewById(R.id.title);
            TextView price = (TextView) row.findViewById(R.id.description);
            ImageView icon = (ImageView) row.findViewById(R.id.imageViewIcon);

            name.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
            price.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
            name.setText(ticket.getLocalizedName(language));
            // The price field shows the ticket group value followed by the currency string.
            price.setText(ticket.getTicketGroup() + " " + getString(R.string.swedish_curency));
            price.setVisibility(View.VISIBLE);
            icon.setImageResource(TicketResources.getTravelSmallImage(ticket.getPassengerCategory()));
            icon.setVisibility(View.VISIBLE);

            ticketsContainer.addView(row);
        }
        return rootView;
    }
}
