/*
 * Test stand-in for the device's EGL binding, whose native part exists only on a device. Robolectric
 * loads EGL10 outside its sandbox, where EGL10's constants would load the real binding and fail;
 * ahead of android-all on the test class path, this one lets them load. Tests give the GL view an
 * EGL10 of their own.
 */
package com.google.android.gles_jni;

/**
 * The body is empty: only loading under this name matters, and the interface it implements asks
 * for no methods.
 */
public class EGLImpl implements javax.microedition.khronos.egl.EGL {
}
