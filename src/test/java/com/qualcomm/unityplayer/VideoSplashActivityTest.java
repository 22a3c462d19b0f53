/*
 * Drives VideoSplashActivity with Robolectric's fake media player, which is told that every source
 * lasts 1000 ms and prepares at once. Playback therefore ends when the main looper's clock passes
 * 1000 ms. Robolectric does not create surfaces, so createSurface calls the video view's surface
 * callbacks by hand. The tests then advance the clock with idleFor and check that
 * HDUnityPlayerActivity is started once, after the video ends or when the activity resumes from a
 * pause.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class VideoSplashActivityTest {

    private ActivityController<VideoSplashActivity> controller;
    private VideoSplashActivity activity;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and the preparation delay in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(VideoSplashActivity.class).setup();
        activity = controller.get();
    }

    /** The host's part: the video's surface is created. */
    private static void createSurface(SplashVideoView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void createSurface() {
        // The content view's first child is a group whose first child is the video view; a change
        // to that layout breaks these casts.
        createSurface((SplashVideoView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertStartsTheGameOnce() {
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(HDUnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The first start was already consumed, so 2000 more ms with nothing started shows that no
        // second start happens.
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theVideoPlaysToItsEndThenTheGameShowsItsGLSurface() {
        createSurface();
        // 900 ms falls short of the 1000 ms video; the next 200 ms passes its end.
        idleFor(900);
        assertNull(shadowOf(activity).getNextStartedActivity());

        idleFor(200);
        // peek leaves the intent queued for assertStartsTheGameOnce to consume.
        Intent game = shadowOf(activity).peekNextStartedActivity();
        assertStartsTheGameOnce();

        HDUnityPlayerActivity gameActivity = Robolectric.buildActivity(HDUnityPlayerActivity.class, game).setup().get();
        ViewGroup content = gameActivity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof HiDefGLSurfaceView);
    }

    @Test
    public void comingBackAfterAPauseStopsTheVideoAndStartsTheGame() {
        createSurface();
        controller.pause();
        idleFor(1100);
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.resume();
        assertStartsTheGameOnce();
    }

    @Test
    public void aVideoThatCannotBeOpenedEndsAtOnce() {
        SplashVideoView view = new SplashVideoView(RuntimeEnvironment.getApplication(), null, "missing.mp4");
        // A one-element array lets the lambda set a flag that the test can read.
        boolean[] ended = new boolean[1];
        view.setListener(() -> ended[0] = true);
        createSurface(view);
        assertTrue(ended[0]);
    }

    @Test
    public void backIsIgnoredAndAConfigurationChangeForcesLandscape() {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        // Getting the same instance back means the change was handled in place instead of
        // recreating the activity.
        assertTrue(controller.get() == activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
