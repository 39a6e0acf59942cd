/*
 * Paints a two-colour horizontal gradient background and, over it, a grid of translucent arrow
 * bitmaps rotated to a MoveAngle direction and shifted a small step along that direction, wrapping
 * back after one pattern period. setTemplate posts the TicketSection to MessageHandler, so
 * colours, direction and background are applied on the thread whose Looper created the view. Any
 * template change sets needsInit, so the next advance rebuilds the grid size, period and start
 * offset for the current view size; later calls only move the offset. onDraw draws nothing until a
 * template or a clear has arrived, and keeps requesting frames until stop is called.
 */
package se.tormevik.stadsbiljetten.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.model.TicketSection;

/**
 * A widget which draws a moving arrow pattern over a gradient background.
 */
public class TicketTemplateAnimationView extends View
{
	private final String tag = "TicketTemplateAnimationView";
	private static final boolean debug = AppConfig.debug && AppConfig.logEnabled;
	/**
	 * Set whenever colours or direction change; advance clears it after recomputing geometry.
	 */
	boolean needsInit = true;

	private final MessageHandler handler = new MessageHandler(this);

	private MoveAngle direction = MoveAngle.MOVE_45_DEG;

	private int colorEnd;

	/**
	 * False until the first drawn frame has run advance once.
	 */
	private boolean laidOut;

	private boolean stopped;

	private int colorStart;

	private Bitmap arrowBitmap;

	private boolean bitmapLoaded = false;

	private Resources resources;

	/**
	 * One period is split into 33 equal steps.
	 */
	private final int stepCount = 33;
	private float offsetX = 0;

	private float offsetY = 0;
	/**
	 * Distance after which the shifted arrow pattern lines up again, in rotated canvas units.
	 */
	private float period = 0;

	private float spanX = 0;

	private float spanY = 0;

	private int columns = 0;

	private int rows = 0;

	/**
	 * Start offset that the pattern is reset to after each period.
	 */
	private float travelX = 0;

	private float travelY = 0;

	private Paint paint = new Paint();
	private float stepSize = 0;
	/**
	 * Distance moved within the current period, cleared at each wrap.
	 */
	private float progress = 0;
	private boolean hasTemplate;

	public TicketTemplateAnimationView(Context context)
	{
		super(context);
		animating = true;
		needsInit = true;
		resources = context.getResources();
		loadArrow();
	}

	public void reset()
	{
		direction = MoveAngle.MOVE_45_DEG;
		// Opaque grey for both ends, giving a flat background.
		colorStart = 0xFF808080;
		colorEnd = 0xFF808080;

		needsInit = true;

		applyBackground();
	}

