/*
 * Plays a video file into a SurfaceView wrapped in a FrameLayout, tying the MediaPlayer's lifetime
 * to the surface. surfaceCreated builds a player from _path and prepares it asynchronously,
 * surfaceDestroyed saves the position and releases the player, and onPrepared seeks back to that
 * position. prepare must be called before the surface is created, and play and pause only work
 * while a player exists. Preparation, failure, completion and taps are reported to native code,
 * keyed by this object's hashCode.
 */
package jp.ne.obbelor.framework.gui;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

import jp.ne.obbelor.framework.helper.AFUtil;

public class AFPreRenderMovie extends AFGraphicalUI implements
		SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		View.OnTouchListener
{
	private FrameLayout _base;
	private SurfaceView _view;
	private MediaPlayer _player;

	private String _path;
	private boolean _autoPlay;
	private int _lastPos;
	private boolean _prepared;

	public AFPreRenderMovie(Activity activity)
	{
		super(activity);
	}

	// AFGraphicalUI

	public View[] getViews() {
        return new View[] {_base};
    }

	// AFPreRenderMovie

	public void init(FrameLayout.LayoutParams layoutParams) {
		_base = new FrameLayout(_activity.getApplicationContext());
		_base.setLayoutParams(layoutParams);
		_base.setOnTouchListener(this);

		_view = new SurfaceView(_activity.getApplicationContext());
		_view.requestFocus();
		// Places the video surface above its window rather than behind it.
		_view.setZOrderOnTop(true);
		_view.setVisibility(View.VISIBLE);
		_base.addView(_view);

		SurfaceHolder holder = _view.getHolder();
		holder.addCallback(this);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public void prepare(String path) {
		_path = path;
	}

	public void setAutoPlay(boolean autoPlay) {
		_autoPlay = autoPlay;
	}

	public void play() {
		_player.start();
	}

	public void pause() {
		_player.pause();
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		boolean ok = false;

		try
		{
			_player = new MediaPlayer();
			_prepared = false;

			// An "assets/" prefix selects the APK asset store: "assets/movie/op.mp4" opens
			// "movie/op.mp4" after the prefix is dropped. Any other string goes to
			// setDataSource as it is.
			if (_path.startsWith(AFUtil.ASSETS_KEYWORD))
			{
				AssetFileDescriptor afd = _activity.getAssets().openFd(_path.substring(AFUtil.ASSETS_KEYWORD.length()));
				try
				{
					_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				_player.setDataSource(_path);
			}

			_player.setDisplay(holder);
			_player.setOnPreparedListener(this);
			_player.setOnCompletionListener(this);
			_player.prepareAsync();
			ok = true;
		}
		catch (IllegalArgumentException e) {}
		catch (IllegalStateException e) {}
		catch (IOException e) {}

		// Any of the caught exceptions leaves ok false: the player is released and native code is
		// told the movie failed.
		if (!ok)
		{
			_player.release();
			_player = null;
			nativePreRenderMovieFailed(hashCode());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (_player != null)
		{
			// Saved so that a later surface, and therefore a new player, resumes here in
			// onPrepared. A player still preparing can't be stopped and keeps the earlier position.
			if (_prepared)
			{
				_lastPos = _player.getCurrentPosition();
				_player.stop();
			}
			_player.release();
			_player = null;
		}
	}

	// MediaPlayer.OnPreparedListener

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// _lastPos stays 0 until a surface has been destroyed, so the first playback starts at the
		// beginning.
		_prepared = true;
		mp.seekTo(_lastPos);
		nativePreRenderMoviePrepared(hashCode());

		if (_autoPlay)
		{
			mp.start();
		}
	}

	// MediaPlayer.OnCompletionListener

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		nativePreRenderMovieCompletion(hashCode());
	}

	// OnTouchListener

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the finger-up action is reported, once per tap; returning true keeps all touch
		// events for this view.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			nativePreRenderMovieTouched(hashCode());
		}

		return true;
	}

	// native methods

	private native void nativePreRenderMoviePrepared(int movieId);

	private native void nativePreRenderMovieFailed(int movieId);

	private native void nativePreRenderMovieTouched(int movieId);

	private native void nativePreRenderMovieCompletion(int movieId);
}
