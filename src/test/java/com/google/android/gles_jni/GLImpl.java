/*
 * Test stand-in for the device's GL binding, which EGL10's constants create; see EGLImpl.
 */
package com.google.android.gles_jni;

/**
 * Empty for the same reason as EGLImpl: only the name must load.
 */
public class GLImpl implements javax.microedition.khronos.opengles.GL {
}
