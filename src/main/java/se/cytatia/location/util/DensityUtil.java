package se.cytatia.location.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import se.tormevik.stadsbiljetten.migration.DrawableUtils;

/**
 * Conversions between dp and px, and hiding the soft keyboard.
 */
public class DensityUtil {

    /**
     * px = dp x densityDpi / 160.
     */
    public static float dpToPx(float dp, Context context) {
        return DrawableUtils.dpToPx(dp, context);
    }

    /**
     * dp = px x 160 / densityDpi.
     */
    public static float pxToDp(float px, Context context) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }

    /**
     * Hides the soft keyboard from the view that has the focus, if any.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
