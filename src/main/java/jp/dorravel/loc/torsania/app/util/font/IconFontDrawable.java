/*
 * Shows one icon glyph from a font file as text. The font file becomes the typeface, the
 * hexadecimal code point becomes a one-character string, and icon size and colour become text size
 * and colour. The path, code and size are also kept for the getters.
 */
package jp.dorravel.loc.torsania.app.util.font;

import android.content.Context;
import android.graphics.Typeface;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class IconFontDrawable extends TextDrawable {
	private String mFontFilePath;
	private String mUnicode;
	private float mSize;

	public IconFontDrawable(Context context) {
		super(context);
	}

	public IconFontDrawable(Context context, String fontFilePath) {
		super(context);
		setFontFilePath(fontFilePath);
	}

	public void setFontFilePath(String path) {
		// A null or empty path leaves the current typeface and stored path unchanged.
		if (path == null || path.isEmpty()) {
			AppLog.logd(AppLogChannel.DEBUG, "font file path is empty or null");
			return;
		}
		mFontFilePath = path;

		Typeface typeface = Typeface.createFromFile(path);
		setTypeface(typeface);
	}

	// unicode is a hexadecimal code point string
	public void setIcon(String unicode) {
		mUnicode = unicode;

		try {
			// For example, "e900" parses to 59648 and becomes the single character U+E900. A
			// non-hex or empty string is logged and leaves the text unchanged, though mUnicode has
			// already been updated.
			String str = String.valueOf((char) Integer.parseInt(unicode, 16));
			this.setText(str);
		} catch (Exception e) {
			AppLog.logd(AppLogChannel.DEBUG, "setIcon Exception : " + e);
		}
	}

	public void setIconSize(float size) {
		mSize = size;
		this.setTextSize(size);
	}

	public void setIconColor(int color) {
		this.setTextColor(color);
	}

	public String getFontFilePath() {
		return mFontFilePath;
	}

	public String getIconUnicode() {
		return mUnicode;
	}

	public float getIconSize() {
		return mSize;
	}
}
