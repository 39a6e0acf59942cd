/*
 * Callback contract for toggling a progress indicator and reporting a numeric result code.
 */
package se.tormevik.stadsbiljetten;

public interface PspCallback {
    void setProgressVisible(boolean progressVisible);
    void onResultCode(int resultCode);
}
