/*
 * Draws one bitmap scaled into the largest square that fits the view, centred, with anti-aliasing
 * off on the bitmap paint, and can draw a red diagonal line over it to mark it disabled. onMeasure
 * makes the view square. onSizeChanged computes the centred destination square. setImageBitmap
 * records the full source rectangle and reruns that computation, so both rectangles are ready
 * before onDraw uses them.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class AztecImageView extends View {
	/**
	 * Only gates the non-square warning in setImageBitmap.
	 */
	private static final boolean debug = AppConfig.logEnabled;
	private Bitmap mBitmap;
	private Rect mSourceRect;
	/**
	 * Stays empty until a bitmap is set and a size is known, so nothing visible is drawn before
	 * both exist.
	 */
	private Rect mDestRect = new Rect();
	private Paint mPaint = new Paint();
	private boolean mDisabled;
	/**
	 * Created lazily by setDisabled; onDraw reads it only when mDisabled is true, and only
	 * setDisabled sets that flag, so the paint always exists when it is used.
	 */
	private Paint crossPaint;

	public AztecImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mSourceRect, mDestRect, mPaint);
		}
		if(mDisabled){
			// Runs from the square's bottom-left corner to its top-right corner.
			canvas.drawLine(mDestRect.left, mDestRect.bottom, mDestRect.right, mDestRect.top, crossPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the smaller side for both dimensions, e.g. a measured 800x600 becomes 600x600.
		setMeasuredDimension(
				Math.min(getMeasuredWidth(), getMeasuredHeight()),
				Math.min(getMeasuredWidth(), getMeasuredHeight())
		);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mBitmap != null) {
			final int displayDimension = Math.min(w, h);
			mDestRect.set(0, 0, displayDimension, displayDimension);
			// Example: w=800, h=600 gives a side of 600 and an offset of (100, 0), so the square
			// spans x 100..700.
			mDestRect.offset((w - displayDimension) / 2, (h - displayDimension) / 2);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		if (bitmap != null) {
			mSourceRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			// A view already laid out gets no further size change, so its destination is set here.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
		invalidate();
		if (debug && mBitmap != null && mBitmap.getWidth() != mBitmap.getHeight()) {
			Log.w("AztecImageView", "Aztec image is not square");
		}
	}

	public void setDisabled(boolean disabled) {
		mDisabled = disabled;

		if(crossPaint == null){
			crossPaint = new Paint();
			crossPaint.setAntiAlias(true);

			final float scale = getResources().getDisplayMetrics().density;
			// 5 dp converted to pixels, e.g. density 2.0 gives a 10 px stroke.
			crossPaint.setStrokeWidth(Math.round(5 * scale));

			crossPaint.setColor(Color.RED);
		}
	}
}
