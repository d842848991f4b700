/*
 * Checks the engine-facing GUI, a select list and a text field with its edit dialog, against a
 * launched MainActivity. Engine-side calls run through engine(), which makes them from a worker
 * thread and then drains the main looper so work they posted to the UI has run. Results are read
 * from dialogs, views and EngineLog. ShadowLog is cleared between text-edit rounds so that each
 * await matches only the newest call.
 */
package jp.ne.obbelor.amblib.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AMBGuiTest {

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs r on another thread, as the engine does, and lets the UI thread catch up. */
    private static void engine(Runnable r) throws InterruptedException {
        // Joining before idling ensures that everything r posted is already queued when the main
        // looper is drained.
        Thread t = new Thread(r);
        t.start();
        t.join();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void selectListShowsItemsAndSendsTheChoice() throws Exception {
        engine(() -> {
            // Two items are added; clicking index 1 must send nativeOnClick(1) and close the
            // dialog.
            AMBSelectList list = new AMBSelectList();
            list.addItem("Red");
            list.addItem("Blue");
            list.show();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Blue", items.getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        assertEquals("nativeOnClick(1)", EngineLog.await("nativeOnClick("));
        assertFalse(dialog.isShowing());
    }

    private static Dialog open(TextView field) {
        // A tap, down at (5,5) at time 0 and up at (6,6) 9 ms later, must open a showing
        // AMBTextEditDialog.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 6, 6, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AMBTextEditDialog && dialog.isShowing());
        return dialog;
    }

    private static void ended(Dialog dialog, TextView field, String text) {
        assertEquals("nativeTextEditEnded(0x10)", EngineLog.await("nativeTextEditEnded("));
        assertFalse(dialog.isShowing());
        assertEquals(text, field.getText().toString());
        // Clears the log so the next round's await for nativeTextEditEnded cannot match this
        // round's entry.
        ShadowLog.clear();
    }

    @Test
    public void textFieldAndItsEditDialog() throws Exception {
        // A one-element array carries the handle out of the lambda, since a lambda can only
        // capture effectively final locals.
        AMBTextEdit[] edit = new AMBTextEdit[1];
        engine(() -> {
            // Uses handle "0x10"; the asserts below tie 10 to the left margin and 200 to the
            // width.
            edit[0] = AMBTextEdit.alloc("0x10", 10, 20, 200, 50, false);
            AMBTextEdit.setText(edit[0], "hello");
        });
        Field textView = AMBTextEdit.class.getDeclaredField("_textView");
        textView.setAccessible(true);
        TextView field = (TextView) textView.get(edit[0]);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) field.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(200, lp.width);
        // The layer is captured now so that release can later be checked to empty it.
        ViewGroup layer = (ViewGroup) field.getParent();
        assertEquals("hello", AMBTextEdit.getText(edit[0]));

        Dialog dialog = open(field);
        // Opening first asks the engine for CSV format parameters.
        assertEquals("nativeGetCsvFormatParams(0x10)", EngineLog.await("nativeGetCsvFormatParams("));
        // Advances the main looper clock by 200 ms so delayed posts run before nativeTextEditBegan
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("nativeTextEditBegan(0x10)", EngineLog.await("nativeTextEditBegan("));
        EditText editText = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("hello", editText.getText().toString());
        editText.setText("hi");
        // Each change is reported with the new contents.
        assertEquals("nativeTextEditChanged(0x10,hi)", EngineLog.await("nativeTextEditChanged("));
        Button done = find(dialog.getWindow().getDecorView(), Button.class);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        ended(dialog, field, "hi");

        // The second round ends through the keyboard's Done action, which also sends
        // nativeTextEditReturn.
        dialog = open(field);
        editText = find(dialog.getWindow().getDecorView(), EditText.class);
        editText.setText("go");
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EngineLog.await("nativeTextEditReturn(0x10)");
        ended(dialog, field, "go");

        // The third round ends with a back key-up seen before the IME, and the typed text still
        // reaches the field.
        dialog = open(field);
        editText = find(dialog.getWindow().getDecorView(), EditText.class);
        editText.setText("back");
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ended(dialog, field, "back");

        // Releasing the handle must detach the field and leave its layer empty.
        AMBTextEdit.release(edit[0]);
        ShadowLooper.idleMainLooper();
        assertNull(field.getParent());
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void passwordModeKeepsEachKeyboardAndMasksItsText() throws Exception {
        // Built directly on the application context with handle "0x10" and a null third argument;
        // only its private converters are called.
        AMBTextEditDialog dialog = new AMBTextEditDialog(RuntimeEnvironment.getApplication(), "0x10", null);
        Method keyboard = AMBTextEditDialog.class.getDeclaredMethod("convertInputType", int.class, boolean.class);
        Method password = AMBTextEditDialog.class.getDeclaredMethod("convertInputMode", int.class, int.class);
        keyboard.setAccessible(true);
        password.setAccessible(true);
        int text = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        // Keyboard types 0 to 3, converted with false and then with mode 1, must each get a
        // password variation: signed number for type 1, text for the rest.
        int[] expected = {text, number, text, text};
        for (int type = 0; type < expected.length; type++) {
            assertEquals(expected[type], password.invoke(dialog, 1, keyboard.invoke(dialog, type, false)));
        }
    }
}
