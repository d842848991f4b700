/*
 * Checks AFPullDown, a Spinner on the GUI layer. Items added before realize are shown, and the
 * initial selection sends nothing to the engine. A choice made through the dropdown is reported
 * with the widget's hashCode and index. setSelectedItem called from another thread changes the
 * selection once the main looper runs.
 */
package jp.ne.obbelor.framework.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AFPullDownTest {

    @Test
    public void itemsShownAndOnlyUserChoicesReachTheEngine() throws InterruptedException {
        // otherwise Robolectric's setSelection also calls the listener itself
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property must be set before the activity and spinner are built.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AFPullDown pullDown = AFGuiUnit.createPullDown(40, 30, 240, 40);
        pullDown.addItem("Easy");
        pullDown.addItem("Normal");
        pullDown.addItem("Hard");
        pullDown.realize();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = (Spinner) pullDown.getViews()[0];
        // The spinner's parent must be the GUI layer, content child 1.
        assertSame(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1), spinner.getParent());
        assertEquals(3, spinner.getCount());
        assertEquals("Easy", ((TextView) spinner.getSelectedView()).getText().toString());
        assertTrue(spinner.isFocusable());
        // Showing the first item at start must not count as a selection.
        assertFalse(EngineLog.calls().toString().contains("nativeOnItemSelected"));

        // performClick opens the choices as an AlertDialog; item index 2 is "Hard".
        assertTrue(spinner.performClick());
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Normal", choices.getAdapter().getItem(1));
        choices.clickOnItem(2);
        assertEquals("nativeOnItemSelected(" + pullDown.hashCode() + ",2)", EngineLog.await("nativeOnItemSelected("));
        assertEquals("Hard", ((TextView) spinner.getSelectedView()).getText().toString());
        // setSelectedItem is called off the main thread, so the looper is drained before the
        // change is checked.
        Thread engine = new Thread(() -> pullDown.setSelectedItem(1));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Normal", ((TextView) spinner.getSelectedView()).getText().toString());
    }
}
