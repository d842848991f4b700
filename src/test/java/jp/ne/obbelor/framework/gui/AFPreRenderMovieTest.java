/*
 * Robolectric tests for AFPreRenderMovie, a movie widget whose MediaPlayer lifetime follows its
 * SurfaceView's surface. setUp gives every source a fixed length, records each MediaPlayer as it
 * is created and realizes a 320x240 movie. It keeps the SurfaceView's fake holder so tests can
 * create and destroy the surface by hand. Engine notifications are read from EngineLog and keyed
 * by the movie's hashCode.
 */
package jp.ne.obbelor.framework.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AFPreRenderMovieTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private AFPreRenderMovie movie;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) means every source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Players are kept in creation order, so index 1 is the player made when the surface comes
        // back.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        movie = AFGuiUnit.createPreRenderMovie(0, 0, 320, 240);
        movie.realize();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup base = (ViewGroup) movie.getViews()[0];
        holder = shadowOf((SurfaceView) base.getChildAt(0)).getFakeSurfaceHolder();
    }

    /**
     * Fires the callback on every registered listener, then idles so that work the widget posts
     * has run.
     */
    private void surface(boolean created) {
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            if (created) c.surfaceCreated(holder); else c.surfaceDestroyed(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action) {
        // A touch at (5, 5), inside the movie's base view.
        movie.getViews()[0].dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    private long count(String call) {
        return EngineLog.calls().stream().filter(call::equals).count();
    }

    @Test
    public void fromAssetsAutoPlaysResumesWhereItWasAndReportsTaps() {
        int id = movie.hashCode();
        movie.prepare("assets/movie/op.mp4");
        movie.setAutoPlay(true);
        surface(true);
        assertEquals(1, count("nativePreRenderMoviePrepared(" + id + ")"));
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertEquals(1, count("nativePreRenderMovieTouched(" + id + ")"));

        // Plays 400 ms, pauses, then loses and regains the surface. The first player is expected
        // to be released, and a second one to resume at 400 and report prepared again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        movie.pause();
        assertEquals(State.PAUSED, shadowOf(players.get(0)).getState());
        surface(false);
        surface(true);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(400, players.get(1).getCurrentPosition());
        assertEquals(2, count("nativePreRenderMoviePrepared(" + id + ")"));
        // The remaining 600 of the 1000 ms end playback, and the end must be reported exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, count("nativePreRenderMovieCompletion(" + id + ")"));
    }

    @Test
    public void fromAPathWaitsForPlayAndAMissingFileFails() throws Exception {
        int id = movie.hashCode();
        File file = new File(activity.getFilesDir(), "op.mp4");
        // A path outside the assets folder is handed to the player as given; without autoplay the
        // player stays PREPARED until play.
        movie.prepare(file.getPath());
        surface(true);
        assertEquals(1, count("nativePreRenderMoviePrepared(" + id + ")"));
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());
        assertEquals(State.PREPARED, shadowOf(players.get(0)).getState());
        movie.play();
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());

        surface(false);
        // A missing asset must report failure once and add no second prepared call.
        movie.prepare("assets/movie/none.mp4");
        surface(true);
        assertEquals(1, count("nativePreRenderMovieFailed(" + id + ")"));
        assertEquals(1, count("nativePreRenderMoviePrepared(" + id + ")"));
    }

    @Test
    public void aSurfaceGoneWhilePreparingOrAfterAFailureReleasesThePlayer() {
        movie.prepare("assets/movie/op.mp4");
        // Calling the callbacks without idling leaves the player mid-prepare, so destroying the
        // surface now tests release while PREPARING.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        assertEquals(State.PREPARING, shadowOf(players.get(0)).getState());
        surface(false);
        assertEquals(State.END, shadowOf(players.get(0)).getState());

        movie.prepare("assets/movie/none.mp4");
        // After a failed prepare the player is expected to be released already; the final
        // surface(false) checks that a destroy after the failure still goes through.
        surface(true);
        assertEquals(State.END, shadowOf(players.get(1)).getState());
        surface(false);
    }
}
