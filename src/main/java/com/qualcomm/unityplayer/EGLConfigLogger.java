/*
 * Queries an EGL config for each of eight attributes and writes the values the driver reports to
 * the warning log, one line per attribute. ATTRIBUTES and NAMES are parallel arrays walked by the
 * same index.
 */
package com.qualcomm.unityplayer;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Logs the attributes of the EGL config that was chosen for the GL surface.
 */
public class EGLConfigLogger {

    private static final String TAG = "EGLConfigLogger";

    /**
     * Entry i here and entry i in NAMES must describe the same attribute, or the log pairs a value
     * with the wrong name.
     */
    private static final int[] ATTRIBUTES = {
            EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
            EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES };
    private static final String[] NAMES = {
            "EGL_RED_SIZE", "EGL_GREEN_SIZE", "EGL_BLUE_SIZE", "EGL_ALPHA_SIZE",
            "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_SAMPLE_BUFFERS", "EGL_SAMPLES" };

    public static void log(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] value = new int[1];
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            // A false return skips the line, so no value left in slot 0 from the previous
            // attribute is logged.
            if (egl.eglGetConfigAttrib(display, config, ATTRIBUTES[i], value)) {
                Log.w(TAG, NAMES[i] + " = " + value[0]);
            }
        }
    }
}
