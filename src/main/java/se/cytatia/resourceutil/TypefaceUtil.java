/*
 * Hands out Typeface objects for text roles by mapping many role getters onto three asset fonts
 * and two styles. The default font serves the plain roles and, in bold, the title-like ones. Every
 * getter goes through load, which creates a font from the assets on first use and keeps it in a
 * static map shared by all callers. Later calls with the same path and style then return the same
 * object.
 */
package se.cytatia.resourceutil;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces of the app's text roles. Each font is loaded from the assets once and then kept.
 */
public class TypefaceUtil {

    // ----------------------------------------------------------------------------------------------------------//
    // MEMBERS

    private static final String FONT_DEFAULT = "fonts/bosisstdlight.otf";
    private static final String FONT_INPUT = "fonts/arial.ttf";
    private static final String FONT_CARD = "fonts/ocrb.ttf";

    /**
     * Keyed by asset path joined with the style; entries are never removed, so each loaded font
     * lives as long as the process.
     */
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    // ----------------------------------------------------------------------------------------------------------//
    // API

    public static Typeface getTypeface(Context context) {
        return load(context, FONT_DEFAULT, Typeface.NORMAL);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getRegularTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getBodyTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getTextTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getLabelTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getInputTypeface(Context context) {
        return load(context, FONT_INPUT, Typeface.NORMAL);
    }

    public static Typeface getCardTypeface(Context context) {
        return load(context, FONT_CARD, Typeface.NORMAL);
    }

    public static Typeface getBoldTypeface(Context context) {
        return load(context, FONT_DEFAULT, Typeface.BOLD);
    }

    public static Typeface getTitleTypeface(Context context) {
        return getBoldTypeface(context);
    }

    public static Typeface getHeaderTypeface(Context context) {
        return getBoldTypeface(context);
    }

    public static Typeface getHeadingTypeface(Context context) {
        return getBoldTypeface(context);
    }

    public static Typeface getToolbarTypeface(Context context) {
        return getBoldTypeface(context);
    }

    // ----------------------------------------------------------------------------------------------------------//
    // PRIVATE

    private static synchronized Typeface load(Context context, String path, int style) {
        // The path followed by the style number forms the key, so the normal and bold variants of
        // the default font are cached separately. Because load is synchronized, the lookup,
        // creation and put happen as one step, and two threads can't both create the same entry.
        String key = path + style;
        Typeface typeface = cache.get(key);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            // The asset is always loaded in normal form. Any other style derives a styled copy
            // with Typeface.create, and only that copy is cached under this key.
            if (style != Typeface.NORMAL) {
                typeface = Typeface.create(typeface, style);
            }
            cache.put(key, typeface);
        }
        return typeface;
    }
}
