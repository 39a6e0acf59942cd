package se.tormevik.stadsbiljetten.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Base-class for dialog-fragments with a workaround
 * in the show() -method that catches an IllegalStateException instead of crashing.
 */
public class BimBaseDialogFragment extends DialogFragment {


    /**
     * Fragments are re-created through a public no-argument constructor.
     */
    public BimBaseDialogFragment()
    {
        super();
    }

	/**
	 * If show() runs after the host's state was saved, the dialog is not shown and the caller is
	 * not told.
	 */
	@Override public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
