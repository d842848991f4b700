/*
 * Renders text, possibly several lines, into a new ARGB_8888 Bitmap sized to fit it. The font
 * comes from an asset .ttf file or else from a system family of that name. Asset typefaces stay in
 * a lazily created static map until clearTTF empties it. createWithString measures every line with
 * one paint, then draws each line with fill, stroke or both, chosen by a bit mask.
 */
package jp.ne.obbelor.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obbelor.framework.helper.AFUtil;

public class AFBitmap {

	public static final short kTextAlignmentLeft    = 0;
	public static final short kTextAlignmentCenter  = 1;
	public static final short kTextAlignmentRight   = 2;

	public static final short kDrawModeFill   = 1;
	public static final short kDrawModeStroke = 1 << 1;
	public static final short kDrawModeFillStroke = kDrawModeFill | kDrawModeStroke;

	/**
	 * Only names ending in ".ttf" are looked up as assets; any other name returns null, so the
	 * caller falls back to a system family. A failed load is logged in debug mode but not cached,
	 * so it is tried again on every call.
	 */
	private static Typeface loadTTF(String ttfName) {
		Typeface face = null;
		if (ttfName != null && ttfName.endsWith(".ttf")) {
			if (_ttfCache != null) {
				face = _ttfCache.get(ttfName);
			}
			if (face == null) {
				try {
					face = Typeface.createFromAsset(AFNativeGlue.getAssetManager(), ttfName);
					if (_ttfCache == null) {
						_ttfCache = new HashMap<String, Typeface>();
					}
					_ttfCache.put(ttfName, face);
				}
				catch (Exception e) {
					if (AFUtil.getDebugMode()) {
						AFUtil.logError("error to create ttf type face: " + ttfName);
					}
				}
			}
		}
		return face;
	}

	public static void clearTTF() {
		if (_ttfCache != null) {
			_ttfCache.clear();
		}
		// Nulling the map lets the next loadTTF create it again.
		_ttfCache = null;
	}

	public static Bitmap createWithString(String string, String fontName, float fontSize, short textAlignment, boolean shouldAntiAlias, short drawMode, int fillColor, int strokeColor, float lineWidth, float displayWidth) {
		Typeface tf = loadTTF(fontName);
		if (tf == null) {
			tf = Typeface.create(fontName, Typeface.NORMAL);
		}
		TextPaint paint = new TextPaint();
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(shouldAntiAlias);
		paint.setStrokeWidth(lineWidth);
		switch (textAlignment) {
		case kTextAlignmentRight:
			paint.setTextAlign(Paint.Align.RIGHT);
			break;
		case kTextAlignmentCenter:
			paint.setTextAlign(Paint.Align.CENTER);
			break;
		case kTextAlignmentLeft:
		default:
			paint.setTextAlign(Paint.Align.LEFT);
			break;
		}
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		if (displayWidth > 0) {
			// Ellipsizing cuts the end of the whole string, before it is split into lines, to fit
			// displayWidth; zero or a negative width turns it off.
			string = TextUtils.ellipsize(string, paint, displayWidth, TextUtils.TruncateAt.END).toString();
		}
		// split drops trailing empty lines, so "a\n" gives one line; an empty string gives width 0
		// and a null result.
		String[] strings = string.split("\n");
		Paint.FontMetricsInt mtr = paint.getFontMetricsInt();
		// Every line gets the font's full top-to-bottom height: with top -30 and bottom 8, lines
		// are 38 high and three lines make a 114-pixel bitmap.
		int lineHeight = mtr.bottom - mtr.top;

		int width = 0, height = 0;
		for (String str : strings) {
			int w = (int)Math.ceil(paint.measureText(str));
			if (w > width) {
				width = w;
			}
			height += lineHeight;
		}

		Bitmap bitmap = null;
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			float textsX = 0;
			// The x anchor matches the paint alignment set above: right-aligned text ends at the
			// right edge, and centered text centers on half the width.
			switch (textAlignment) {
			case kTextAlignmentRight:
				textsX = width;
				break;
			case kTextAlignmentCenter:
				textsX = width * 0.5f;
				break;
			case kTextAlignmentLeft:
			default:
				break;
			}
			for (int i=0; i<strings.length; ++i) {
				// Baselines sit at -top plus one line height per line; with top -30 and height 38
				// they fall at 30, 68 and 106.
				float itemY = -mtr.top + lineHeight*i;
				if ((drawMode & kDrawModeFill) != 0) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(fillColor);
					c.drawText(strings[i], textsX, itemY, paint);
				}
				// Stroke is drawn after fill, so the outline lies over the glyphs; a mode of 0
				// draws nothing but still returns a blank bitmap.
				if ((drawMode & kDrawModeStroke) != 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(strokeColor);
					c.drawText(strings[i], textsX, itemY, paint);
				}
			}
		}
		return bitmap;
	}

	private static Map<String, Typeface> _ttfCache;
}
