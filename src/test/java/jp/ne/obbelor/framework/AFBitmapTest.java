/*
 * Renders strings with AFBitmap.createWithString at size 40 in RED and BLUE and inspects the
 * pixels. It reads line count from height, colours by exact match, and inked columns for alignment
 * and ellipsis. launch measures the asset font's line height at the same size, so heights can be
 * checked as whole multiples of it.
 */
package jp.ne.obbelor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AFBitmapTest {
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    private int lineHeight;

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Paint paint = new Paint();
        paint.setTypeface(Typeface.createFromAsset(AFNativeGlue.getAssetManager(), "dejavu.ttf"));
        paint.setTextSize(40);
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        // One line is bottom minus top of the font metrics, the unit for every height check.
        lineHeight = m.bottom - m.top;
    }

    private static Bitmap text(String s, String font, int align, int mode, float displayWidth) {
        return AFBitmap.createWithString(s, font, 40, (short) align, false, (short) mode, RED, BLUE, 2, displayWidth);
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** Leftmost and rightmost inked columns within the rows [y0, y1). */
    private static int[] ink(Bitmap b, int y0, int y1) {
        // Starts at {width, -1}, so a band with no ink reports -1 as its right column.
        int[] r = {b.getWidth(), -1};
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) != 0) {
                    r[0] = Math.min(r[0], x);
                    r[1] = Math.max(r[1], x);
                }
            }
        }
        return r;
    }

    @Test
    public void textIsDrawnInFillAndStrokeColoursOneLineHeightPerLine() {
        // Mode 3 draws both colours, mode 1 only RED and mode 2 only BLUE; three lines give three
        // line heights.
        Bitmap b = text("HI\nWORLD\nA", "dejavu.ttf", 0, 3, 0);
        assertEquals(3 * lineHeight, b.getHeight());
        assertTrue(count(b, RED) > 20);
        assertTrue(count(b, BLUE) > 20);
        for (int line = 0; line < 3; line++) {
            assertTrue(ink(b, line * lineHeight, (line + 1) * lineHeight)[1] >= 0);
        }
        Bitmap fill = text("HI", "dejavu.ttf", 0, 1, 0);
        assertEquals(lineHeight, fill.getHeight());
        assertEquals(0, count(fill, BLUE));
        Bitmap stroke = text("HI", "dejavu.ttf", 0, 2, 0);
        assertEquals(0, count(stroke, RED));
        assertTrue(count(stroke, BLUE) > 20);
        // A trailing newline adds no line, and an empty string yields null instead of a bitmap.
        assertEquals(1, text("A\n", "dejavu.ttf", 0, 1, 0).getHeight() / lineHeight);
        assertNull(text("", "dejavu.ttf", 0, 1, 0));
    }

    @Test
    public void shortLineFollowsTheAlignment() {
        for (int align = 0; align < 3; align++) {
            // The long second line sets the width, so the short first line's margins show the
            // alignment: 0 left, 1 centred within 3 px, 2 right.
            Bitmap b = text("I\nWWWWW", "dejavu.ttf", align, 1, 0);
            int[] i = ink(b, 0, lineHeight);
            int left = i[0], right = b.getWidth() - 1 - i[1];
            if (align == 0) {
                assertTrue(left < 10 && right > b.getWidth() / 2);
            } else if (align == 1) {
                assertTrue(Math.abs(left - right) <= 3);
            } else {
                assertTrue(right < 10 && left > b.getWidth() / 2);
            }
        }
    }

    @Test
    public void ellipsisCutsToTheDisplayWidth() {
        int full = text("ABCDEFGHIJKLMNOP", "dejavu.ttf", 0, 1, 0).getWidth();
        // A display width of 150 cuts the line that is over 300 px wide to at most 150 px, with
        // ink still reaching past column 100.
        Bitmap cut = text("ABCDEFGHIJKLMNOP", "dejavu.ttf", 0, 1, 150);
        assertTrue(full > 300);
        assertTrue(cut.getWidth() <= 150 && cut.getWidth() > 100);
        assertTrue(ink(cut, 0, lineHeight)[1] > 100);
    }

    @Test
    public void fontFromAssetsOrTheSystem() {
        int asset = text("WWW", "dejavu.ttf", 0, 1, 0).getWidth();
        int system = text("WWW", "sans-serif", 0, 1, 0).getWidth();
        // An unknown file falls back to the same face as sans-serif, which differs in width from
        // the asset font.
        assertNotEquals(asset, system);
        assertEquals(system, text("WWW", "missing.ttf", 0, 1, 0).getWidth());
        // After the font cache is cleared, the asset font must load again with the same width.
        AFBitmap.clearTTF();
        assertEquals(asset, text("WWW", "dejavu.ttf", 0, 1, 0).getWidth());
    }
}
