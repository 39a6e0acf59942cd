/*
 * Runs server messages strictly one after another from a FIFO linked list: only the head is sent,
 * and when it reports back through onFinished it is removed and the new head is sent. submit
 * decides how a message joins. DEFAULT appends it. REPLACE cancels same-named messages first.
 * IGNORE_IF_ONGOING drops it when a same-named one is already queued. FAST_LANE sends it at once
 * and never queues it. Every read or change of the list happens while holding the list's own lock.
 * With tracing on, a timestamped event log is kept, each entry followed by a snapshot of the
 * queue.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.TimeFormat;

/**
 * This class makes sure that all server messages will take place one at a time,
 * dropping if necessary.
 */
public class MessageQueue implements QueueCallback {
	
	/**
	 * When false, every debug branch is skipped and debugLog is never created.
	 */
	private static final boolean debug = AppConfig.traceEnabled;
	
	private final LinkedList<ServerMessage> queue = new LinkedList<>();
	
	/**
	 * Non-null only when debug is true; addDebugEntry returns before touching it otherwise.
	 */
	private List<String> debugLog; 
	
	private boolean paused;

	/** The message last sent, so that a cancelled one that finishes late does not send it again. */
	private ServerMessage lastSent;
	
	/**
	 * When true, each enqueued message is given the current thread's stack trace as a string.
	 */
	static boolean traceStacks = false;
	
	public MessageQueue() {
		if (debug) {
			debugLog = new ArrayList<>();
			addDebugEntry("Queue created");
		}
	}

