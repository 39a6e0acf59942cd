/*
 * A queued request: the queue sends it, cancels it and dedups by name.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

public interface ServerMessage {
	
	public void send(QueueCallback c);

	public void cancel();
	
	public String getName();
	
	public void recordTrace(String trace);
	
}
