package se.tormevik.stadsbiljetten.timekeeping;

/**
 * Interface for {@link ClockSyncScheduler} to inject external scheduler code into.
 */
public interface RequestDelayer {

    /**
     * Cancel a pending delayed sync.
     */
    void cancelPendingSync();

    /**
     * requestId is the retry index. delay is in milliseconds from the call.
     */
    void scheduleSyncAfterDelay(int requestId, long delay);
}
