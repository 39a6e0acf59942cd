/*
 * Draws one string, the ticket id, in a font loaded from the app assets, right-aligned near the
 * bottom-right corner. On devices that DrawableUtils.isTablet does not report as tablets and whose
 * density is above 1.5, a translucent black stroked copy is drawn first and the white fill over
 * it, giving an outline; otherwise only the white fill is drawn. setTicketId only stores the
 * string, so a redraw has to be requested separately.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import se.tormevik.stadsbiljetten.migration.DrawableUtils;

public class TextViewStrokeCustom extends View {
	private String ticketId = "";
	private final int fontSize = 15;
	/**
	 * Loaded once for each instance as it is constructed.
	 */
	Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");
	Paint strokePaint = new Paint();
	Paint fillPaint = new Paint();
	private float offsetPx = 2;
	private Context context;

	public TextViewStrokeCustom(Context context) {
		super(context);
		this.context = context;
	}

	public TextViewStrokeCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TextViewStrokeCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Converts with the system display metrics, not those of the view's context.
	 */
	int applyDimension(int unit, float value) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int)TypedValue.applyDimension(unit, value, metrics);
	}

	@Override
        protected void onDraw(Canvas canvas) {
		int viewHeight = getHeight();
		int viewWidth = getWidth();

		// Recomputed on every draw: 2 dp in pixels.
		offsetPx = DrawableUtils.dpToPx(2.0F, context);

		strokePaint.setARGB(100, 0, 0, 0);
		strokePaint.setTextAlign(Align.RIGHT);
		// Example: 15 sp at a scaled density of 2.0 gives 30 px, truncated to an int.
		strokePaint.setTextSize(applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize));
		strokePaint.setTypeface(typeface);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(5);

		fillPaint.setARGB(255, 255, 255, 255);
		fillPaint.setTextAlign(Align.RIGHT);
		fillPaint.setTextSize(applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize));
		fillPaint.setTypeface(typeface);

		float fontSizePx = fillPaint.getTextSize();

		// The cast requires the view's context to be an Activity; any other context throws
		// ClassCastException.
		if ((!DrawableUtils.isTablet((Activity)context)) && context.getResources().getDisplayMetrics().density > 1.5) {
			// With right alignment, x is the text's right edge. Example: width 400, text size 30,
			// offset 4 puts that edge at 374 and the baseline 15 px above the bottom.
			canvas.drawText(ticketId, viewWidth - fontSizePx + offsetPx, viewHeight - fontSizePx / 2, strokePaint);
		}

		canvas.drawText(ticketId, viewWidth - fontSizePx + offsetPx, viewHeight - fontSizePx / 2, fillPaint);
        }

    public void setTicketId(String string) {
		ticketId = string;
    }
}
