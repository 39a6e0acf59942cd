/*
 * Draws a countdown dial on the right edge of the view: a stroked circle and a filled pie slice
 * that grows clockwise from twelve o'clock, turning red with a diagonal line once expired. start
 * sets the remaining time, the growth per tick and the starting slice, then ticks once. Each tick
 * counts as one second: it grows the slice, detects expiry, reports through the TimerCallback and
 * lowers remainingMillis by 1000. getTimeText formats the remaining time. The view never
 * invalidates itself, so redrawing is left to the caller.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.DrawableUtils;

public class PagerViewTicketValidTimerView extends View{

	private float radius = 0;
	private float strokeWidth = 0;
	private Paint paint;
	private float sweepAngle=0;
	private int color;
	/**
	 * Degrees added per tick: 360 divided by the ticket length in seconds, e.g. 3 600 000 ms gives
	 * 0.1.
	 */
	float degreesPerSecond = 0;
	private TimerCallback callback;
	private boolean expired = false;
	private boolean running = false;
	/**
	 * Keeps falling below zero after expiry while running, which drives the onExpired check in
	 * tick.
	 */
	long remainingMillis;
	private Context context;

	public PagerViewTicketValidTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	private void drawSweep(final Canvas canvas) {

		if (!expired) {

			final RectF rect = new RectF();
			// Square of side 2*radius with its right edge inset by strokeWidth and centred
			// vertically, matching the circle drawn in drawRing.
			rect.set(getWidth() - radius * 2 - strokeWidth, getHeight() / 2 - radius, getWidth() - strokeWidth,
					getHeight() / 2 + radius);

			paint.setColor(color);
			paint.setStrokeWidth(strokeWidth);
			paint.setAntiAlias(true);

			paint.setStyle(Style.FILL);
			paint.setAlpha(255);

			// 270 degrees is twelve o'clock, and a positive sweep runs clockwise.
			canvas.drawArc(rect, 270, sweepAngle, true, paint);

		}
	}

	private void initPaint(){
		paint = new Paint();
		color = getResources().getColor(R.color.st_green);

		radius = DrawableUtils.dpToPx(30F, context); // radius
		strokeWidth = DrawableUtils.dpToPx(2.5F, context);
	}

	private void drawRing(final Canvas canvas) {

		paint.setColor(color);
		paint.setAlpha(255);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);

		canvas.drawCircle(getWidth() - radius - strokeWidth, getHeight() / 2, radius, paint);

		if (expired) {
			final float midX = getWidth() / 2;
			final float midY = getHeight() / 2.5F;

			// Dividing by the square root of two gives a 45-degree line of total length 2*radius
			// centred at (midX, midY).
			final float diagonalOffset = (float) (radius / Math.sqrt(2));

			canvas.drawLine(midX - diagonalOffset, midY - diagonalOffset, midX + diagonalOffset, midY + diagonalOffset, paint);

		}
	}

	public void tick(){

		// Expires when the slice completes the circle, or when time has run out and the slice is
		// past 300 degrees; setting expired makes onTick fire only at this transition.
		if(!expired && (sweepAngle >= 360 || (remainingMillis <= 0 && sweepAngle > 300))){
			color = getResources().getColor(R.color.red_ffc8272f);
			strokeWidth = DrawableUtils.dpToPx(2.5F,context);
			expired = true;
			callback.onTick();
		} else if (remainingMillis>=0){
			sweepAngle+=degreesPerSecond;
		}

		// Fires on every tick once remainingMillis is at or below minus the cache timeout, not
		// just once.
		if (remainingMillis <= -AppConfig.getInstance().getCacheTimeoutMillis()) {
			callback.onExpired();
		}

		if(running){
			remainingMillis -= 1000L;
		}
	}

	public void start(long lengthMillis, long remainingMillis){
		this.remainingMillis = remainingMillis;
		// Example: length 3 600 000 and remaining 3 000 000 give 600 seconds passed, 0.1 degrees
		// per tick and a slice of 60.1; the tick below raises it to 60.2 and remaining to 2 999
		// 000.
		final long passedSeconds = (lengthMillis - remainingMillis) / 1000;
		// A length of zero divides by 0F, giving an infinite rate, so the first tick expires at
		// once.
		degreesPerSecond = (360F/(lengthMillis/1000F));
		sweepAngle = degreesPerSecond+(degreesPerSecond * passedSeconds);
		expired = false;
		running = true;
		tick();
	}

	public String getTimeText() {
		final String hoursString, minutesString, secondsString, timeText;

		if (!expired & running) {
			// Example: 3 725 000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05".
			long hours = (remainingMillis / (1000 * 60 * 60));
			long minutes = (remainingMillis % (1000 * 60 * 60)) / (1000 * 60);
			long seconds = ((remainingMillis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
			hoursString = String.valueOf(hours);
			minutesString = String.valueOf(minutes);
			secondsString = String.valueOf(seconds);
			timeText =
					(hours < 10 ? "0" + hoursString : hoursString) + ":" + (minutes < 10 ? "0" + minutesString : minutesString) + ":" + (seconds < 10 ? "0" + secondsString
							: secondsString);
		} else {
			// Also shown before start has been called.
			timeText = "00:00:00";
		}

		return timeText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawRing(canvas);
		drawSweep(canvas);
	}

	public void setCallbackListener(final TimerCallback callback){
		this.callback = callback;
	}
}
