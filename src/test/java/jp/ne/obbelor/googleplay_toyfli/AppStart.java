/*
 * Drives the activity through setup, gives it window focus and drains the main looper, so queued
 * work has run before the view tree under the content frame is printed and the decor view is drawn
 * into an ARGB bitmap of its own size.
 */
package jp.ne.obbelor.googleplay_toyfli;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): launches MainActivity with Robolectric as its Android host, prints
 * the views on screen and saves a screenshot to target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("On screen:");
        print(activity.findViewById(android.R.id.content), "  ");

        // createBitmap throws if layout left the decor view with zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Only TextViews and their subclasses, such as buttons, get their text printed in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first walk; each level adds two spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
