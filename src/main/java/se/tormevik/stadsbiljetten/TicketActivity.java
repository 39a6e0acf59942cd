package se.tormevik.stadsbiljetten;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.adapters.TabPagerAdapter;
import se.tormevik.stadsbiljetten.fragment.TicketFragment;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.service.TicketHandler;

/**
 * Shows tickets one per page: the consumed tickets for the consumed action, otherwise the active
 * ones, opened at the position passed in the intent.
 */
public class TicketActivity extends TabbedActivity implements PspCallback {

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_activity);
        setupToolbar(R.string.ticket_activity_title);

        final Intent intent = getIntent();
        final ArrayList<Ticket> tickets =
                getString(R.string.start_ticket_activity_consumed_ticket_action_intent).equals(intent.getAction()) ?
                TicketHandler.getInstance(this).getConsumedTickets() :
                TicketHandler.getInstance(this).getActiveTickets();

        int position = intent.getIntExtra(getString(R.string.bundle_curent_ticket_pos_key), 0);
        // 999666 stands for the ticket just activated; active tickets come newest first.
        if (position == 999666) {
            position = 0;
        }
        final boolean justActivated = intent.getBooleanExtra("JustActivatedTicket", false);

        for (int i = 0; i < tickets.size(); i++) {
            fragments.add(TicketFragment.newInstance(tickets.get(i), (i + 1) + "/" + tickets.size(),
                    justActivated && i == position));
        }

        final ViewPager pager = (ViewPager) findViewById(R.id.ticket_pager);
        // No titles, so the edge pages leave a strip of their neighbour in view.
        pager.setAdapter(new TabPagerAdapter(null, getSupportFragmentManager(), fragments));
        pager.setCurrentItem(position);
    }

    @Override
    public void setProgressVisible(boolean visible) {
    }

    @Override
    public void onResultCode(int resultCode) {
    }
}
