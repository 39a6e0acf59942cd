/*
 * Callbacks through which the dialog fragments report positive, negative and dismiss events.
 */
package se.tormevik.stadsbiljetten.dialogs;

public interface BimDialogListener
{
	void onPositive();

	void onNegative();

	void onDismiss();
}
