/*
 * Checks that AFGuiUnit's static calls, made from a non-main thread, end up as changes to
 * MainActivity's content on the main thread. Views and widgets go onto the GUI layer, and the
 * loading overlay is shown or hidden.
 */
package jp.ne.obbelor.framework.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AFGuiUnitTest {

    /**
     * Runs r on a fresh thread as the engine would, waits for it, then drains the main looper so
     * that anything it posted has run before the assertions.
     */
    private static void engine(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void viewsAndWidgetsOnTheGuiLayerAndTheLoadingOverlay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The test treats content child 1 as the GUI layer and child 2 as the loading overlay.
        ViewGroup layer = (ViewGroup) content.getChildAt(1);
        View loading = content.getChildAt(2);
        View view = new View(activity);
        // A one-element array lets the lambda hand the widget back to the test thread.
        AFPullDown[] widget = new AFPullDown[1];
        engine(() -> {
            AFGuiUnit.setLoadingViewVisible(false);
            AFGuiUnit.addGuiView(view);
            widget[0] = AFGuiUnit.createPullDown(10, 20, 100, 40);
            widget[0].realize();
        });
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(2, layer.getChildCount());
        assertSame(view, layer.getChildAt(0));
        View spinner = widget[0].getViews()[0];
        assertSame(spinner, layer.getChildAt(1));
        // The margins and width come from the createPullDown arguments (10, 20, 100).
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) spinner.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(100, lp.width);

        engine(() -> widget[0].setVisible(false));
        assertEquals(View.GONE, spinner.getVisibility());
        engine(() -> {
            widget[0].setVisible(true);
            AFGuiUnit.removeGuiView(view);
            AFGuiUnit.setLoadingViewVisible(true);
        });
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertNull(view.getParent());
        // removeGuiView also accepts a widget and removes its views; the plain view was already
        // removed, so the layer ends empty.
        engine(() -> AFGuiUnit.removeGuiView(widget[0]));
        assertEquals(0, layer.getChildCount());
    }
}
