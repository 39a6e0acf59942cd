/*
 * Adapter that draws saved payment cards, each held in a ServiceMessage, for a CardListFragment.
 * bindView reuses rows through a view holder and fills the card name from the title. It picks the
 * brand styling from the link value, shows only the last four characters of the footer and turns
 * the button label into an expiry. Remove taps go back to the fragment's onDeleteRequested. Count,
 * items and ids all come from the list given to the constructor.
 */
package se.tormevik.stadsbiljetten.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.fragment.CardListFragment;
import se.tormevik.stadsbiljetten.model.ServiceMessage;
import se.cytatia.resourceutil.TypefaceUtil;
import se.cytatia.location.util.DensityUtil;

public class CardListAdapter extends ArrayAdapter {
    private List<ServiceMessage> cards;
    private CardListFragment fragment;
    private int layoutResId;
    private LayoutInflater inflater;

    static class CardViewHolder {
        TextView cardNumber;
        TextView cardName;
        TextView validHeader;
        TextView cardId;

        ImageView logo;
        ImageView chip;

        ImageView removeButton;
    }

    /**
     * The fragment must already be attached, since its activity supplies both the context and the
     * inflater.
     */
    public CardListAdapter(CardListFragment fragment, int layoutResId, List<ServiceMessage> objects) {
        super(fragment.getActivity(), layoutResId, objects);
        this.fragment = fragment;
        this.layoutResId = layoutResId;
        cards = objects;
        inflater = LayoutInflater.from(fragment.getActivity());
    }

    /**
     * Shared row builder behind getView; layoutResId is always the one given to the constructor.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int layoutResId) {
        CardViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the root layout's own size is not applied; the 200dp
            // height set at the end of bindView takes its place.
            convertView = inflater.inflate (layoutResId, null);

            holder = new CardViewHolder();

            holder.cardNumber = (TextView) convertView.findViewById (R.id.textViewCardNumber);
            holder.cardName = (TextView) convertView.findViewById (R.id.textViewCardName);
            holder.validHeader = (TextView) convertView.findViewById(R.id.textViewValidHeader);
            holder.cardId = (TextView) convertView.findViewById (R.id.textViewCardId);
            holder.chip = (ImageView) convertView.findViewById(R.id.imageViewChip);
            holder.logo = (ImageView) convertView.findViewById(R.id.imageViewLogo);

            holder.removeButton = (ImageView) convertView.findViewById (R.id.imageViewRemoveCard);
            convertView.setTag (holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        final ServiceMessage card = cards.get(position);
        holder.cardName.setText(card.getTitle());
        // The button label shown here is overwritten by the expiry in every branch below.
        holder.cardId.setText(card.getButtonLabel());

        holder.validHeader.setTypeface(TypefaceUtil.getRegularTypeface(getContext()));
        holder.cardName.setTypeface(TypefaceUtil.getBoldTypeface(getContext()));
        holder.cardNumber.setTypeface(TypefaceUtil.getCardTypeface(getContext()));
        holder.cardId.setTypeface(TypefaceUtil.getCardTypeface(getContext()));

        // Set on every bind, so a recycled row reports the card now at its position rather than
        // the one it showed before.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onDeleteRequested(card);
            }
        });

        // link selects the brand. Visa and MasterCard get their own background, chip, logo and
        // header colour, and any other value is drawn like Visa. link must not be null.
        if (card.getLink().equals("Visa")) {
            convertView.findViewById(R.id.cardLayout).setBackgroundResource(R.drawable.card_visa_bkg);
            // Needs a footer of at least 4 characters and a button label of at least 2, else
            // substring throws. E.g. footer "1111222233334444" shows "**** **** **** 4444", and a
            // label "0930" becomes "09/30" from its first two and last two characters.
            String filteredCardNumber = card.getFooter().substring(card.getFooter().length() - 4);
            holder.cardNumber.setText("**** **** **** " + filteredCardNumber);
            String exMonth = card.getButtonLabel().substring(0, 2);
            String exYear = card.getButtonLabel().substring(card.getButtonLabel().length() - 2);
            String expires = exMonth + "/" + exYear;
            holder.cardId.setText(expires);

            holder.validHeader.setTextColor(Color.parseColor("#73B0E4"));
            holder.chip.setImageResource(R.drawable.credit_card_chip_silver);
            holder.logo.setImageResource(R.drawable.credit_card_visa_small);
        } else if (card.getLink().equals("MasterCard")) {
            convertView.findViewById(R.id.cardLayout).setBackgroundResource(R.drawable.card_mastercard_bkg);
            String filteredCardNumber = card.getFooter().substring(card.getFooter().length() - 4);
            holder.cardNumber.setText("**** **** **** " + filteredCardNumber);
            String exMonth = card.getButtonLabel().substring(0, 2);
            String exYear = card.getButtonLabel().substring(card.getButtonLabel().length() - 2);
            String expires = exMonth + "/" + exYear;
            holder.cardId.setText(expires);
            holder.validHeader.setTextColor(Color.parseColor("#818181"));
            holder.chip.setImageResource(R.drawable.credit_card_chip_gold);
            holder.logo.setImageResource(R.drawable.credit_card_mastercard_small);
        } else {
            convertView.findViewById(R.id.cardLayout).setBackgroundResource(R.drawable.card_visa_bkg);
            String filteredCardNumber = card.getFooter().substring(card.getFooter().length() - 4);
            holder.cardNumber.setText("**** **** **** " + filteredCardNumber);
            String exMonth = card.getButtonLabel().substring(0, 2);
            String exYear = card.getButtonLabel().substring(card.getButtonLabel().length() - 2);
            String expires = exMonth + "/" + exYear;
            holder.cardId.setText(expires);

            holder.validHeader.setTextColor(Color.parseColor("#73B0E4"));
            holder.chip.setImageResource(R.drawable.credit_card_chip_silver);
            holder.logo.setImageResource(R.drawable.credit_card_visa_small);
        }

        // Every row gets full width and a height of 200dp converted to pixels, in the parameter
        // type a list parent expects.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int)DensityUtil.dpToPx(200, getContext())));

        return convertView;
    }

    public ServiceMessage getCard(int position) { return cards.get(position); }

    @Override public int getCount() { return cards.size(); }
    @Override public Object getItem(int position) { return getCard(position); }
    /**
     * Ids are positions, so an item's id changes when the list changes.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView (position, convertView, parent, layoutResId);
    }
}
