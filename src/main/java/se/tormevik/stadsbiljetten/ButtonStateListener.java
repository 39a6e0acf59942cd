/*
 * Callback contract that adds per-button enable control to the PSP callbacks.
 */
package se.tormevik.stadsbiljetten;

import android.widget.Button;

public interface ButtonStateListener extends PspCallback {
    void setButtonEnabled(boolean enabled, Button button);
}
