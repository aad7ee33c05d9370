/*
 * ImageView that clips its drawing to the largest circle that fits its current size, so a square
 * image shows as a disc and the corners stay unpainted.
 */
package si.evvatec.komunikator.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to the largest circle that fits the view.
 */
public class RoundedImageView extends ImageView {
	/**
	 * Reused on every draw so onDraw creates no new Path; reset clears the previous circle first.
	 */
	private final Path mClip = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClip.reset();
		// The centre is the view centre and the radius is half the shorter side, e.g. a 100x60
		// view gets a circle of radius 30 at (50, 30).
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore bracket the clip, so it covers only what super.onDraw paints and not
		// later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
