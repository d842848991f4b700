/*
 * Drives native rendering from the GL thread. onSurfaceChanged runs native initialisation once per
 * GL context, and onDrawFrame throttles frames so each native frame starts at least
 * AFNativeGlue.getFrameInterval() milliseconds after the previous one.
 */
package jp.ne.obbelor.amblib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.ne.obbelor.framework.AFNativeGlue;

/**
 * AMBGlRenderer
 */
public class AMBGlRenderer implements GLSurfaceView.Renderer {
    /** gl context */
    private GL10 _glContext;
    /** start time */
    private long _startTime;

    /**
     * コンストラクター
     */
    public AMBGlRenderer() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
         _startTime = System.currentTimeMillis();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Native init runs only when a different GL object arrives, so a size change on the same
        // context does not re-run it.
        if (_glContext != gl) {
            _glContext = gl;
            nativeInit(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Time since the previous frame started; e.g. an interval of 33 and dt of 10 sleeps 23 ms.
        // If the sleep is interrupted the frame is skipped and _startTime is kept, so the next
        // call measures from the same point.
        long dt = System.currentTimeMillis() - _startTime;
        if(dt < AFNativeGlue.getFrameInterval()) {
            try {
                Thread.sleep(AFNativeGlue.getFrameInterval() - dt);
            } catch (Exception e) {
                // NOP
                return;
            }
        }
        _startTime = System.currentTimeMillis();
        nativeExec();
    }

    private native void nativeInit(int width, int height);
    private native void nativeExec();
}
