/*
 * Array adapter for tickets in the consumed list. Each row shows a passenger category icon, a
 * price taken from the ticket group, the localized name, a description and the valid-to date and
 * time. getView reuses rows through a view holder kept in the row tag and refills every field on
 * each call. The language is read from preferences once, when the adapter is built.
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
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.cytatia.resourceutil.TypefaceUtil;

public class ConsumedTicketAdapter extends ArrayAdapter<Ticket>
{
    private final List<Ticket> tickets;
    private final int     rowLayoutId;
    private int layoutVariant;

    private LayoutInflater inflater = null;
    private Context context;

    private final String language;

    private static class ConsumedTicketViewHolder
    {
        public ImageView typeIcon   = null;
        public TextView  price      = null;
        public TextView  type       = null;
        public TextView  validToHeader    = null;
        public TextView validToDate = null;
        public TextView validToTime = null;
        public TextView  description= null;


        /**
         * Finds the row's views once, when the row is inflated, so recycled rows skip the lookups.
         */
        ConsumedTicketViewHolder(View base, int layout, int BGcolor)
        {
            typeIcon = (ImageView) base.findViewById(R.id.ticket_list_row_active_consumed_type_ticket_icon);
            price = (TextView) base.findViewById(R.id.ticket_list_row_active_consumed_ticket_price);
            description = (TextView)base.findViewById(R.id.ticket_list_row_ticket_description);
            type = (TextView) base.findViewById(R.id.ticket_list_row_active_consumed_type);
            validToHeader = (TextView)base.findViewById(R.id.ticket_list_row_active_consumed_valid_to_date_header);
            validToDate = (TextView) base.findViewById(R.id.ticket_list_row_active_consumed_valid_to_date);
            validToTime = (TextView) base.findViewById(R.id.ticket_list_row_active_consumed_valid_to_time);
        }
    }

    public ConsumedTicketAdapter(Context context, int row, List<Ticket> tickets, int layoutVariant)
    {
        super(context, row, tickets);
        this.context = context;
        this.layoutVariant = layoutVariant;
        rowLayoutId = row;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tickets = tickets;
        // Read only here, so a language change after construction shows only in a newly built
        // adapter.
        language = PreferenceStore.getApplicationLanguage(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ConsumedTicketViewHolder holder = null;

        if (row == null) {
            int BGcolor = context.getResources().getColor(R.color.kb_graywhite);
            row = inflater.inflate(rowLayoutId, parent, false);

            holder = new ConsumedTicketViewHolder(row, layoutVariant, BGcolor);
            row.setTag(holder);
        } else {
            holder = (ConsumedTicketViewHolder) row.getTag();
        }

        final Ticket ticket = this.tickets.get(position);

        int iconId = TicketResources.getTravelTypeImage(ticket.getPassengerCategory());
        holder.typeIcon.setImageResource(iconId);

        // Show the first dot-separated part of the ticket group as the price
        String ticketGroup = ticket.getTicketGroup();
        // split takes a regex, so the dot is escaped. "25.00" shows "25", and a group with no dot
        // shows whole. A group made only of dots splits to an empty array and falls to the else
        // branch, which shows it unchanged. A null group would throw.
        String[] groupParts = ticketGroup.split("\\.");
        if (groupParts.length > 0) {
            holder.price.setText(groupParts[0]);
        } else {
            holder.price.setText(ticket.getTicketGroup());
        }

        holder.type.setText(ticket.getLocalizedName(language));

        String[] dateTime;

        // Activated tickets show their validity end and others their end time, each through its
        // own TimeFormat call.
        if (ticket.isActivated()) {
            dateTime = TimeFormat.formatTimestamp(ticket.getValidityEnd()).split(" ");
        }
        else {
            dateTime = TimeFormat.formatLocalDateTime(ticket.getEndTimeMillis()).split(" ");
        }
        // The formatted text must contain a space: the part before the first space is shown as the
        // date and the next part as the time. Without a space, index 1 throws.
        holder.validToDate.setText(dateTime[0]);
        holder.validToTime.setText(dateTime[1]);

        // Ticket name followed by a localized suffix string.
        holder.description.setText(ticket.getTicketName() + " " + getContext().getString(R.string.ticket_description_text));

        //set typefaces
        holder.type.setTypeface(TypefaceUtil.getBoldTypeface(getContext()));
        // Typefaces are set on every bind, not only at inflation, so each TypefaceUtil call runs
        // for every row shown.
        holder.price.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));
        holder.description.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));

        holder.validToHeader.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));
        holder.validToDate.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));
        holder.validToTime.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));


        return row;
    }
}
