/*
 * Builds a new MediaPlayer each time the surface is created, loads the asset from the package,
 * prepares it synchronously and starts it on that surface. Normal completion and any failure while
 * setting up both reach onCompletion, so the listener gets one signal either way. The player is
 * released only through stop(); the other surface callbacks do nothing.
 */
package com.qualcomm.unityplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays one video asset on its surface once the surface exists. The listener hears when playback
 * ends, and also when the asset cannot be opened or played.
 */
public class SplashVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

    interface Listener {
        void onCompletion();
    }

    private static final String LOG_TAG = "SplashVideoView";

    private final String assetPath;
    private MediaPlayer player = null;
    private Listener listener = null;

    public SplashVideoView(Context context, AttributeSet attrs, String assetPath) {
        super(context, attrs);
        this.assetPath = assetPath;
        getHolder().addCallback(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            player = new MediaPlayer();
            AssetFileDescriptor afd = getContext().getAssets().openFd(assetPath);
            // The asset is a slice of the package file, so the offset and length pick out only its
            // bytes.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor may be closed once setDataSource returns, as the player keeps its own
            // reference.
            afd.close();
            player.setDisplay(holder);
            // Without an error listener, a playback error also ends in onCompletion.
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to play " + assetPath, e);
            // Releasing the half-built player before reporting completion lets the flow go on
            // without the video.
            stop();
            onCompletion(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The argument may be null, from the failure path, and is not used.
        if (listener != null) {
            listener.onCompletion();
        }
    }

    /**
     * Stops playback and releases the player; nothing more is heard from it.
     */
    public void stop() {
        if (player != null) {
            // release() stops playback in whatever state the player is.
            player.release();
            // Cleared so a second stop() does nothing rather than release again.
            player = null;
        }
    }
}
