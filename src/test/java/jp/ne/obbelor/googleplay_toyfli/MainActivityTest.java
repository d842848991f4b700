/*
 * Checks the screen MainActivity builds at launch and its start-up state. The content frame must
 * hold three children in drawing order: the GL surface, a FrameLayout layer above it, and a
 * visible loading view on top. The activity must also be registered as current, the purchase
 * manager must still be live, and the engine must receive its resume call.
 */
package jp.ne.obbelor.googleplay_toyfli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.amblib.AMBApplication;
import jp.ne.obbelor.amblib.AMBGlSurfaceView;
import jp.ne.obbelor.framework.gui.AFLoadingView;
import jp.ne.obbelor.framework.iab.AFIABManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsGlViewGuiLayerAndLoadingOverlay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // FrameLayout draws children in index order, so the order checked here is also the
        // stacking order.
        assertEquals(3, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof AMBGlSurfaceView);
        assertTrue(content.getChildAt(1) instanceof FrameLayout);
        View loading = content.getChildAt(2);
        assertTrue(loading instanceof AFLoadingView);
        assertEquals(View.VISIBLE, loading.getVisibility());

        assertSame(activity, AMBApplication.getCurrActivity());
        assertFalse(AFIABManager.getSingleton().isDisposed());
        // Blocks until the engine's resume call appears in EngineLog.
        EngineLog.await("nativeResume(");
    }
}
