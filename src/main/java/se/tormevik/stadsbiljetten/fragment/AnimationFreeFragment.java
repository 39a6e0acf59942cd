package se.tormevik.stadsbiljetten.fragment;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;

/**
 * Fragment whose animations get a zero duration while the shared flag is set.
 */
public abstract class AnimationFreeFragment extends Fragment {

    /**
     * Flag used to indicate if a fragment animation should be canceled.
     */
    public static boolean animationDisabled;

    /**
     * Does nothing here; subclasses may override it.
     */
    public void setContentPosition(int contentPosition) {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation defaultAnim;
        // The flag is static, so it affects every fragment of this type at once; a zero-length
        // animation ends immediately.
        if (animationDisabled) {
            defaultAnim = new Animation() {
            };
            defaultAnim.setDuration(0);
        } else {
            defaultAnim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return defaultAnim;
    }
}
