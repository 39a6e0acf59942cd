/*
 * Shows the inactive tickets held by TicketHandler in a list and lets the user activate one
 * through a confirmation dialog. The list is filled once when the activity is created. It is
 * filled again each time TicketHandler calls onSyncRequested, which reloads the tickets on a
 * background AsyncTask and puts them into the shared tickets list one second later on the main
 * thread. The adapter is built over that same list, so refreshing the adapter shows what the list
 * holds. The fragment listens to TicketHandler between onStart and onStop. The host activity must
 * implement TicketSelectionListener, which receives the activation, scroll and position callbacks.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketSelectionListener;
import se.tormevik.stadsbiljetten.adapters.ItemSelectListener;
import se.tormevik.stadsbiljetten.adapters.TicketAdapter;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.Ticket.TicketStatus;
import se.tormevik.stadsbiljetten.model.TimeInterval;
import se.tormevik.stadsbiljetten.service.SyncRequestListener;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.cytatia.resourceutil.TypefaceUtil;

public class TicketListInactiveFragment extends BaseFragment implements ItemSelectListener, SyncRequestListener
{
	private static final boolean DEBUG = AppConfig.logEnabled;
	
	private TicketSelectionListener listener;
	
	/**
	 * Final and passed to the adapter in onActivityCreated, so each load refills this one list in
	 * place instead of replacing it.
	 */
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	protected TicketAdapter adapter;
	private View rootView;

	private TextView emptyHeaderText;
	private TextView emptyBodyText;

	/**
	 * Keeps a second activate dialog from stacking on the first. It is set when a dialog is shown
	 * and cleared by each of that dialog's three callbacks.
	 */
	private boolean dialogShowing;

	public static TicketListInactiveFragment newInstance(TicketStatus status)
	{
		TicketListInactiveFragment f = new TicketListInactiveFragment();

		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", status);
		f.setArguments(args);

		return f;
	}

	/**
	 * Asks the user to confirm activation and shows the ticket's validity window from
	 * TicketHandler as two formatted local date-times. A tap while a dialog is already up opens
	 * nothing and, with logging on, is only logged.
	 */
	private void showActivateDialog(final int position, final Ticket ticket)
	{
		if (!dialogShowing)
		{
			dialogShowing = true;
			final TimeInterval interval = TicketHandler.getInstance(getActivity()).getTicketValidity(ticket);
			String validFrom = TimeFormat.formatLocalDateTime(interval.getStart());
			String validTo = TimeFormat.formatLocalDateTime(interval.getEnd());
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(
					getString(R.string.ticket_list_active_dialog_title_str),
					getString(R.string.ticket_list_active_dialog_boody_str, validFrom, validTo),
					R.string.ticket_list_active_dialog_positive_button_str,
					R.string.ticket_list_active_dialog_negative_button_str);

			dialog.setListener(new BimDialogListener() {

				@Override
				public void onPositive()
				{
					// The result of activateTicket picks the follow-up call: true marks the item
					// checked, and false passes the ticket to setTravelType instead. Both calls
					// use the same fixed position value.
					boolean shouldSetItemChecked = TicketHandler.getInstance(getActivity()).activateTicket(ticket);
					if (shouldSetItemChecked)
					{
						listener.setItemChecked(999666, true);
					}
					else{
						listener.setTravelType(999666, ticket);
					}
					dialog.dismiss();
					dialogShowing = false;
				}

				@Override
				public void onNegative()
				{
					dialog.dismiss();
					dialogShowing = false;
				}

				@Override
				public void onDismiss()
				{
					// Resets the flag for any dismissal the positive and negative buttons do not
					// handle, so later taps can open a dialog again.
					dialogShowing = false;
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
		}
		else
		{
			if (DEBUG)
			{
				Log.d("TicketListInactiveFragment", "Not showing activate ticket dialog, another one is already present");
			}
		}
	}

	/**
	 * From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool executor
	 * lets this load run alongside other tasks. Older versions fall back to plain execute.
	 */
	@SuppressLint("NewApi")
	private void executeTask(AsyncTask task)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	/**
	 * Passing false makes this a no-op, which is what the first load in onActivityCreated does.
	 */
	private void refreshList(boolean refresh)
	{
		if (refresh)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows or hides both empty-list texts together and sets their wording only when they become
	 * visible.
	 */
	private void setEmptyViewVisibility(int visibility)
	{
		emptyHeaderText.setVisibility(visibility);
		emptyBodyText.setVisibility(visibility);
		if (visibility == View.VISIBLE)
		{
			emptyHeaderText.setText(getString(R.string.ticket_archive_inactive_ticket_list_header_txt));
			emptyBodyText.setText(getString(R.string.ticket_archive_inactive_ticket_list_boody_txt));
		}
	}

	@Override
	public void onItemSelected(int position)
	{
		showActivateDialog(position,  adapter.getItem(position));
		listener.setContentPosition(0);
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		//do nothing
	}

	@Override
	public void onSyncRequested()
	{
		// Called by TicketHandler while this fragment is registered as its listener. Each call
		// starts a new reload task.
		this.executeTask(new LoadTicketsTask());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Set even for an empty first load, so tickets that a later sync brings in are shown.
		adapter = new TicketAdapter(getActivity(), R.layout.ticket_list_row_inactive, tickets, this);
		setListAdapter(adapter);
		try
		{
			// If this call throws, the shared list is left as it was and the catch below shows the
			// empty texts.
			ArrayList<Ticket> _tickets = TicketHandler.getInstance(getActivity()).getInactiveTickets();
			tickets.clear();
			tickets.addAll(_tickets);
			// An empty load, or one that throws, shows the empty texts.
			if (tickets.size() == 0)
			{
				setEmptyViewVisibility(View.VISIBLE);
			}
			else
			{
				setEmptyViewVisibility(View.INVISIBLE);
				TicketHandler.getInstance(getActivity()).addListener(this);
				refreshList(false);
			}
		}
		catch (Exception e)
		{
			if (AppConfig.debug)
			{
				e.printStackTrace();
			}
			setEmptyViewVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement TicketSelectionListener. Any other activity makes
			// attach fail with a ClassCastException.
			listener = (TicketSelectionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.ticket_list_fragment, container, false);
		emptyHeaderText = (TextView) rootView.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBodyText = (TextView) rootView.findViewById(R.id.ticket_list_empty_list_boody_txt);
		emptyHeaderText.setTypeface(TypefaceUtil.getHeaderTypeface(getActivity()));
		emptyBodyText.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		TicketHandler.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Listening is tied to the started state, so a sync that arrives while the fragment is
		// stopped starts no reload.
		TicketHandler.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		TicketHandler.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Passes the first visible index, the visible count and the total count to the host on
		// every scroll callback.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				listener.setTicketCounts(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}
	 
	/**
	 * A raw AsyncTask. doInBackground loads the inactive tickets off the main thread, and
	 * onPostExecute hands them to showTickets on the main thread. A load that throws yields null.
	 */
	private class LoadTicketsTask extends AsyncTask
	{
		protected ArrayList<Ticket> loadTickets(Object... params)
		{
			ArrayList<Ticket> tickets = null;
			try
			{
				tickets = TicketHandler.getInstance(getActivity()).getInactiveTickets();
			}
			catch (Exception e)
			{
				if (AppConfig.debug)
				{
					e.printStackTrace();
				}
			}
			return tickets;
		}

		protected void showTickets(final ArrayList<Ticket> tickets)
		{
			// The Handler is created in onPostExecute on the main thread, so the list update runs
			// there after a one-second wait.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run()
				{
					try
					{
						if (tickets != null)
						{
							adapter.clear();
							// Both branches append every loaded ticket. Versions up to Eclair MR1
							// add them one at a time instead of with addAll.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
							{
								TicketListInactiveFragment.this.tickets.addAll(tickets);
							}
							else
							{
								for (Ticket ticket : tickets)
								{
									TicketListInactiveFragment.this.tickets.add(ticket);
								}
							}
							// This checks the shared list after the append, so a sync that returns
							// no tickets brings the empty texts back.
							if (TicketListInactiveFragment.this.tickets.size() == 0)
							{
								setEmptyViewVisibility(View.VISIBLE);
							}
							else
							{
								setEmptyViewVisibility(View.INVISIBLE);
							}

							// Notifies the adapter so the list redraws with the new contents.
							refreshList(true);
						}
						else
						{
							setEmptyViewVisibility(View.INVISIBLE);
						}
					}
					catch (Exception e)
					{
						if (AppConfig.debug)
						{
							e.printStackTrace();
						}
					}
				}
			}, 1000);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadTickets(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showTickets((ArrayList<Ticket>) result);
		}
	}
}
