/*
 * Sets up a GLES 1.x surface wired to AMBGlRenderer and passes lifecycle and touch input to native
 * code. Each touch handler copies pointer ids and coordinates out of the MotionEvent on the UI
 * thread. It then queues a Runnable, so the native call runs on the GL thread in the order the
 * events arrived. Down and pointer-down both map to nativeTouchDown, and up and pointer-up to
 * nativeTouchUp. Move and cancel send every current pointer at once.
 */
package jp.ne.obbelor.amblib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import jp.ne.obbelor.framework.helper.AFUtil;

/**
 * AMBGlSurfaceView
 */
public class AMBGlSurfaceView extends GLSurfaceView {

    /**
     * コンストラクター
     */
    public AMBGlSurfaceView(Context context) {
        super(context);
        if (AFUtil.getDebugMode()) {
            setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
        }
        // Both configs ask for RGBA8888 with a 16-bit depth buffer; only non-emulator devices
        // request an 8-bit stencil buffer.
        if(AFUtil.isEmulator()) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        }
        setEGLContextClientVersion(1);
        setRenderer(new AMBGlRenderer());
        setFocusable(true);
        requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume() restarts the GL thread first; native code then receives the display
        // density scale, e.g. 2.0 where 1dp equals 2px.
        nativeResume(getResources().getDisplayMetrics().density);
    }
    private native void nativeResume(float densityScale);

    @Override
    public void onPause() {
        // Native pause runs before super.onPause() pauses the GL thread, the reverse of the resume
        // order.
        nativePause();
        super.onPause();
    }
    private native void nativePause();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever pointer changed.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onActionPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onActionUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onActionPointerUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onActionCancel(event);
                break;
            default:
                break;
        }
        // Every event is reported as consumed, including unhandled actions, so the view keeps
        // receiving the rest of the gesture.
        return true;
    }

    /**
     * ACTION_DOWNのとき処理
     */
    private void onActionDown(MotionEvent event) {
        // The first touch of a gesture is at index 0. Values are copied now because the
        // MotionEvent may be recycled once this handler returns, before the GL thread runs the
        // Runnable.
        final int pointerId = event.getPointerId(0);
        final double eventPosX = event.getX(0);
        final double eventPosY = event.getY(0);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMBGlSurfaceView.this.nativeTouchDown(pointerId, eventPosX, eventPosY);
            }
        });
    }
    private native void nativeTouchDown(int pointerId, double eventPosX, double eventPosY);

    /**
     * ACTION_POINTER_DOWNのとき処理
     */
    private void onActionPointerDown(MotionEvent event) {
        // The pointer index sits in the action's upper bits; e.g. action 0x0105 shifts to index 1,
        // with action 5 (pointer down) in the masked bits.
        final int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(index);
        final double eventPosX = event.getX(index);
        final double eventPosY = event.getY(index);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMBGlSurfaceView.this.nativeTouchDown(pointerId, eventPosX, eventPosY);
            }
        });
    }

    /**
     * ACTION_MOVEのとき処理
     */
    private void onActionMove(MotionEvent event) {
        // A move event carries every active pointer, so all of them are copied into parallel
        // arrays with matching indices. The count is passed along so native code knows the array
        // length.
        final int pointerCount = event.getPointerCount();
        final int[] pointerIds = new int[pointerCount];
        final double[] eventPosXs = new double[pointerCount];
        final double[] eventPosYs = new double[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            pointerIds[i] = event.getPointerId(i);
            eventPosXs[i] = event.getX(i);
            eventPosYs[i] = event.getY(i);
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMBGlSurfaceView.this.nativeTouchMove(pointerCount, pointerIds, eventPosXs, eventPosYs);
            }
        });
    }
    private native void nativeTouchMove(int pointerCount, int[] pointerIds, double[] eventPosXs, double[] eventPosYs);

    /**
     * ACTION_POINTER_UPのとき処理
     */
    private void onActionPointerUp(MotionEvent event) {
        // Same index extraction as pointer down; the lifted pointer is still present in this
        // event, so its id and last position can be read.
        final int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(index);
        final double eventPosX = event.getX(index);
        final double eventPosY = event.getY(index);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMBGlSurfaceView.this.nativeTouchUp(pointerId, eventPosX, eventPosY);
            }
        });
    }

    /**
     * ACTION_UPのとき処理
     */
    private void onActionUp(MotionEvent event) {
        // Only pointer 0 remains at ACTION_UP, since it is the last pointer leaving the screen.
        final int pointerId = event.getPointerId(0);
        final double eventPosX = event.getX(0);
        final double eventPosY = event.getY(0);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMBGlSurfaceView.this.nativeTouchUp(pointerId, eventPosX, eventPosY);
            }
        });
    }
    private native void nativeTouchUp(int pointerId, double eventPosX, double eventPosY);

    /**
     * ACTION_CANCELのとき処理
     */
    private void onActionCancel(MotionEvent event) {
        // Cancel sends all pointers, like move, so native code can drop every tracked touch.
        final int pointerCount = event.getPointerCount();
        final int[] pointerIds = new int[pointerCount];
        final double[] eventPosXs = new double[pointerCount];
        final double[] eventPosYs = new double[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            pointerIds[i] = event.getPointerId(i);
            eventPosXs[i] = event.getX(i);
            eventPosYs[i] = event.getY(i);
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMBGlSurfaceView.this.nativeTouchCancel(pointerCount, pointerIds, eventPosXs, eventPosYs);
            }
        });
    }
    private native void nativeTouchCancel(int pointerCount, int[] pointerIds, double[] eventPosXs, double[] eventPosYs);
}
