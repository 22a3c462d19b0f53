/*
 * Stand-in for the Unity engine's player, which is not part of this project: a renderer that draws
 * nothing, so that the game activity and its GL surface run. The game's real build replaces it.
 */
package com.unity3d.player;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every callback is empty here, so nothing renders; Unity's player draws the game.
 */
public class UnityPlayer implements GLSurfaceView.Renderer {

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
