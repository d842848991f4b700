/*
 * Tests ARSoundPool's loading and playing against Robolectric's SoundPool shadow, extended by
 * FdSoundPool. Sounds from assets load through a file descriptor and are recorded under "fd:" plus
 * their length; sounds given by path are recorded under their path. The tests finish loads
 * themselves with notifyPathLoaded. They check that a play requested during a load waits for it,
 * that a pending or playing loop can be stopped or unloaded, and that a failed load plays nothing.
 * soundPool() reads the private _soundPool field by reflection, and pool() returns its shadow.
 */
package jp.ne.obbelor.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ARSoundPoolTest.FdSoundPool.class)
public class ARSoundPoolTest {
    /**
     * Robolectric's SoundPool, which also takes sounds from a file descriptor, named "fd:length",
     * gives each play its own stream id and records the streams stopped.
     */
    @Implements(SoundPool.class)
    public static class FdSoundPool extends ShadowSoundPool {
        /**
         * Static and never reset between tests, so assertions compare against its current value
         * instead of fixed ids.
         */
        static int streams;
        /**
         * Cleared in launch after init, so it holds only the stops made by the test.
         */
        static final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            // Lets descriptor loads be tracked like path loads; the asset used below is recorded
            // as "fd:60".
            return load("fd:" + length, priority);
        }

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            super._play(soundId, left, right, priority, loop, rate);
            // The shadow's own result is dropped; a rising counter gives every play a distinct
            // stream id that stop calls can be matched against.
            return ++streams;
        }

        @Implementation
        protected void stop(int streamId) {
            // Does not call super; it only records the stream id.
            stopped.add(streamId);
        }
    }

    private ARSoundPool sounds;

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        sounds = new ARSoundPool();
        sounds.init(4);
        // Cleared after init so stops made during setup don't count.
        FdSoundPool.stopped.clear();
    }

    private Object soundPool() throws Exception {
        Field f = ARSoundPool.class.getDeclaredField("_soundPool");
        f.setAccessible(true);
        return f.get(sounds);
    }

    private ShadowSoundPool pool() throws Exception {
        return Shadow.extract(soundPool());
    }

    @Test
    public void playWaitsForTheLoadFromAssetsOrAPath() throws Exception {
        int asset = sounds.load("assets/se.wav");
        int file = sounds.load("/sdcard/bgm.ogg");
        // Load ids are positive and rise with each load.
        assertTrue(asset > 0 && file > asset);
        // Played before its load completes, so nothing is recorded until notifyPathLoaded; the
        // baseline is taken here.
        sounds.play(asset, 0.5f, 1.5f, true);
        int before = pool().getPathPlaybacks("fd:60").size();
        pool().notifyPathLoaded("fd:60", true);
        List<ShadowSoundPool.Playback> played = pool().getPathPlaybacks("fd:60");
        assertEquals(before + 1, played.size());
        ShadowSoundPool.Playback last = played.get(played.size() - 1);
        assertEquals(0.5f, last.leftVolume, 0);
        // A looping play maps to SoundPool's loop value of -1, and the rate is passed through as
        // given.
        assertEquals(-1, last.loop);
        assertEquals(1.5f, last.rate, 0);

        pool().notifyPathLoaded("/sdcard/bgm.ogg", true);
        // Already loaded, so the play goes through at once.
        sounds.play(file, 1, 1, false);
        assertEquals(1, pool().getPathPlaybacks("/sdcard/bgm.ogg").size());
        sounds.unload(file);
        // After unload, playing the same id again waits for a new load; by the time that load
        // completes, three playbacks are recorded for the path.
        sounds.play(file, 1, 1, false);
        pool().notifyPathLoaded("/sdcard/bgm.ogg", true);
        assertEquals(3, pool().getPathPlaybacks("/sdcard/bgm.ogg").size());

        sounds.unloadAll();
        assertEquals(0, pool().getPathPlaybacks("fd:60").size());
        sounds.autoPause();
        sounds.autoResume();
        sounds.clear();
        // clear releases the pool and sets the field to null.
        assertNull(soundPool());
    }

    @Test
    public void aLoopPlayedWhileLoadingCanBeStoppedOrUnloadedAndAFailedLoadPlaysNothing() throws Exception {
        // A looping play still waiting on its load is dropped by unloadAll, so it must not start
        // when a later sound finishes loading.
        sounds.play(sounds.load("/sdcard/voice.ogg"), 1, 1, true);
        sounds.unloadAll();
        sounds.load("/sdcard/next.ogg");
        pool().notifyPathLoaded("/sdcard/next.ogg", true);
        assertEquals(0, pool().getPathPlaybacks("/sdcard/next.ogg").size());

        int bgm = sounds.load("/sdcard/bgm.ogg");
        int stream = sounds.play(bgm, 1, 1, true);
        pool().notifyPathLoaded("/sdcard/bgm.ogg", true);
        sounds.stop(stream);
        // stop sends the pool's own stream id, the latest counter value, not the value play
        // returned.
        assertEquals(Arrays.asList(FdSoundPool.streams), FdSoundPool.stopped);
        sounds.unloadAll();
        // After unloadAll, stop sends the given id unchanged.
        sounds.stop(stream);
        assertEquals(Arrays.asList(FdSoundPool.streams, stream), FdSoundPool.stopped);

        int se = sounds.load("/sdcard/missing.wav");
        sounds.play(se, 1, 1, false);
        int before = pool().getPathPlaybacks("/sdcard/missing.wav").size();
        // A failed load must not start the play that was waiting for it.
        pool().notifyPathLoaded("/sdcard/missing.wav", false);
        assertEquals(before, pool().getPathPlaybacks("/sdcard/missing.wav").size());
    }
}
