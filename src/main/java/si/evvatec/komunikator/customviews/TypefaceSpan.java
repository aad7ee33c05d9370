/*
 * Span that sets one font from the app's assets on the text it covers, for both measuring and
 * drawing. The constructor looks the font up in a static cache and loads the file only on a miss,
 * so spans for the same name share one Typeface.
 */
package si.evvatec.komunikator.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Sets the font assets/fonts/<name>.otf on the text it covers. Each font is loaded once.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	/**
	 * Shared by every span and keyed by font name; the constructor synchronizes on it, so two
	 * spans built at once load a font only once.
	 */
	private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

	private final Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		synchronized (sTypefaceCache) {
			Typeface typeface = sTypefaceCache.get(typefaceName);
			if (typeface == null) {
				// A name such as "Light" loads fonts/Light.otf through the application context's
				// assets.
				typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
						String.format("fonts/%s.otf", typefaceName));
				sTypefaceCache.put(typefaceName, typeface);
			}
			mTypeface = typeface;
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(mTypeface);
		// Keeps the text sharp when the font is scaled.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		// Drawing sets the same typeface and flag as measuring, so the widths measured for layout
		// match the text that is drawn.
		updateMeasureState(paint);
	}
}
