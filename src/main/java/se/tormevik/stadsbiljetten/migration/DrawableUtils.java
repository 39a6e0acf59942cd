/*
 * Helpers for pixel conversion, tablet detection and recolouring drawables with a colour-matrix
 * filter that paints every visible pixel one solid colour while keeping its alpha.
 */
package se.tormevik.stadsbiljetten.migration;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import se.tormevik.stadsbiljetten.R;

public class DrawableUtils
{
    public static float dpToPx(float dp, Context context)
    {
        // densityDpi divided by DENSITY_DEFAULT (160) gives the scale; at 320 dpi, 10 dp becomes
        // 10 * 2 = 20 px.
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return dp * (density / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int dimensionToPixels(int unit, float size) {
        // Uses the system resources' display metrics rather than a Context, so unit must be a
        // TypedValue COMPLEX_UNIT constant; the result is truncated to int.
        return (int)TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }

    public static Drawable getTintedSucceededIcon(Context context)
    {
        int colour = context.getResources().getColor(R.color.st_green);

        // Translation column of the colour matrix, in the 0-255 range
        float red = (colour & 0x00ff0000) / 65535;
        float green = (colour & 0x0000ff00) / 255;
        float blue = (colour & 0x000000ff);

        // The RGB rows have zero multipliers and only a translation, so the source colour is
        // ignored; the alpha row passes source alpha through unchanged, leaving the icon's shape
        // as a mask.
        float[] colorTransform = {0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0};
        ColorMatrixColorFilter ruleColorMaskFilter = new ColorMatrixColorFilter(colorTransform);

        Drawable overlayDrawable = context.getResources().getDrawable(R.drawable.payment_confirmation_succeeded);

        overlayDrawable.setColorFilter(ruleColorMaskFilter);

        return overlayDrawable;
    }


    public static boolean isTablet(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts pixels to dp: a 1200 x 1920 px screen at density 2.0 is 600 x 960 dp.
        float width = metrics.widthPixels / metrics.density;
        float height = metrics.heightPixels / metrics.density;

        // whichever is smaller (width or height), that is the smallest width
        float smallestWidth = Math.min(width, height);

        // Strictly greater, so the 600 dp example above does not count as a tablet.
        return smallestWidth > 600.0f;
    }

    /**
     * Sets the filter on the drawable passed in and returns that same object.
     */
    public static Drawable tintDrawable(Drawable drawable, int color)
    {
        float red = (color & 0x00ff0000) / 65535;
        float green = (color & 0x0000ff00) / 255;
        float blue = (color & 0x000000ff);

        float[] colorTransform = {0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0};
        ColorMatrixColorFilter ruleColorMaskFilter = new ColorMatrixColorFilter(colorTransform);
        drawable.setColorFilter(ruleColorMaskFilter);
        return drawable;
    }

    public static Drawable getTintedFailedIcon(Context context)
    {
        // Same solid-colour mask as the succeeded icon, applied to the failed-payment drawable
        // with a red colour resource.
        int colour = context.getResources().getColor(R.color.red_ffc8272f);

        float red = (colour & 0x00ff0000) / 65535;
        float green = (colour & 0x0000ff00) / 255;
        float blue = (colour & 0x000000ff);

        float[] colorTransform = {0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0};
        ColorMatrixColorFilter ruleColorMaskFilter = new ColorMatrixColorFilter(colorTransform);

        Drawable overlayDrawable = context.getResources().getDrawable(R.drawable.payment_confirmation_failed);

        overlayDrawable.setColorFilter(ruleColorMaskFilter);

        return overlayDrawable;
    }
}
