/*
 * Keeps the activity registered by the main activity in a static field, so any code can fetch it
 * with getCurrActivity; it is null before that activity's onCreate and after its onDestroy. On a
 * low-memory callback it asks native code to release memory, clears the TTF font data held by
 * AFBitmap and requests garbage collection.
 */
package jp.ne.obbelor.amblib;

import android.app.Activity;
import android.app.Application;

import jp.ne.obbelor.framework.AFBitmap;

/**
 * AMBApplication
 */
public class AMBApplication extends Application {
    /** current activity */
    private static Activity _currActivity = null;

    /**
     * 現在のアクティビティを設定
     */
    public void setCurrActivity(Activity act) {
        _currActivity = act;
    }

    /**
     * 現在のアクティビティを取得
     */
    public static Activity getCurrActivity() {
        return _currActivity;
    }

    public native void nativeOnTerminate();

    @Override
    public void onLowMemory() {
        try {
            nativeOnLowMemory();
        } catch (Exception e) {
            // NOP
        }
        // TTFフォントクリア
        AFBitmap.clearTTF();
        // GC
        System.gc();
        super.onLowMemory();
    }
    private native void nativeOnLowMemory();
}
