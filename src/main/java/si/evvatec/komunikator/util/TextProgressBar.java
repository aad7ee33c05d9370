/*
 * Progress bar that draws a text string over itself, centred by its measured glyph bounds. The
 * setters change the text, size or colour and call invalidate so the next onDraw shows the change.
 * setText and onDraw both synchronize on the view, so the text cannot change halfway through a
 * draw.
 */
package si.evvatec.komunikator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that draws its text centred over the bar.
 */
public class TextProgressBar extends ProgressBar
{
	private String text = "";
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect bounds = new Rect();

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Synchronized with onDraw; a null text would make onDraw throw on text.length().
	 */
	public synchronized void setText(String text)
	{
		this.text = text;
		invalidate();
	}

	public String getText()
	{
		return text;
	}

	public void setTextSize(float size)
	{
		textPaint.setTextSize(size);
		invalidate();
	}

	public void setTextColor(int color)
	{
		textPaint.setColor(color);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres the glyph box horizontally; bounds.left is the glyphs' offset from the drawing
		// origin, e.g. width 200, text width 50 and left 2 give x = 73.
		float x = (getWidth() - bounds.width()) / 2f - bounds.left;
		// y is the baseline: width 40, text height 12 and bounds.bottom 2 give y = 24, so the box
		// runs from 14 to 26 and its middle is at 20, the view's middle.
		float y = (getHeight() + bounds.height()) / 2f - bounds.bottom;
		canvas.drawText(text, x, y, textPaint);
	}
}
