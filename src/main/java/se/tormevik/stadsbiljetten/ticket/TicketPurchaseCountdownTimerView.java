/*
 * Draws a circular countdown dial on the right side of the view: a white stroked circle and a
 * white filled pie slice whose size is the current angle, starting at twelve o'clock. The view
 * keeps no timer of its own. The nested AngleAnimation moves the angle linearly from its value
 * when the animation is built to a target angle, writing each frame's value into the view.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import se.tormevik.stadsbiljetten.migration.DrawableUtils;

public class TicketPurchaseCountdownTimerView extends View {

	private float radius;
	private float strokeWidth;
	private Paint paint;
	private float angle;
	private int color = Color.WHITE;
	private float margin;
	private TimerCallback listener;
	private Context context;

	/**
	 * The context must be an Activity, because init casts it for the tablet check.
	 */
	public TicketPurchaseCountdownTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		paint = new Paint();

		// Margin is 10 dp, or 5 dp on devices DrawableUtils.isTablet does not report as tablets
		// and whose density is below 2.
		float marginDp = 10.0f;

		if (!DrawableUtils.isTablet((Activity)context) && context.getResources().getDisplayMetrics().density < 2) {
			marginDp = 5.0f;
		}

		radius = DrawableUtils.dpToPx(70F, context); // radius
		strokeWidth = DrawableUtils.dpToPx(3.0F, context);
		margin = DrawableUtils.dpToPx(marginDp, context);
	}

	private void drawSweep(final Canvas canvas) {
		RectF rect = new RectF();
		// Bounding square of side 2*radius, 140 dp, inset from the right by margin and centred
		// vertically, so the slice shares the circle's centre.
		rect.set(getWidth() - radius * 2 - margin, getHeight() / 2 - radius, getWidth() - margin, getHeight() / 2 + radius);

		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setAlpha(255);

		// Starts at twelve o'clock; a positive angle sweeps clockwise and a negative one
		// counter-clockwise.
		canvas.drawArc(rect, 270, angle, true, paint);
	}

	private void drawRing(final Canvas canvas) {
		paint.setColor(color);
		paint.setAlpha(255);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);

		canvas.drawCircle(getWidth() - radius - margin, getHeight() / 2, radius, paint);
	}

	public float getAngle() {
		return angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawRing(canvas);
		drawSweep(canvas);
	}

	public void setAngle(final float angle) {
		this.angle = angle;
	}

	public void setListener(final TimerCallback listener) {
		this.listener = listener;
	}

	public static class AngleAnimation extends Animation {
		private TicketPurchaseCountdownTimerView view;
		private float fromAngle;
		private float toAngle;

		public AngleAnimation(TicketPurchaseCountdownTimerView view, int toAngle) {
			this.view = view;
			// The start angle is read here, so angle changes made between building and starting
			// the animation are not picked up.
			this.fromAngle = view.getAngle();
			this.toAngle = toAngle;
			setInterpolator(new LinearInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear step, e.g. from 0 to 360 at interpolatedTime 0.5 gives 180.
			float angle = fromAngle + ((toAngle - fromAngle) * interpolatedTime);
			view.setAngle(angle);
			view.requestLayout();
		}
	}
}
