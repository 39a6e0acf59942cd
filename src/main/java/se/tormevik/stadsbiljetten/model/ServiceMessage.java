/*
 * Serializable holder for a message shown to the user. It carries a title, body, footer, a link
 * with a button label, an extra string, and whether the user may dismiss it.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;

public class ServiceMessage implements Serializable {

    /**
     * Defaults to false, so a message is not dismissible unless set.
     */
    private boolean dismissible;
    private String title;
    private String bodyText;
    private String footer;
    /**
     * The link and the button label are independent fields; nothing here requires one when the
     * other is set.
     */
    private String link;
    private String buttonLabel;
    private String extra;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getFooter() {
        return footer;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getLink() {
        return link;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public boolean isDismissible() {
            return dismissible;
        }
}
