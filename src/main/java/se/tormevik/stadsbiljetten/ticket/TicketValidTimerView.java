/*
 * Draws a ticket countdown: the remaining time as hh:mm:ss on the left and, at the right edge, a
 * ring whose filled wedge grows clockwise from twelve o'clock. start sets the remaining
 * milliseconds and the degrees per second. Each tick then grows the wedge and subtracts a second;
 * tick neither redraws nor reschedules, so the caller drives it each second. At a full turn the
 * ring turns red and struck through, the time shows red zeros, and onTick fires; past the cache
 * timeout, onExpired fires on every tick.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.DrawableUtils;

public class TicketValidTimerView extends View {

    private Paint paint;
    private int textSize = 0;
    private Typeface typeface;
    private float radius = 0;
    private float endOffset = 0;
    private int ringColor = 0xffcecece;
    private int arcColor = 0xffcecece;
    private float strokeWidth  = 0;
    private float textX = 0;
    private int textColor = Color.BLACK;
    private float sweepAngle = 0;
    /**
     * Degrees the wedge gains per tick.
     */
    float angleStep = 0;
    private TimerCallback callback;
    /**
     * Remaining milliseconds, reduced by 1000 per tick and allowed to go below zero.
     */
    long timerValue;
    private Context context;
    private boolean expired = false;
    private boolean running = false;

    public TicketValidTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void drawProgress(Canvas canvas) {
        if (!expired) {
            RectF rect = new RectF();
            // The square is 2·radius wide, ends endOffset from the right edge and is centred
            // vertically, matching the circle drawRing strokes.
            rect.set(getWidth() - radius * 2 - endOffset, (getHeight() / 2) - radius,
                    getWidth() - endOffset, (getHeight() / 2) + radius);
            paint.setColor(arcColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);

            // On a canvas 270 is twelve o'clock and positive sweeps run clockwise; useCenter true
            // fills a pie wedge over the ring.
            canvas.drawArc(rect, 270, sweepAngle, true, paint);
        }
    }

    private void init() {
        paint = new Paint();

        float timeTextSizeInDp;
        float trianglePaddingInDp;
        float textSpaceInDp;

        // Use larger values on tablets and on high-density screens.
        if (DrawableUtils.isTablet((Activity) context) || context.getResources().getDisplayMetrics().density >= 2.0) {
            timeTextSizeInDp = 34;
            trianglePaddingInDp = 21;
            textSpaceInDp = 10;
        } else {
            timeTextSizeInDp = 30;
            trianglePaddingInDp = 5;
            textSpaceInDp = 5;
        }

        // Conversions to match whichever density the phone is on.
        textSize = DrawableUtils.dimensionToPixels(TypedValue.COMPLEX_UNIT_SP, timeTextSizeInDp);
        AssetManager assetManager = context.getResources().getAssets();
        typeface = Typeface.createFromAsset(assetManager, "fonts/arial.ttf");
        radius = DrawableUtils.dpToPx(18, context);
        strokeWidth = DrawableUtils.dpToPx(3, context);
        endOffset = DrawableUtils.dpToPx(trianglePaddingInDp, context);
        textX = DrawableUtils.dpToPx(textSpaceInDp, context);
    }

    private void drawRing(Canvas canvas) {
        paint.setColor(ringColor);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        canvas.drawCircle(getWidth() - radius - endOffset, getHeight() / 2, radius, paint);
        if (expired) {
            // Strike a diagonal line through the ring.
            float diagonalOffset = radius;
            float startX = getWidth() - radius - endOffset;
            float startY = (getHeight() / 2);

            // Dividing by √2 puts both ends on the circle at 45°: radius 54 px gives offset 38.18.
            diagonalOffset = ((float) (diagonalOffset / Math.sqrt(2)));
            startX = startX - diagonalOffset;
            startY = startY - diagonalOffset;

            canvas.drawLine(startX, startY,
                    startX + diagonalOffset * 2, startY + diagonalOffset * 2, paint);
        }
    }

    private String formatTime() {
        String result = "00:00:00";
        // Zeros show before start and after expiry; 3725000 ms gives 01:02:05.
        if (!expired & running) {
            long hours = timerValue / (1000 * 60 * 60);
            long minutes = (timerValue % (1000 * 60 * 60)) / (1000 * 60);
            long seconds = (timerValue % (1000 * 60 * 60) % (1000 * 60)) / 1000;
            String hoursStr = String.valueOf(hours);
            String minutesStr = String.valueOf(minutes);
            String secondsStr = String.valueOf(seconds);

            result = (hours < 10 ? "0" + hoursStr : hoursStr) + ":" +
                    (minutes < 10 ? "0" + minutesStr : minutesStr) + ":" +
                    (seconds < 10 ? "0" + secondsStr : secondsStr);
        }
        return result;
    }

    private void drawTime(Canvas canvas) {
        if (expired) {
            paint.setColor(getResources().getColor(R.color.red_ffc8272f));
        } else {
            paint.setColor(textColor);
        }
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        // Baseline a third of the text size below centre: height 100, size 90 gives y 80.
        canvas.drawText(formatTime(), textX, (getHeight() / 2) + (textSize / 3), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRing(canvas);
        drawProgress(canvas);
        drawTime(canvas);
    }

    public void tick() {
        // The 300° clause still expires a sweep that rounding leaves just under 360 when the value
        // reaches zero; the expired flag limits this branch, and onTick, to once per start.
        if (!expired && ((sweepAngle >= 360) || (timerValue <= 0 && sweepAngle > 300))) {
            ringColor = getResources().getColor(R.color.red_ffc8272f);
            strokeWidth = DrawableUtils.dpToPx(4, context);
            expired = true;
            callback.onTick();
        } else if (timerValue >= 0) {
            sweepAngle = sweepAngle + angleStep;
        }

        // With a 60000 ms timeout this fires from −60000 and on every tick after.
        if (timerValue <= -AppConfig.getInstance().getCacheTimeoutMillis()) {
            callback.onExpired();
        }

        if (running)
            timerValue -= 1000;
    }

    public void start(long duration, long timerStartTimeMillis) {
        timerValue = timerStartTimeMillis;
        // For example, duration 3600000 with 1800000 left gives 1800 elapsed seconds, 0.1° per
        // second and a sweep of 180.1, which the tick below raises to 180.2.
        long stepTime = (duration - timerStartTimeMillis) / 1000;
        angleStep = 360.0F / (duration / 1000.0F);
        sweepAngle = stepTime * angleStep + angleStep;
        expired = false;
        running = true;
        tick();
    }

    public long getCurentTimerValue() {
        return timerValue;
    }

    public void setCalbackListener(TimerCallback callback) {
        this.callback = callback;
    }
}
