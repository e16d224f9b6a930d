/*
 * Plays a file of 200 KiB of zeros through DorsazoMediaPlayer and checks the listener events in
 * order. A single play gives prepared then end, and a looping play gives prepared only. A missing
 * path gives one error whose cause is FileNotFoundException, and DorsazoVideoView and
 * DorsazoTextureVideoView give one prepared each. play registers a listener that records into
 * mEvents, then runs 3 s of virtual time on the main looper so preparation and playback finish
 * before the assertions.
 */
package com.dorsazo.launch.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import ashy.earl.common.app.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player the video views use (they have no caller in the app), playing a local file through
 * the ExoPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DorsazoMediaPlayerTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list that all
     * its listeners append to.
     */
    private final List<String> mEvents = new ArrayList<>();
    private File mClip;

    @Before
    public void setUp() throws Exception {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        // 200 * 1024 zero bytes give the player an existing file of 204800 bytes at a known path.
        mClip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(mClip)) {
            out.write(new byte[200 * 1024]);
        }
    }

    private DorsazoMediaPlayer play(String path, boolean loop) {
        // The test uses whichever player class the Factory returns.
        final DorsazoMediaPlayer player = DorsazoMediaPlayer.Factory.newCompatiblePlayer();
        player.setOnPlayListener(new DorsazoMediaPlayer.OnPlayListener() {
            @Override
            public void onPrepared(DorsazoMediaPlayer p) {
                mEvents.add("prepared");
                // Playback starts only from this callback, so the end event can come within the
                // same 3 s idle.
                p.start();
            }

            @Override
            public void onPlayEnd(DorsazoMediaPlayer p) {
                mEvents.add("end");
            }

            @Override
            public void onError(DorsazoMediaPlayer p, Exception e) {
                // Only the cause's simple name is kept, so aMissingFileIsReportedAsAnError depends
                // on the error wrapping the original exception one level deep.
                mEvents.add("error " + e.getCause().getClass().getSimpleName());
            }
        });
        player.setLooping(loop);
        player.setDataSource(path);
        // The Surface wraps a SurfaceTexture with texture name 0, which only has to exist for
        // prepare to take it.
        player.prepare(DorsazoMediaPlayer.TRACK_AUDIO_AND_VIDEO, new Surface(new SurfaceTexture(0)),
                RuntimeEnvironment.getApplication());
        // Three seconds of virtual time cover preparing and, when not looping, a full play of the
        // clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return player;
    }

    @Test
    public void playsAFileOnceAndReportsItsEnd() {
        play(mClip.getPath(), false);
        // Exactly one prepared and one end, with no error and no second end.
        assertEquals(List.of("prepared", "end"), mEvents);
    }

    @Test
    public void loopingRewindsInsteadOfEndingAndPreparesOnce() {
        DorsazoMediaPlayer player = play(mClip.getPath(), true);
        assertEquals(List.of("prepared"), mEvents);
        // Releases the player that the looping run leaves playing.
        player.stopAndRelease();
    }

    @Test
    public void aMissingFileIsReportedAsAnError() {
        // none.mp4 is never written, so opening the path fails.
        play(new File(mClip.getParentFile(), "none.mp4").getPath(), false);
        assertEquals(List.of("error FileNotFoundException"), mEvents);
    }

    @Test
    public void videoViewsPlayThePathTheyAreGiven() {
        Application app = RuntimeEnvironment.getApplication();
        // This listener never starts playback and records only prepared and error.
        DorsazoMediaPlayer.OnPlayListener listener = new DorsazoMediaPlayer.OnPlayListener() {
            @Override
            public void onPrepared(DorsazoMediaPlayer p) {
                mEvents.add("prepared");
            }

            @Override
            public void onPlayEnd(DorsazoMediaPlayer p) {
            }

            @Override
            public void onError(DorsazoMediaPlayer p, Exception e) {
                mEvents.add("error");
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DorsazoVideoView surfaceView = new DorsazoVideoView(activity);
        activity.setContentView(surfaceView);
        surfaceView.setOnPlayListener(listener);
        surfaceView.setVideoPath(mClip.getPath());
        // Robolectric's fake holder does not fire surfaceCreated by itself, so the test calls each
        // registered callback by hand after the path is set.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        DorsazoTextureVideoView textureView = new DorsazoTextureVideoView(app);
        textureView.setOnPlayListener(listener);
        // The texture view's order is the reverse of the surface view's: the SurfaceTexture is set
        // and announced at 1920x1080 before setVideoPath.
        textureView.setSurfaceTexture(new SurfaceTexture(0));
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(textureView.getSurfaceTexture(), 1920, 1080);
        textureView.setVideoPath(mClip.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each view prepared once and neither reported an error.
        assertEquals(List.of("prepared", "prepared"), mEvents);
    }
}
