/*
 * Shows one active ticket as a page: the constructor inflates a fixed layout into this view. It
 * then fills the layout's name label and passenger-category image from the given ticket.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketArchiveActivity;
import se.tormevik.stadsbiljetten.TicketResources;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Ticket;

public class ActiveTicketView extends RelativeLayout {

    public ActiveTicketView(TicketArchiveActivity activity, Ticket ticket) {
        super(activity);
        bindTicket(ticket);
    }

    private void bindTicket(Ticket ticket) {
        // The layout is inflated into this view itself, so the lookups below search only its own
        // children.
        inflate(getContext(), R.layout.pager_active_ticket_view, this);

        TextView ticketTypeView = (TextView) findViewById(R.id.ticketTypeTextView);
        ImageView ticketTypeImage = (ImageView) findViewById(R.id.ticketTypeImageView);

        // A null ticket leaves the layout's default text and image in place. Otherwise the name is
        // shown in the language held in the preference store.
        if (ticket != null) {
            ticketTypeView.setText(ticket.getLocalizedName(PreferenceStore.getApplicationLanguage(getContext())));
            ticketTypeImage.setImageResource(TicketResources
                    .getTravelSmallImage(ticket.getPassengerCategory()));
        }
    }
}
