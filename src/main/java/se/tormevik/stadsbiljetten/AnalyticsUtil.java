package se.tormevik.stadsbiljetten;

/**
 * Holds whether screen views are tracked; TabbedActivity switches it off when it sets up its
 * translucent status bar.
 */
public class AnalyticsUtil {
    private static boolean viewScreen;

    public static void setViewScreen(boolean viewScreen) {
        AnalyticsUtil.viewScreen = viewScreen;
    }
}
