/*
 * Events from TicketValidTimerView.tick: ring expiry, then ticks past the timeout.
 */
package se.tormevik.stadsbiljetten.ticket;

public interface TimerCallback {
    public void onTick();
    public void onExpired();
}