	/**
	 * Produces a snapshot of names in queue order, for example "[ ts78 s14 ]".
	 */
	private String describeQueue() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		synchronized (queue) {
			for (ServerMessage m : queue)
				sb.append(" ").append(m.getName());
		}
		sb.append(" ]");
		return sb.toString();
	}
	private void addDebugEntry(String entry) {
		if (!debug)
			return;
		// Each event writes two entries: the event itself, then the queue as it stands afterwards.
		debugLog.add(timestamped(entry));
		debugLog.add(timestamped(describeQueue()));
	}
	
	private void enqueue(ServerMessage message){
		
		if (traceStacks)
			message.recordTrace(Arrays.toString(Thread.currentThread().getStackTrace()));
		
		synchronized (queue) {
			queue.add(message);
			if (debug) {
				Log.d("ServerMessageQueue", "Adding message to queue " + message.toString());
				addDebugEntry("Added " + message);
			}
			
			// Only a message that lands in an empty queue is sent here; for example, adding b to
			// [a] gives size 2, so b waits until a's onFinished calls sendNext.
			if (queue.size() == 1)
				sendNext();
		}
	}
	
	private String timestamped(String str) {
		return TimeFormat.formatUtcWithMillis(System.currentTimeMillis()) + " " + str;
	}
	
	/**
	 * Sends the head unless sending is paused, the queue is empty, or the head is the very object
	 * already sent (identity compare against lastSent).
	 */
	private void sendNext() {
		if (paused) {
			if (debug)
				Log.d("ServerMessageQueue", "Not sending message since communication is paused");
			return;
		}
		synchronized (queue) {
			if (queue.size() > 0 && queue.getFirst() != lastSent) {
				ServerMessage message = queue.getFirst();
				if (debug) {
					Log.d("ServerMessageQueue", "Sending message: " + message.toString());
					addDebugEntry("Sending: " + message);
				}
				// Set before send, so a sendNext reached while this message is still the head does
				// not send it a second time.
				lastSent = message;
				// Called with the list lock held; the queue hands itself in as the callback that
				// onFinished arrives through.
				message.send(this);
			}
		}
	}
	
	/**
	 * Names are compared ignoring case and the in-flight head counts too, so a queued "TS78"
	 * blocks a new "ts78".
	 */
	private void enqueueIfAbsent(ServerMessage message){
		//message can only be enqueued if a message with the same name is
		//not already in the queue
		
		if (debug)
			Log.d("ServerMessageQueue","Adding message if one with same name doesn't exist.");
		
		boolean sameExists = false;
		
		synchronized (queue) {
			for(ServerMessage m: queue) {
				if(m.getName().equalsIgnoreCase(message.getName())){
					sameExists = true;
					if (debug) {
						Log.d("ServerMessageQueue","Message with same name already exists, dropping message: " + message.toString());
						addDebugEntry("Dropping message: " + message);
					}
					break;
				}
			}
		}
		
		//Not found
		if(!sameExists){
			enqueue(message);
		}
	}
	
	/**
	 * Unlike enqueueIfAbsent, the name match here is case-sensitive, and the in-flight head is
	 * also cancelled and removed before the new message is appended.
	 */
	private void replaceAndEnqueue(ServerMessage message){
		//All messages with same name should be removed before adding this message
		if (debug)
			Log.d("ServerMessageQueue", "Adding exclusive message. Removing others with same name: " + message.getName());
		
		cancelByName(message.getName());
		enqueue(message);
	}
	
	public void cancelAll() {
		if (debug) {
			Log.d("ServerMessageQueue", "Request to cancel all ongoing and queued messages");
			addDebugEntry("Request cancel all");
		}
		synchronized (queue) {
			Iterator<ServerMessage> iterator = queue.iterator();
			while (iterator.hasNext()) {
				ServerMessage m = iterator.next();
				// Every message is cancelled before it is removed, so the head that is in flight
				// is told to stop as well.
				m.cancel();
				if (debug) {
					Log.d("ServerMessageQueue", "cancelling and removing " + m.toString());
					addDebugEntry("Cancelling " + m);
				}
				iterator.remove();
			}
		}
	}
	
	public void cancelByName(String name) {
		if (debug) {
			Log.d("ServerMessageQueue", "Request to cancel ongoing and queued messages with name: " + name);
			addDebugEntry("Request cancel " + name);
		}
		synchronized (queue) {
			Iterator<ServerMessage> iterator = queue.iterator();
			while (iterator.hasNext()) {
				ServerMessage m = iterator.next();
				// Exact, case-sensitive match; name must be non-null or this throws.
				if (name.equals(m.getName())) {
					m.cancel();
					if (debug) {
						Log.d("ServerMessageQueue", "cancelling and removing " + m.toString());
						addDebugEntry("Cancelling " + m);
					}
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void onFinished(ServerMessage message) {
		synchronized (queue) {
			if (debug && (message != queue.peek()))
				Log.d("ServerMessageQueue", "Message that was handled was not the first in the queue. Something is wrong.");
			// Removes the message wherever it is; if it was already cancelled and removed, nothing
			// changes and the queue still moves on.
			queue.remove(message);
			if (debug) {
				Log.d("ServerMessageQueue", "Message handled and removed from queue " + message.toString());
				addDebugEntry("Message handled and removed: " + message);
			}
		}
		// Runs after the lock is released; sendNext takes it again itself.
		sendNext();
	}

	public void submit(ServerMessage message, DispatchPolicy policy) {
		
		if (debug)
			addDebugEntry("Request queue " + message.getName() + " " + policy.name());
		
		switch (policy) {
		case DEFAULT:
			enqueue(message);
			break;
		case REPLACE:
			replaceAndEnqueue(message);
			break;
		case IGNORE_IF_ONGOING:
			enqueueIfAbsent(message);
			break;
		case FAST_LANE:
			if (debug)
				Log.d("ServerMessageQueue", "Sending fast lane message directly: " + message.toString());
			if (debug)
				addDebugEntry("Fastlane send: " + message);
			// Passes no callback, so this message never reaches onFinished, never holds up the
			// queue and is not reached by the cancel methods.
			message.send(null);
		default:
			break;
		}
		
	}

}
