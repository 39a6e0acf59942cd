/*
 * Adds bottom padding to a given view while more than 100 dp extra of the window is hidden, as
 * when a soft keyboard opens. A global layout listener on the window's decor view measures how
 * much of the root view lies outside the visible frame, in dp, and compares it with the first such
 * measurement. Listeners are registered only on KitKat and later.
 */
package se.tormevik.stadsbiljetten.migration;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import se.cytatia.location.util.DensityUtil;

public class KeyboardPaddingHelper {


    private View decorView;
    private View paddedView;
    /**
     * -1 marks no baseline; the first layout pass stores whatever height is hidden then, and later
     * passes compare against it.
     */
    private float lastKeyboardHeight = -1;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();

            // r is populated with the visible area of the decor view's window
            decorView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.bottom - r.top;

            //get screen height and calculate the difference with the usable area from the context
            int heightDiff = decorView.getRootView().getHeight() - visibleHeight;

            // height hidden by a possible keyboard, in dp
            float keyboardHeight = DensityUtil.pxToDp(heightDiff, decorView.getContext());

            if (lastKeyboardHeight == -1f) {
                lastKeyboardHeight = keyboardHeight;
            }

            // With a 48 dp baseline and 348 dp hidden, the 300 dp difference exceeds 100 and
            // becomes bottom padding; padding is set only while it is zero, so a keyboard resize
            // while open keeps the first value.
            if (keyboardHeight - lastKeyboardHeight > 100) {
                if(paddedView.getPaddingBottom() == 0) {
                    paddedView.setPadding(0, 0, 0, (int) DensityUtil.dpToPx(keyboardHeight - lastKeyboardHeight, decorView.getContext()));
                }
            } else if(paddedView.getPaddingBottom() != 0){
                paddedView.setPadding(0, 0, 0, 0);
            }
        }
    };

    public KeyboardPaddingHelper(Activity activity, View view) {
        this.decorView = activity.getWindow().getDecorView();
        this.paddedView = view;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void attachLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
}
