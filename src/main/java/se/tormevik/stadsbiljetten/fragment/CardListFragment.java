/*
 * Shows the cards held by TicketRepository in a list and handles deleting them. The adapter is
 * built from the repository's current cards when the activity is created and rebuilt after each
 * confirmed delete; a delete always passes through a yes/no dialog before the card is removed. The
 * static attached flag tracks whether an instance is attached to an activity.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.adapters.CardListAdapter;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.ServiceMessage;
import se.tormevik.stadsbiljetten.service.TicketRepository;
import se.tormevik.stadsbiljetten.dialogs.BimDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;

/**
 * Fragment containing a list view.
 */
public class CardListFragment extends BaseFragment {

    private final String tag = "CardListFragment";

    private View rootView;
    protected CardListAdapter adapter;
    /**
     * Static, so every instance writes the same flag; onAttach sets it and onDetach clears it.
     */
    public static boolean attached;
    /**
     * Logging here needs both the debug and the log switch.
     */
    private static final boolean debugLogging = AppConfig.debug && AppConfig.logEnabled;

    public CardListFragment() {
    }

    /**
     * Rebuilds the adapter from a fresh repository read, so the list reflects removals.
     */
    private void setupAdapter() {
        adapter = new CardListAdapter(this, R.layout.row_card_list_layout, TicketRepository.getInstance(getActivity()).getCards());
        setListAdapter(adapter);
    }

    private void confirmDelete(ServiceMessage message) {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(message.getTitle(), getString(R.string.card_list_delete_card_confirmation), android.R.string.yes, android.R.string.no);
        dialog.setListener(new BimDialogListener() {
            @Override
            public void onPositive() {
                dialog.dismiss();

                // The card to remove is identified by the message's body text.
                TicketRepository.getInstance(getActivity()).removeCard(message.getBodyText());
                setupAdapter();
                // Once the last card is gone, the stored pin code is reset to the default
                // preference string.
                if (TicketRepository.getInstance(getActivity()).getCards().size() == 0) {
                    PreferenceStore.setPinCode(getActivity(), getString(R.string.default_pref_string));
                }
            }

            @Override
            public void onNegative() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {

            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (debugLogging) {
            Log.d(tag, "onListItemClick p:" + position);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Entry point for deleting a card; nothing is removed until the user confirms.
     */
    public void onDeleteRequested(ServiceMessage message) {
        confirmDelete(message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attached = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugLogging) {
            Log.d(tag, "onCreateView");
        }
        rootView = inflater.inflate(R.layout.card_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attached = false;
    }

    @Override
    public void onResume() {
        // rootView comes from onCreateView, so the empty-list placeholder is taken from this
        // fragment's own layout.
        getListView().setEmptyView(rootView.findViewById(R.id.card_list_empty_list));
        super.onResume();
    }

}
