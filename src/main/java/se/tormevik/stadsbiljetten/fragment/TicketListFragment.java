/*
 * Lists the consumed tickets held by the TicketHandler service singleton, a separate class from
 * the handler inside TicketFragment, with header and body texts shown when the list is empty.
 * onActivityCreated registers this fragment as a sync listener, fills the shared ticket list and
 * attaches the adapter; onSyncRequested reloads it, and onDestroy unregisters. A tap reports the
 * row position to the host activity, and a long press asks for confirmation before the service
 * removes that ticket by id.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketSelectionListener;
import se.tormevik.stadsbiljetten.adapters.ConsumedTicketAdapter;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.dialogs.BimDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.service.SyncRequestListener;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.cytatia.resourceutil.TypefaceUtil;

public class TicketListFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener, SyncRequestListener {
	/**
	 * The adapter is built over this same list, so filling it in place is what the adapter
	 * displays.
	 */
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private TextView emptyHeaderView;
	private TextView emptyBodyView;
	protected ConsumedTicketAdapter adapter;
	private TicketSelectionListener archiveListener;
	private View rootView;

	public TicketListFragment() {

	}

	public static TicketListFragment newInstance(Ticket.TicketStatus status) {
		TicketListFragment f = new TicketListFragment();
		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", status);

		f.setArguments(args);
		return f;
	}

	/**
	 * The texts are reset on every call.
	 */
	private void showEmptyState(int visibility) {
		emptyHeaderView.setVisibility(visibility);
		emptyBodyView.setVisibility(visibility);
		emptyHeaderView.setText(getString(R.string.ticket_archive_consumed_ticket_list_header_txt));
		emptyBodyView.setText(getString(R.string.ticket_archive_consumed_ticket_list_boody_txt));
	}

	/**
	 * Removal goes through the service by ticket id. Either button dismisses the dialog.
	 */
	private void confirmConsumeTicket(final long ticketId, final int position) {

		final BimDialogFragment dialog = BimDialogFragment
				.newInstance(
						R.string.ticket_list_consumed_dialog_title_str,
						R.string.ticket_list_consumed_dialog_boody_str,
						R.string.ticket_list_consumed_dialog_positive_button_str,
						R.string.ticket_list_consumed_dialog_negative_button_str);

		dialog.setListener(new BimDialogListener() {
			@Override
			public void onPositive() {
				TicketHandler ticketHandler = TicketHandler
						.getInstance(getActivity());
				ticketHandler.removeTicket(ticketId);
				dialog.dismiss();
			}

			@Override
			public void onNegative() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {
			}
		});

		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}

	/**
	 * Notifies the adapter only when refresh is true; false does nothing.
	 */
	private void refreshAdapter(boolean refresh) {
		if (refresh) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		archiveListener.onConsumedTicketClicked(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onSyncRequested() {
		try {
			adapter.clear();
			TicketHandler ticketHandler = TicketHandler
					.getInstance(getActivity());
			ArrayList<Ticket> ticketsValues = ticketHandler
					.getConsumedTickets();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				tickets.addAll(ticketsValues);
			} else {
				for (Ticket ticket : ticketsValues) {
					tickets.add(ticket);
				}
			}
			refreshAdapter(true);
			if (tickets.size() == 0) {
				showEmptyState(View.VISIBLE);
			} else {
				showEmptyState(View.INVISIBLE);
			}

		} catch (Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
			showEmptyState(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		try {
			TicketHandler ticketHandler = TicketHandler
					.getInstance(getActivity());
			TicketHandler.getInstance(getActivity()).addListener(this);
			ArrayList<Ticket> ticketsValues = ticketHandler
					.getConsumedTickets();

			tickets.clear();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				tickets.addAll(ticketsValues);
			} else {
				for (Ticket ticket : ticketsValues) {
					tickets.add(ticket);
				}
			}

			if (tickets.size() == 0) {
				showEmptyState(View.VISIBLE);
			} else {
				showEmptyState(View.INVISIBLE);
			}

			adapter = new ConsumedTicketAdapter(getActivity(),
					R.layout.ticket_list_row_active_consumed, tickets, 1);
			setListAdapter(adapter);
			getListView().setOnItemLongClickListener(this);
			refreshAdapter(false);
		} catch (Exception e) {
			if (AppConfig.debug) {
				e.printStackTrace();
			}
			showEmptyState(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			archiveListener = (TicketSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimArchiveActivityFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		rootView = inflater.inflate(R.layout.ticket_list_fragment, container,
				false);
		emptyHeaderView = (TextView) rootView
				.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBodyView = (TextView) rootView
				.findViewById(R.id.ticket_list_empty_list_boody_txt);
		emptyHeaderView.setTypeface(TypefaceUtil.getHeaderTypeface(getActivity()));
		emptyBodyView.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TicketHandler.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		confirmConsumeTicket(adapter.getItem(position).getTicketId(), position);
		return true;
	}
}
