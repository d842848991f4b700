/*
 * Hosts the game. onCreate registers the activity with AMBApplication, records the UI thread for
 * AFUiHandler, starts the native glue, creates the GL view, registers the GUI layer and starts
 * in-app billing. onDestroy undoes these in reverse order and then kills the process. Rendering
 * runs continuously only after the window gains focus, and creation and pause switch it back to
 * on-demand. The back key goes either to native code on the GL thread or to a quit dialog,
 * depending on activateKeyEventHook.
 */
package jp.ne.obbelor.amblib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.gui.AFGuiUnit;
import jp.ne.obbelor.framework.helper.AFUiHandler;
import jp.ne.obbelor.framework.iab.AFIABManager;

/**
 * AMBMainActivity
 */
public class AMBMainActivity extends Activity {
    /** keyevent hook */
    private boolean _keyEventHook = false;
    /** gl surface view */
    private GLSurfaceView _glView;

    /**
     * コンストラクタ
     */
    public AMBMainActivity() {
    }

    /**
     * アクティビティのキーイベントフックをON
     */
    protected void activateKeyEventHook() {
        // Once set, back-key presses go to native code instead of the built-in quit dialog;
        // nothing here resets the flag.
        _keyEventHook = true;
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AMBApplication) getApplication()).setCurrActivity(this);

        AFUiHandler.setUiThread(Thread.currentThread());

        AFNativeGlue.initiate(this);

        // ボリュームコントロールストリーム設定
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create view
        _glView = new AMBGlSurfaceView(getApplicationContext());
        // Starts on-demand, so nothing is drawn continuously until onWindowFocusChanged reports
        // focus.
        _glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // [Memo] honeycomb以降の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The EGL context is dropped on pause, so after resume the renderer gets a new GL
            // object and AMBGlRenderer re-runs native init.
            _glView.setPreserveEGLContextOnPause(false);
        }
        setContentView(_glView);

        AFGuiUnit.registerLayer(this);
        AFIABManager pBilling = AFIABManager.getSingleton();
        pBilling.initiate(this);
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The loading view is shown on every resume; this class never hides it.
        AFGuiUnit.setLoadingViewVisible(true);
        _glView.onResume();
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Continuous rendering stops on pause and restarts only when focus returns.
        _glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        _glView.onPause();
        // GC
        System.gc();
    }

    @Override
    protected void onDestroy() {
        AFIABManager billing = AFIABManager.getSingleton();
        billing.terminate();

        AFGuiUnit.unregister();

        AFNativeGlue.terminate();

        AFUiHandler.setUiThread(null);

        ((AMBApplication) getApplication()).setCurrActivity(null);
        super.onDestroy();
        // Because the process is killed after teardown, no static or native state carries over to
        // the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus == true) {
            _glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * キーイベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (_keyEventHook) {
            // Only ACTION_DOWN is intercepted; the matching ACTION_UP and other actions get
            // default handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.dispatchKeyEvent(event);
            }
            int keyCode = event.getKeyCode();
            // Only the back key is queued to native code on the GL thread and consumed; any other
            // key falls through to super.
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // キューに入れる
                _glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnKeyPressed(keyCode);
                    }
                });
                return true;
            }
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back-key down is left to default handling; the dialog opens on release.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    pushedBackKey();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    private native void nativeOnKeyPressed(int keyCode);

    protected void pushedBackKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener exitGameListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shutdown();
            }
        };
        // Texts are looked up by key through AFNativeGlue.localizedString. The positive button
        // dismisses the dialog and calls shutdown; the negative one only dismisses it.
        builder.setPositiveButton(AFNativeGlue.localizedString("AJ_MAc_QuitYes"), exitGameListener);
        DialogInterface.OnClickListener doNothingListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton(AFNativeGlue.localizedString("AJ_MAc_QuitNo"), doNothingListener);
        builder.setIcon(getApplicationInfo().icon);
        builder.setTitle(AFNativeGlue.localizedString("AJ_MAc_QuitMessage"));
        builder.show();
    }

    /**
     * アプリをシャットダウン
     */
    public void shutdown() {
        // キューに入れる
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // ApplicationのnativeOnTerminate結果を待ってから
                ((AMBApplication) getApplication()).nativeOnTerminate();
                // シャットダウン
                finish();
            }
        };
        // Queued on the GL thread, so native termination runs after any input already queued.
        // finish() is then called from the GL thread, after nativeOnTerminate returns.
        _glView.queueEvent(run);
    }
}
