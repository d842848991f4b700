/*
 * Drives a fully set-up MainActivity under Robolectric and checks what reaches the native engine,
 * as read from EngineLog's logged call strings. Each test dispatches touch, key, low-memory or
 * lifecycle events and then waits with EngineLog.await or awaitFinishing, because engine calls and
 * finishing can land after the dispatch returns. Private state, the _keyEventHook flag and
 * AFBitmap's static _ttfCache, is reached by reflection to force or observe conditions.
 */
package jp.ne.obbelor.amblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.framework.AFBitmap;
import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.gui.AFGuiUnit;
import jp.ne.obbelor.framework.iab.AFIABManager;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AMBMainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start, resume and visible, so it has a window
        // for key and touch dispatch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Builds a MotionEvent from x,y pairs, one pointer per pair with ids 0, 1 and so on. For
     * example, xy = 10,20,30,40 gives id 0 at (10,20) and id 1 at (30,40).
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0 and precision is 1; the remaining state, device, edge, source
        // and flag fields are 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Keeps only nativeTouch entries, so other engine calls in the log do not disturb the ordered
     * comparison.
     */
    private static List<String> touchCalls() {
        List<String> calls = new ArrayList<>();
        for (String call : EngineLog.calls()) {
            if (call.startsWith("nativeTouch")) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Test
    public void touchesOnTheGlViewReachTheEngine() {
        // Hides the loading view and drains the main looper so the touches are dispatched with it
        // gone.
        AFGuiUnit.setLoadingViewVisible(false);
        ShadowLooper.idleMainLooper();
        // Sets pointer index 1 in the action's index bits (1 << 8 = 0x100), so POINTER_DOWN and
        // POINTER_UP apply to the second pointer.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 10, 20, 30, 40));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer1, 11, 21, 31, 41));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 7, 8));
        // Waits for the last expected call before comparing the whole list.
        EngineLog.await("nativeTouchCancel(");
        // Down and up events report only their own pointer, as id and six-decimal coordinates.
        // Move and cancel send all of the event's pointers, logged as a count with array lengths.
        assertEquals(Arrays.asList("nativeTouchDown(0,10.000000,20.000000)",
                "nativeTouchDown(1,30.000000,40.000000)",
                "nativeTouchMove(2,ints[2],doubles[2],doubles[2])",
                "nativeTouchUp(1,31.000000,41.000000)",
                "nativeTouchUp(0,12.000000,22.000000)", "nativeTouchDown(0,5.000000,6.000000)",
                "nativeTouchCancel(1,ints[1],doubles[1],doubles[1])"), touchCalls());
    }

    @Test
    public void backKeyGoesToTheEngineWhileHooked() {
        // With the hook at its launch value, back key-down is consumed and forwarded as key code
        // 4, KEYCODE_BACK.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("nativeOnKeyPressed(4)", EngineLog.await("nativeOnKeyPressed("));
        // The matching key-up must neither finish the activity nor open the quit dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backKeyWithoutHookAsksToQuitAndYesShutsDown() throws Exception {
        // Reflection on AMBMainActivity, which MainActivity extends, forces the private hook flag
        // off.
        Field hook = AMBMainActivity.class.getDeclaredField("_keyEventHook");
        hook.setAccessible(true);
        hook.set(activity, false);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit the game?", shadowOf(dialog).getTitle().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // No only dismisses the dialog, so a second back press can open it again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Yes must log nativeOnTerminate and then finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EngineLog.await("nativeOnTerminate()");
        awaitFinishing();
    }

    @Test
    public void shutdownApplicationFromTheEngineFinishes() {
        // An engine-side shutdown must end the same way as the dialog's Yes.
        AFNativeGlue.shutdownApplication();
        EngineLog.await("nativeOnTerminate()");
        awaitFinishing();
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), draining the main looper each time, and
     * fails if the activity is still not finishing.
     */
    private void awaitFinishing() {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowMemoryTellsTheEngineAndClearsFonts() throws Exception {
        // Renders one string so the static font cache is filled before low memory is raised.
        AFBitmap.createWithString("A", "dejavu.ttf", 20, (short) 0, true, (short) 1, -1, -1, 1, 0);
        Field cache = AFBitmap.class.getDeclaredField("_ttfCache");
        cache.setAccessible(true);
        assertFalse(cache.get(null) == null);
        // Low memory is raised on the application, and the cache must then read null.
        activity.getApplication().onLowMemory();
        assertEquals("nativeOnLowMemory()", EngineLog.await("nativeOnLowMemory("));
        assertNull(cache.get(null));
    }

    @Test
    public void destroyReleasesBillingGuiLayerAndGlue() {
        View widget = new View(activity);
        AFGuiUnit.addGuiView(widget);
        // Drains the main looper so a posted add has placed the widget before its parent is read.
        ShadowLooper.idleMainLooper();
        ViewGroup layer = (ViewGroup) widget.getParent();
        // After pause, stop and destroy, the layer must be empty, billing disposed and the current
        // activity cleared.
        controller.pause().stop().destroy();
        assertNull(widget.getParent());
        assertEquals(0, layer.getChildCount());
        assertTrue(AFIABManager.getSingleton().isDisposed());
        assertNull(AMBApplication.getCurrActivity());
    }
}
