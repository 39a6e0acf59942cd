/*
 * Four dispatch policy constants; no behaviour is attached to them here.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

public enum DispatchPolicy {
	DEFAULT, IGNORE_IF_ONGOING, REPLACE, FAST_LANE;
}
