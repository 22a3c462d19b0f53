/*
 * Builds the game screen once in onCreate: a GL view configured from stored preferences, rendered
 * by a UnityPlayer and set as the whole content, with pause and resume passed on to it.
 */
package com.qualcomm.unityplayer;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game: the Unity player renders on a HiDefGLSurfaceView configured by UnityOverrideSettings.
 */
public class HDUnityPlayerActivity extends Activity {

    private HiDefGLSurfaceView glView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read from preferences only here, so later changes apply when the activity
        // is next created.
        glView = new HiDefGLSurfaceView(this, new UnityOverrideSettings(this));
        glView.setRenderer(new UnityPlayer());

        setContentView(glView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }
}
