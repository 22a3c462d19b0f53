/*
 * A GL surface view that acts as its own EGL config chooser and context factory, taking color,
 * depth, stencil, multisample and size choices from a UnityOverrideSettings object. Construction
 * registers the view in both roles, asks for an OpenGL ES 2 context, optionally fixes the buffer
 * size, and uses a translucent surface when the chosen pixel format has alpha. chooseConfig asks
 * EGL for one config that matches those sizes and retries without multisampling before it gives up
 * with an exception. surfaceChanged writes the real width and height back into the settings, so
 * one object carries the requests in and the actual dimensions out.
 */
package com.qualcomm.unityplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class HiDefGLSurfaceView extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.EGLContextFactory {

	private static String TAG ="HDUnityPlayerActivity";
	
	/**
	 * Format flag passed to the surface holder to keep the original surface resolution
	 */
	private static int USE_ORIGINAL_SURFACE_RESOLUTION = 0x00200000;
	/**
	 * The EGL attribute key for the client API version, which EGL10 does not define as a constant.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	UnityOverrideSettings overrideSettings;

	public HiDefGLSurfaceView(Context context, AttributeSet attrs, UnityOverrideSettings overrideSettings)
	{			
		super(context, attrs);
		this.overrideSettings = overrideSettings;
		intialize();
	}	
		
	public HiDefGLSurfaceView(Context context, UnityOverrideSettings overrideSettings)
	{
		super(context);		
		this.overrideSettings = overrideSettings;
		intialize();
	}

	private void intialize()
	{					
		Log.w(TAG, "HiDefGLSurfaceView initalize");

		// GLSurfaceView accepts these only before a renderer is set, so they are registered during
		// construction.
		setEGLConfigChooser(this);
		setEGLContextFactory(this);
		
		// This setting affects only the default factory; since this view is its own factory, the
		// attribute list in createContext is what requests version 2.
		setEGLContextClientVersion(2);
				
		if( overrideSettings.UseCustomBufferSize() )
		{
			Log.w(TAG, "HiDefGLSurfaceView Forcing Buffer Size");
			Log.w(TAG, "HiDefGLSurfaceView intialize--forceing buffer size: x=" + overrideSettings.requestedDimensions[0] + " y=" + overrideSettings.requestedDimensions[1]);
			// A fixed size makes the surface buffer those dimensions, scaled to fit the view.
			getHolder().setFixedSize(overrideSettings.requestedDimensions[0], overrideSettings.requestedDimensions[1]);
		}
		Log.w(TAG, "HiDefGLSurfaceView initalize 2");
		if(PixelFormat.formatHasAlpha( overrideSettings.GetPixelFormat() ))
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
		
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {					
		
		Log.w(TAG, "<surfaceChanged>" + format + ", " + width + ", " + height);
	    
		// Reapplied on every surface change, as a format value on the holder.
		if( overrideSettings.UseOriginalSurfaceResolutionForHDMI() )
	     	holder.setFormat( USE_ORIGINAL_SURFACE_RESOLUTION );     	
	
		// Recorded before the call to super, so the settings hold the new size by the time the
		// renderer handles the change.
		overrideSettings.actualDimensions[0]=width;
		overrideSettings.actualDimensions[1]=height;
		
		Log.w("TAG", "</surfaceChanged>");
		super.surfaceChanged(holder, format, width, height);
	}

	@Override // GLSurfaceView.EGLContextFactory
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config){
        
    	Log.w(TAG, "createContext");
    	EGLConfigLogger.log(egl, display, config);
    	
	    // A key/value list ending with EGL_NONE, asking for a version 2 client context.
	    int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	    return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
	}

	@Override // GLSurfaceView.EGLContextFactory
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
	    egl.eglDestroyContext(display, context);
	}

	@Override // GLSurfaceView.EGLConfigChooser
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

    	Log.w(TAG, "chooseConfig");
    	
		UnityOverrideSettings.ColorBits colorBits = overrideSettings.GetColorBits();

		int EGL_RED_SIZE = colorBits.r;
		int EGL_GREEN_SIZE = colorBits.g;
		int EGL_BLUE_SIZE  = colorBits.b;
		int EGL_ALPHA_SIZE = colorBits.a;

		int EGL_DEPTH_SIZE = overrideSettings.GetDepthSize();
		int EGL_STENCIL_SIZE = overrideSettings.GetStencilSize();		
	
	    
	    int EGL_SAMPLES = overrideSettings.GetMSAASamples();			
		int EGL_SAMPLE_BUFFERS = overrideSettings.GetMSAASampleBuffers();
				
		Log.w(TAG, "chooseConfig samples=" + EGL_SAMPLES + " sampleBuffers=" + EGL_SAMPLE_BUFFERS);		
	    
	    // Keys sit at even indices and values at odd ones, so the sample-buffer value is at index
	    // 13 and the sample count at index 15, which the retry below sets to zero.
	    int[] attrib_list = {EGL10.EGL_RED_SIZE, EGL_RED_SIZE,
	    		EGL10.EGL_GREEN_SIZE, EGL_GREEN_SIZE,
	    		EGL10.EGL_BLUE_SIZE, EGL_BLUE_SIZE,
	    		EGL10.EGL_ALPHA_SIZE, EGL_ALPHA_SIZE,
	    		EGL10.EGL_DEPTH_SIZE, EGL_DEPTH_SIZE,
	    		EGL10.EGL_STENCIL_SIZE, EGL_STENCIL_SIZE,
	    		EGL10.EGL_SAMPLE_BUFFERS, EGL_SAMPLE_BUFFERS,
	    		EGL10.EGL_SAMPLES, EGL_SAMPLES,
	            EGL10.EGL_NONE };

	    EGLConfig[] configs = new EGLConfig[1];
	    int[] num_config = new int[1];
	    
	    // Asks for at most one config; num_config[0] receives the number returned, 0 or 1.
	    egl.eglChooseConfig(display, attrib_list, configs, 1, num_config);
	    
	    if(num_config[0] == 0)
	    {
	    	// Nothing matches: ask again without multisampling.
	    	attrib_list[13] = 0;
	    	attrib_list[15] = 0;
	    	egl.eglChooseConfig(display, attrib_list, configs, 1, num_config);
	    }
	    if(num_config[0] == 0)
	    {
	    	// Reached only when the request fails even with multisampling turned off.
	    	throw new IllegalArgumentException("No EGL config matches the requested sizes");
	    }
	    
	    return configs[0];
    }
	
}
