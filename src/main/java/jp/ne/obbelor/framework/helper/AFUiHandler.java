/*
 * Lets a subclass's run execute on the main looper. It runs inline when the caller is already on
 * the thread given to setUiThread.
 */
package jp.ne.obbelor.framework.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Uiスレッドで処理を行うためのハンドラ
 */
public abstract class AFUiHandler extends Handler implements Runnable {
	private static Thread _uiThread;

	/**
	 * コンストラクタ
	 */
	public AFUiHandler() {
		super(Looper.getMainLooper());
	}

	/**
	 * UIスレッドをセットする
	 * @param thread
	 */
	public static void setUiThread(Thread thread) {
		_uiThread = thread;
	}

	/**
	 * 処理をUIスレッドでコール
	 * @return 現在スレッドがUIスレッドだった場合は同じのスレッドで処理
	 */
	public boolean post() {
		// If setUiThread was never called, _uiThread is null, so every call is queued.
		if (Thread.currentThread() != _uiThread) {
			return this.post(this);
		} else {
			this.run();
			return true;
		}
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public abstract void run();
}