	public TicketTemplateAnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		animating = true;
		needsInit = true;
		resources = context.getResources();
		loadArrow();
	}

	public TicketTemplateAnimationView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		animating = true;
		needsInit = true;
		resources = context.getResources();
		loadArrow();
	}

	@SuppressLint("NewApi") private void applyBackground()
	{
		PaintDrawable backgroundDrawable = new PaintDrawable();
		backgroundDrawable.setShape(new RectShape());
		// The factory is called with the drawable's size, so the gradient always spans the full
		// width.
		backgroundDrawable.setShaderFactory(shaderFactory);
		// setBackground exists only from API 16; older versions use the deprecated setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			setBackground(backgroundDrawable);
		}
		else
		{
			setBackgroundDrawable(backgroundDrawable);
		}
	}

	ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory()
	{

		@Override public Shader resize(int width, int height)
		{
			// NOTE: Use the color stops to control starting point (where both are same color).
			return new LinearGradient(0, 0, width, 0, new int[] {colorStart, colorEnd}, new float[] {0.3f, 0.7f}, Shader.TileMode.CLAMP);
		}
	};

	private boolean animating;

	private void loadArrow()
	{
		bitmapLoaded = true;

		arrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.tormevik_ticket_verification_arrow);
	}

	private void setNewTemplate(TicketSection ticketSection)
	{
		if (debug) Log.d(tag, "setNewTemplate");

		if (ticketSection != null)
		{
			// The first two entries become the gradient's start and end colours, so at least two
			// are required.
			int[] colors = ticketSection.getColorArray();

			colorStart = colors[0];
			colorEnd = colors[1];
			needsInit = true;
			direction = ticketSection.getRotation();
			applyBackground();
		}
		else
		{
			reset();
		}

		// Also set for a null section, so after a clear the grey reset pattern is drawn.
		hasTemplate = true;
	}

	public void drawTemplate(Canvas canvas)
	{
		if (canvas != null)
		{
			drawTemplate(canvas, direction.getValue());
		}
	}

	public void drawTemplate(Canvas canvas, int angle)
	{

		// Translating before rotating turns the grid about the moving offset point rather than the
		// view origin.
		canvas.translate(offsetX, offsetY);
		canvas.rotate(angle);
		for (int j = 0; j < rows; j++)
		{
			for (int i = 0; i < columns; i++)
			{

				// Tiles are laid edge to edge from the rotated origin.
				canvas.drawBitmap(arrowBitmap, arrowBitmap.getWidth() * i, arrowBitmap.getHeight() * j, paint);
			}
		}
	}

	/**
	 * Advance current offset in direction to iterate over a periodic mirrored arrow pattern.
	 */
	public void advance(final MoveAngle direction, int angle)
	{
		if (needsInit)
		{
			// Math.sin(pi/4) is about 0.7071, so a 60 px wide arrow gives a period of about 42.4
			// and a step of about 1.29.
			period = (float) (arrowBitmap.getWidth() * Math.sin(0.785398163));
			stepSize = period / stepCount;
			paint.setAntiAlias(true);
			paint.setAlpha(38);

			// Example: angle 45 and width 1080 give spanX of about 763.7.
			spanX = (float) (Math.sin(Math.toRadians(angle)) * getWidth());
			spanY = (float) (Math.cos(Math.toRadians(angle)) * getHeight());

			// Example: 763.7*2 truncates to 1527, divided by 60 gives 25, plus 4 spare tiles gives
			// 29 columns.
			columns = (int) (Math.abs(spanX) * 2f) / arrowBitmap.getWidth() + 4;
			rows = (int) (Math.abs(spanX) * 2f) / arrowBitmap.getHeight() + 4;

			switch (direction)
			{
			case MOVE_0_DEG:
				// The 0-degree case sizes the grid from the view itself, e.g. 1080*2/60+4 = 40
				// columns.
				columns = getWidth() * 2 / arrowBitmap.getWidth() + 4;
				rows = getHeight() * 2 / arrowBitmap.getHeight() + 4;

				travelX = arrowBitmap.getWidth();
				travelY = arrowBitmap.getHeight() / 2;

				offsetX = -travelX;
				offsetY = -travelY;

				period = arrowBitmap.getWidth();
				stepSize = period / stepCount;
				break;

			case MOVE_45_DEG:
				travelX = 3 * arrowBitmap.getWidth();
				travelY = spanY / 2f;
				offsetX = -travelX;
				offsetY = travelY;
				break;

			case MOVE_90_DEG:
				travelX = arrowBitmap.getHeight() / 3;
				travelY = 4 * arrowBitmap.getWidth();
				offsetX = -travelX;
				offsetY = travelY;

				period = arrowBitmap.getWidth();
				stepSize = period / stepCount;
				break;

			case MOVE_135_DEG:
				travelX = getWidth() / 1.5f;
				travelY = getWidth() + arrowBitmap.getHeight();

				offsetX = travelX;
				offsetY = travelY;
				break;

			case MOVE_225_DEG:
				travelX = 2 * getWidth();
				travelY = 0;
				offsetX = travelX;
				offsetY = -travelY;
				break;

			case MOVE_315_DEG:
				travelX = 0;
				travelY = getWidth();
				offsetX = travelX;
				offsetY = -travelY;
				break;

			default:
				break;
			}

			needsInit = false;
		}

		switch (direction)
		{
		case MOVE_0_DEG:
			// Wraps when progress is within 0.01 of period: the overshoot is kept, the offset
			// returns to its start plus that overshoot and two steps, and progress is cleared.
			if (period - progress < 0.01)
			{
				progress -= period;
				offsetX = -travelX + progress + stepSize * 2f;
				offsetY = -travelY;
				progress = 0;
			}
			else
			{
				progress += stepSize;
				offsetX += stepSize;
				offsetY = -travelY;
			}
			break;

		// 45 degrees moves +x and -y by one step each.
		case MOVE_45_DEG:
			if (period - progress < 0.01)
			{
				progress -= period;

				offsetX = -travelX + progress + stepSize * 2f;
				offsetY = travelY - progress - stepSize * 2f;
				progress = 0;
			}
			else
			{
				progress += stepSize;

				offsetX += stepSize;
				offsetY -= stepSize;
			}
			break;

		// 90 degrees moves only along y; x stays at its start.
		case MOVE_90_DEG:
			if (period - progress < 0.01)
			{
				progress -= period;

				offsetX = -travelX;
				offsetY = travelY - progress + stepSize * 2f;
				progress = 0;

			}
			else
			{
				progress += stepSize;
				offsetY -= stepSize;
			}

			break;

		case MOVE_135_DEG:
			if (period - progress < 0.01)
			{
				progress -= period;

				offsetX = travelX - progress - stepSize * 2f;
				offsetY = travelY - progress - stepSize * 2f;
				progress = 0;
			}
			else
			{
				progress += stepSize;
				offsetX -= stepSize;
				offsetY -= stepSize;
			}
			break;

		case MOVE_225_DEG:
			if (period - progress < 0.01)
			{
				progress -= period;

				offsetX = travelX - progress - stepSize * 2f;
				offsetY = -travelY + progress + stepSize * 2f;
				progress = 0;
			}
			else
			{
				progress += stepSize;
				offsetX -= stepSize;
				offsetY += stepSize;
			}
			break;

		case MOVE_315_DEG:
			if (period - progress < 0.01)
			{
				progress -= period;

				offsetX = travelX + progress + stepSize * 2f;
				offsetY = -travelY + progress + stepSize * 2f;
				progress = 0;
			}
			else
			{
				progress += stepSize;

				offsetX += stepSize;
				offsetY += stepSize;
			}
			break;

		default:
			break;
		}
	}

	public void setAnimating(boolean animating)
	{
		this.animating = animating;
	}

	public void runAnimation()
	{
		advance(direction, direction.getValue());
	}

	/**
	 * Only stops onDraw from requesting further frames; the last frame stays on screen.
	 */
	public void stop()
	{
		stopped = true;
	}

	public void clearTemplate()
	{
		setNewTemplate(null);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!hasTemplate)
		{
			return;
		}

		if (!bitmapLoaded)
		{
			loadArrow();
			bitmapLoaded = true;
		}

		// The first frame always runs advance, which also performs the needsInit setup; after that
		// advance runs only when not stopped and animating is false.
		if (!laidOut || (!stopped && !animating))
		{
			runAnimation();
			laidOut = true;
		}

		drawTemplate(canvas);

		if (!stopped)
		{
			// Calling invalidate from onDraw schedules the next frame, so frames keep coming until
			// stop.
			invalidate(); // Force next drawing
		}
	}

	public void setTemplate(TicketSection ticketSection)
	{
		if (debug) Log.d(tag, "setTemplate");

		Message msg = new Message();
		msg.what = SHOW_TEMPLATE;
		msg.obj = ticketSection;
		// Posting defers the change to the handler's thread, so it takes effect later, not during
		// this call.
		handler.sendMessage(msg);
	}

	private static final int SHOW_TEMPLATE = 0x0101;

	private static class MessageHandler extends Handler
	{
		/**
		 * A weak reference keeps a queued message from holding a discarded view alive; if the view
		 * is gone the message is ignored.
		 */
		private final WeakReference<TicketTemplateAnimationView> reference;

		public MessageHandler(TicketTemplateAnimationView view)
		{
			this.reference = new WeakReference<TicketTemplateAnimationView>(view);
		}

		@Override public void handleMessage(Message msg)
		{
			TicketTemplateAnimationView view = reference.get();

			if (view != null)
			{

				switch (msg.what)
				{
				case SHOW_TEMPLATE:
					// A null section clears the template, as clearTemplate does.
					view.setNewTemplate((TicketSection) msg.obj);
					break;

				default:
					break;
				}
			}

			super.handleMessage(msg);
		}
	}
}
