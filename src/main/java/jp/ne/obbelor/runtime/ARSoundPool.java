package jp.ne.obbelor.runtime;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.helper.AFUtil;

public class ARSoundPool implements SoundPool.OnLoadCompleteListener {


	private int _maxStreams;

	private SoundPool _soundPool;

	/**
	 * Ids of sounds whose load finished with status 0; play checks it to decide whether to queue.
	 */
	private HashSet<Integer> _loadedSoundsId;


	private class PlayData {
		public float volume;
		public float pitch;
		public boolean isLoop;
	}

	// Play requests for sounds that had not finished loading yet
	private HashMap<Integer, PlayData> _playWaitMap;

	// Streams that onLoadComplete started, under the id that play returned for them
	private HashMap<Integer, Integer> _waitStreamIds = new HashMap<Integer, Integer>();

	public void init(int maxStreams) {
		_maxStreams = maxStreams;
		_soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		_soundPool.setOnLoadCompleteListener(this);
		_loadedSoundsId = new HashSet<Integer>();
	}

	public void clear() {
		_maxStreams = 0;
		_soundPool.setOnLoadCompleteListener(null);
		_soundPool.release();
		_soundPool = null;
		_loadedSoundsId = null;
		_playWaitMap = null;
		_waitStreamIds.clear();
	}

	public int load(String fullPath){
		// Stays 0 if the asset cannot be opened.
		int soundId = 0;

		if (fullPath.startsWith(AFUtil.ASSETS_KEYWORD) ){
			AssetManager assetMgr = AFNativeGlue.getAssetManager();

			try {
				AssetFileDescriptor afd = assetMgr.openFd(fullPath.substring(AFUtil.ASSETS_KEYWORD.length()));
				// The pool has already taken what it needs from the descriptor, so it is closed at
				// once.
				soundId = _soundPool.load(afd, 1);
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else{
			soundId = _soundPool.load(fullPath, 1);
		}

		return soundId;
	}


	public void unload(int soundId){
		_soundPool.unload(soundId);
		_loadedSoundsId.remove(soundId);
	}

	public void unloadAll(){
		_soundPool.setOnLoadCompleteListener(null);
		_soundPool.release();
		_soundPool = null;
		// Rebuilt with the same stream count. Ids from the old pool are no longer valid, so the
		// loaded set and pending maps are reset to match.
		_soundPool = new SoundPool(_maxStreams, AudioManager.STREAM_MUSIC, 0);
		_soundPool.setOnLoadCompleteListener(this);
		_loadedSoundsId.clear();
		_playWaitMap = null;
		_waitStreamIds.clear();
	}

	@SuppressLint("UseSparseArrays")
	public int play(int soundId, float volume, float pitch, boolean isLoop){
		// A later request for the same sound replaces the queued one, so only the last volume,
		// pitch and loop settings are used.
		boolean loading = !_loadedSoundsId.contains(soundId);
		if(loading){

			if(_playWaitMap == null){
				_playWaitMap = new HashMap<Integer, PlayData>();
			}
			PlayData data = new PlayData();
			data.volume = volume;
			data.pitch = pitch;
			data.isLoop = isLoop;

			_playWaitMap.put(soundId, data);
		}

		int loop;
		if(isLoop){
			// In SoundPool, -1 loops forever and 0 plays once.
			loop = -1;
		}else{
			loop = 0;
		}

		// Still called while the sound is loading, but for a loading sound its stream id is
		// discarded.
		int streamId = _soundPool.play(soundId, volume, volume, 0, loop, pitch);
		// A sound still loading plays in onLoadComplete; -soundId stands for that stream.
		return loading ? -soundId : streamId;
	}

	private int streamIdOf(int streamId){
		// For example, play(5) during loading returns -5; once loaded, -5 maps to the real stream,
		// and any other id passes through unchanged.
		Integer id = _waitStreamIds.get(streamId);
		return id != null ? id : streamId;
	}

	public void stop(int streamId){
		if(_playWaitMap != null){
			// Drops the queued request, so stopping before the load finishes means the sound never
			// starts.
			_playWaitMap.remove(-streamId);
		}
		_soundPool.stop(streamIdOf(streamId));
	}

	public void pause(int streamId){
		_soundPool.pause(streamIdOf(streamId));
	}

	public void resume(int streamId){
		_soundPool.resume(streamIdOf(streamId));
	}

	public void autoPause(){
		_soundPool.autoPause();
	}

	public void autoResume(){
		_soundPool.autoResume();
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// A failed load is not marked as loaded, so later plays keep queueing, and its queued
		// request stays in the map.
		if(status != 0){
			return;
		}
		_loadedSoundsId.add(sampleId);

		if(_playWaitMap == null){
			return;
		}

		PlayData data = _playWaitMap.get(sampleId);
		if(data != null){
			int loop;
			if(data.isLoop){
				loop = -1;
			}else{
				loop = 0;
			}

			// Stored under the negative id that play returned to the caller.
			_waitStreamIds.put(-sampleId, soundPool.play(sampleId, data.volume, data.volume, 0, loop, data.pitch));
			_playWaitMap.remove(sampleId);
		}
	}

}
