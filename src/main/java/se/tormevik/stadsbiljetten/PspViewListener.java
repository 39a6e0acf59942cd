/*
 * Extends the PSP callbacks with requests to redraw the view and to switch to a page by index.
 */
package se.tormevik.stadsbiljetten;

public interface PspViewListener extends PspCallback {
    void refreshView();
    void selectPage(int page);
}
