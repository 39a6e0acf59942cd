/*
 * Lets a sent ServerMessage notify its queue that it has finished.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

public interface QueueCallback {

	void onFinished(ServerMessage message);
	
}
