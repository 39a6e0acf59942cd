package se.tormevik.stadsbiljetten.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Turns a ViewAnimator over like a card: the shown child rotates edge-on around its vertical
 * axis, then the next child rotates in from the other edge. The whole flip takes 400 ms.
 */
public class FlipAnimator {

	public static enum FlipDirection {
		LEFT_RIGHT
	}

	private static final long HALF_DURATION = 200;

	/**
	 * Shows the next child of the animator with a flip.
	 */
	public static void flip(ViewAnimator viewAnimator, FlipDirection direction) {
		Animation outAnimation = new RotateY(0, 90);
		outAnimation.setDuration(HALF_DURATION);
		outAnimation.setInterpolator(new AccelerateInterpolator());

		// Starts when the outgoing side is edge-on, and stays edge-on (invisible) until then.
		Animation inAnimation = new RotateY(-90, 0);
		inAnimation.setDuration(HALF_DURATION);
		inAnimation.setStartOffset(HALF_DURATION);
		inAnimation.setInterpolator(new DecelerateInterpolator());

		viewAnimator.setOutAnimation(outAnimation);
		viewAnimator.setInAnimation(inAnimation);
		viewAnimator.showNext();
	}

	/**
	 * Rotates a view around its vertical centre line, in perspective.
	 */
	private static class RotateY extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private Camera camera;
		private float centerX;
		private float centerY;

		RotateY(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			camera = new Camera();
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
