/*
 * Array adapter for tickets with a show button on each row. getView reuses rows through a view
 * holder and fills the icon, localized name, price from the ticket group, and description. It tags
 * the show button with its row position, and a tap hands that position to the ItemSelectListener
 * given to the constructor.
 */
package se.tormevik.stadsbiljetten.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketResources;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.cytatia.resourceutil.TypefaceUtil;

public class TicketAdapter extends ArrayAdapter<Ticket>
{
    private final List<Ticket> tickets;
    private final int     rowLayoutId;

    private LayoutInflater inflater = null;

    private ItemSelectListener listener;

    private String language;

    private static class TicketViewHolder
    {
        public ImageView typeIcon   = null;
        public TextView  type       = null;
        public TextView  price      = null;
        public TextView  showButton = null;
        public TextView  description= null;

        TicketViewHolder(View base)
        {
            typeIcon = (ImageView) base.findViewById(R.id.ticket_list_row_type_ticket_icon);
            type = (TextView) base.findViewById(R.id.ticket_list_row_type);
            price = (TextView) base.findViewById(R.id.ticket_list_row_ticket_price);
            description = (TextView)base.findViewById(R.id.ticket_list_row_ticket_description);
            showButton = (TextView) base.findViewById(R.id.ticket_list_row_show_ticket_button);
        }
    }

    /**
     * listener must not be null, since every show button tap calls it; the language is read from
     * preferences only here.
     */
    public TicketAdapter(Context context, int row, List<Ticket> tickets, ItemSelectListener listener)
    {
        super(context, row, tickets);
        rowLayoutId = row;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tickets = tickets;
        this.listener = listener;
        this.language = PreferenceStore.getApplicationLanguage(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        TicketViewHolder holder = null;

        if (row == null) {
            row = inflater.inflate(rowLayoutId, parent, false);

            holder = new TicketViewHolder(row);
            row.setTag(holder);
            // Set on both paths, because a recycled row's button still carries the position it had
            // before.
            holder.showButton.setTag(position);
        } else {
            holder = (TicketViewHolder) row.getTag();
            holder.showButton.setTag(position);
        }

        // position indexes the same list passed to super, so the adapter's count and this lookup
        // agree.
        Ticket ticket = this.tickets.get(position);

        int iconId = TicketResources.getTravelTypeImage(ticket.getPassengerCategory());
        holder.typeIcon.setImageResource(iconId);

        holder.type.setText(ticket.getLocalizedName(language));

        // Show the first dot-separated part of the ticket group as the price
        String ticketGroup = ticket.getTicketGroup();
        // Same price rule as the consumed list: the text before the first dot, e.g. "25.00" shows
        // "25"; a group made only of dots is shown unchanged.
        String[] groupParts = ticketGroup.split("\\.");
        if (groupParts.length > 0) {
            holder.price.setText(groupParts[0]);
        } else {
            holder.price.setText(ticket.getTicketGroup());
        }

        holder.description.setText(ticket.getTicketName() + " " + getContext().getString(R.string.ticket_description_text));

        //Set fonts
        holder.type.setTypeface(TypefaceUtil.getBoldTypeface(getContext()));
        holder.price.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));
        holder.description.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));
        holder.showButton.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));

        // The click reads the position from the button's tag at tap time, so it matches the row's
        // latest bind; each bind replaces the previous listener.
        holder.showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TicketAdapter.this.listener.onItemSelected((Integer) view.getTag());
            }
        });

        return row;
    }
}
