/*
 * Maps numeric travel types and city ids to drawable resource ids, looks up drawables by name
 * through reflection, and produces blurred city bitmaps. The travel-type mappings cover types 1 to
 * 3 and fall back to a default drawable; the city mappings cover ids 1 to 10, with 0 or null for
 * anything else. getCityBitmap resolves the city drawable, takes its bitmap and passes it through
 * BlurUtil, which shrinks and blurs it with RenderScript.
 */
package se.tormevik.stadsbiljetten;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.lang.reflect.Field;

public class TicketResources {

    /**
     * Types 1, 2 and 3 each have their own drawable; any other value, including 0 or negatives,
     * gets travel_type_default.
     */
    public static int getTravelTypeImage(final int type)
    {
        switch (type) {
            case 1:
                return R.drawable.travel_type_adult;
            case 2:
                return R.drawable.travel_type_skolungdom_black;
            case 3:
                return R.drawable.travel_type_duo_family_black;
            default:
                return R.drawable.travel_type_default;
        }
    }

    /**
     * Looks up a drawable id by field name in AppResources.Drawable, with dashes replaced by underscores.
     * Returns 0 if no such field exists.
     */
    public static int getResourceId(String path)
    {
        int id = 0;

        // Every exception, such as a NullPointerException from a null path or NoSuchFieldException
        // for an unknown name, is swallowed so id stays 0.
        try {
            // Field names cannot contain dashes, so a path like "a-b" is looked up as a_b.
            String drawablePath = path.replaceAll("-", "_");

            Field drawableField = AppResources.Drawable.class.getDeclaredField(drawablePath);
            // For a static field, getInt ignores the object argument and reads the class value.
            id = drawableField.getInt(drawableField);


        } catch (Exception e) {

        }
        return id;
    }

    /**
     * Stateless helper; each blur call creates and destroys its own RenderScript context.
     */
    static class BlurUtil {

        /**
         * Scales the bitmap down and blurs it with RenderScript.
         * Below API 17 the bitmap is returned unchanged.
         */
        public static Bitmap blur(Context context, Bitmap sourceBitmap) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // At scale 0.4 a 1000x500 bitmap becomes 400x200, so the blur runs on 16% of the
                // pixels; 24.5 stays just under ScriptIntrinsicBlur's maximum radius of 25.
                float scale = 0.4f;
                float radius = 24.5f;
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(sourceBitmap.getWidth() * scale),
                        Math.round(sourceBitmap.getHeight() * scale), false);
                // A second bitmap of the same size receives the output, since the blur reads one
                // allocation and writes another.
                Bitmap blurredBitmap = Bitmap.createBitmap(sourceBitmap);

                RenderScript renderScript = RenderScript.create(context);
                // U8_4 is the four-bytes-per-pixel element the intrinsic uses for RGBA bitmap
                // data.
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                Allocation input = Allocation.createFromBitmap(renderScript, sourceBitmap);
                Allocation output = Allocation.createFromBitmap(renderScript, blurredBitmap);
                blurScript.setRadius(radius);
                blurScript.setInput(input);
                blurScript.forEach(output);
                // Copies the blurred pixels back into blurredBitmap; the allocations, script and
                // context are then destroyed to release their native memory.
                output.copyTo(blurredBitmap);
                input.destroy();
                output.destroy();
                blurScript.destroy();
                renderScript.destroy();

                return blurredBitmap;
            } else {
                return sourceBitmap;
            }
        }
    }

    public static Bitmap getCityBitmap(Context context, final int cityId)
    {
        // 0 marks a city id outside 1 to 10, for which null is returned without loading anything.
        int resImageID=0;
        switch(cityId)
        {
            case 1:
                resImageID = R.drawable.city_id_1;
                break;
            case 2:
                resImageID = R.drawable.city_id_2;
                break;
            case 3:
                resImageID = R.drawable.city_id_3;
                break;
            case 4:
                resImageID = R.drawable.city_id_4;
                break;
            case 5:
                resImageID = R.drawable.city_id_5;
                break;
            case 6:
                resImageID = R.drawable.city_id_6;
                break;
            case 7:
                resImageID = R.drawable.city_id_7;
                break;
            case 8:
                resImageID = R.drawable.city_id_8;
                break;
            case 9:
                resImageID = R.drawable.city_id_9;
                break;
            case 10:
                resImageID = R.drawable.city_id_10;
                break;
        }
        if(resImageID==0) {
            return null;
        }else{
            Drawable d = context.getResources().getDrawable(resImageID);
            // The cast requires a BitmapDrawable; any other drawable type would throw
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            // On API 17 and above this is a scaled-down blurred copy; below that it is the
            // original bitmap.
            bitmap = BlurUtil.blur(context, bitmap);
            return bitmap;
        }
    }
    /**
     * Same 1 to 3 scheme as getTravelTypeImage but with ticket drawables; other types get the
     * default.
     */
    public static int getTravelTicketImage(final int type)
    {
        switch (type) {
            case 1:
                return R.drawable.travel_type_adult_ticket;
            case 2:
                return R.drawable.travel_type_child_ticket;
            case 3:
                return R.drawable.travel_type_duo_family_ticket;
            default:
                return R.drawable.travel_type_default;
        }
    }

    /**
     * Small-size drawables for the same type scheme, again defaulting for unknown types.
     */
    public static int getTravelSmallImage(final int type)
    {
        switch (type) {
            case 1:
                return R.drawable.travel_type_adult_small;
            case 2:
                return R.drawable.travel_type_skolungdom_black_small;
            case 3:
                return R.drawable.travel_type_duo_family_black_small;
            default:
                return R.drawable.travel_type_default;
        }
    }
    /**
     * Unlike getCityBitmap, this returns only the raw id, 0 for unknown cities, with no loading or
     * blur.
     */
    public static int getCityImage(final int cityId)
    {
        switch(cityId)
        {
            case 1:
                return R.drawable.city_id_1;
            case 2:
                return R.drawable.city_id_2;
            case 3:
                return R.drawable.city_id_3;
            case 4:
                return R.drawable.city_id_4;
            case 5:
                return R.drawable.city_id_5;
            case 6:
                return R.drawable.city_id_6;
            case 7:
                return R.drawable.city_id_7;
            case 8:
                return R.drawable.city_id_8;
            case 9:
                return R.drawable.city_id_9;
            case 10:
                return R.drawable.city_id_10;
            default:
                return 0;
        }
    }
}
