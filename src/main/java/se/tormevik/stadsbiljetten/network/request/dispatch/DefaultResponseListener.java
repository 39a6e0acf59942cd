/*
 * Marker interface that declares nothing beyond ResponseListener.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

public interface DefaultResponseListener extends ResponseListener {
}
