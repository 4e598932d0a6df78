/*
 * Draws a single line of text as a Drawable. The setters change one shared TextPaint and call
 * invalidateSelf so that a host view redraws. draw centres the text in the current bounds, and the
 * intrinsic size comes from measuring the same paint, so the reported size follows the latest
 * text, size and typeface.
 */
package jp.dorravel.loc.torsania.app.util.font;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws one line of text centred in its bounds. Its intrinsic size is the measured
 * text, so an ImageView shows it at text size.
 */
public class TextDrawable extends Drawable {
	private final Context mContext;
	private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private CharSequence mText = "";

	public TextDrawable(Context context) {
		mContext = context;
		// Centre alignment makes the x given to drawText the middle of the text, which is why draw
		// passes exactCenterX.
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(CharSequence text) {
		mText = (text == null) ? "" : text;
		invalidateSelf();
	}

	/**
	 * The size is in scaled pixels (sp), as with TextView.setTextSize.
	 */
	public void setTextSize(float size) {
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				mContext.getResources().getDisplayMetrics()));
		invalidateSelf();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidateSelf();
	}

	public void setTypeface(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		// Centres the glyph box, from ascent to descent, on the middle of the bounds: with ascent
		// -20, descent 5 and a centre of 50, the baseline is 57.5, so the text spans 37.5 to 62.5.
		float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
		canvas.drawText(mText, 0, mText.length(), bounds.exactCenterX(), baseline, mTextPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) Math.ceil(mTextPaint.measureText(mText, 0, mText.length()));
	}

	@Override
	public int getIntrinsicHeight() {
		// The height is the paint's recommended line spacing at the current size and typeface.
		return mTextPaint.getFontMetricsInt(null);
	}

	@Override
	public void setAlpha(int alpha) {
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mTextPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
