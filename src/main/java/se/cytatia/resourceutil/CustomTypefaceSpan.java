/*
 * A text span that draws and measures its range with a Typeface given at construction, while the
 * family string only goes to the superclass. Both paint callbacks go through applyTypeface, which
 * swaps the paint's typeface and simulates any bold or italic the previous typeface had but the
 * new one lacks.
 */
package se.cytatia.resourceutil;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Like android.text.style.TypefaceSpan but with typeface as argument
 * through constructor
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    // ----------------------------------------------------------------------------------------------------------//
    // MEMBERS

    private final Typeface typeface;

    // ----------------------------------------------------------------------------------------------------------//
    // INIT

    public CustomTypefaceSpan(final String family, Typeface typefaceToUse) {
        super(family);
        this.typeface = typefaceToUse;
    }

    // ----------------------------------------------------------------------------------------------------------//
    // API

    /* Sets the typeface, faking bold and italic styles the old typeface had but the new one lacks */
    private static void applyTypeface(Paint pPaint, Typeface tf) {
        int oldStyle;

        Typeface old = pPaint.getTypeface();
        // A paint with no typeface counts as normal style, so nothing gets faked.
        if (old == null) {
            oldStyle = Typeface.NORMAL;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the style bits of the old typeface that the new one lacks; for example, old
        // BOLD_ITALIC (3) and new ITALIC (2) give 3 & ~2 = 1, so only bold is faked.
        int fake = oldStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            pPaint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants glyphs to the right, imitating italic.
            pPaint.setTextSkewX(-0.25f);
        }
        pPaint.setTypeface(tf);
    }

    // ----------------------------------------------------------------------------------------------------------//
    // OVERRIDDEN

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring applies the same changes as drawing, so the measured width includes the fake
        // bold.
        applyTypeface(paint, typeface);
    }

}
