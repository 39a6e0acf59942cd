/*
 * Receives the list position of a row whose show button was tapped.
 */
package se.tormevik.stadsbiljetten.adapters;

public interface ItemSelectListener {

    public void onItemSelected(int position);
}
