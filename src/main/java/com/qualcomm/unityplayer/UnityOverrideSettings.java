/*
 * Reads every setting once, in the constructor, falling back to defaults for keys never written:
 * no fixed size, RGB_565, a 16-bit depth buffer, no stencil, no multisampling and no HDMI
 * override. The getters then derive EGL request values from that snapshot, and actualDimensions is
 * the one part filled in later, by the GL view once its surface size is known.
 */
package com.qualcomm.unityplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;

/**
 * Surface settings for the Unity player's GL view, read when it is created from the preferences
 * file that the gates use.
 */
public class UnityOverrideSettings {

    /**
     * Key names are shared with the tests and with whatever writes this file, so renaming one
     * drops any value already stored under the old name.
     */
    static final String PREFERENCE_ITEM__REQUESTED_WIDTH = "requestedWidth";
    static final String PREFERENCE_ITEM__REQUESTED_HEIGHT = "requestedHeight";
    static final String PREFERENCE_ITEM__PIXEL_FORMAT = "pixelFormat";
    static final String PREFERENCE_ITEM__DEPTH_SIZE = "depthSize";
    static final String PREFERENCE_ITEM__STENCIL_SIZE = "stencilSize";
    static final String PREFERENCE_ITEM__MSAA_SAMPLES = "msaaSamples";
    static final String PREFERENCE_ITEM__USE_ORIGINAL_RESOLUTION_FOR_HDMI = "useOriginalSurfaceResolutionForHDMI";

    /**
     * Bits per colour channel for an EGL config request; GetColorBits builds a new one each call,
     * so changing its fields affects nothing else.
     */
    public static class ColorBits {
        public int r, g, b, a;

        ColorBits(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }

    /**
     * Width and height; 0 means that no fixed buffer size is requested.
     */
    int[] requestedDimensions = new int[2];
    /**
     * Width and height of the surface actually granted.
     */
    int[] actualDimensions = new int[2];

    private int pixelFormat;
    private int depthSize;
    private int stencilSize;
    private int msaaSamples;
    private boolean useOriginalSurfaceResolutionForHDMI;

    public UnityOverrideSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(EULAActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        requestedDimensions[0] = prefs.getInt(PREFERENCE_ITEM__REQUESTED_WIDTH, 0);
        requestedDimensions[1] = prefs.getInt(PREFERENCE_ITEM__REQUESTED_HEIGHT, 0);
        pixelFormat = prefs.getInt(PREFERENCE_ITEM__PIXEL_FORMAT, PixelFormat.RGB_565);
        depthSize = prefs.getInt(PREFERENCE_ITEM__DEPTH_SIZE, 16);
        stencilSize = prefs.getInt(PREFERENCE_ITEM__STENCIL_SIZE, 0);
        msaaSamples = prefs.getInt(PREFERENCE_ITEM__MSAA_SAMPLES, 0);
        useOriginalSurfaceResolutionForHDMI = prefs.getBoolean(PREFERENCE_ITEM__USE_ORIGINAL_RESOLUTION_FOR_HDMI, false);
    }

    public boolean UseCustomBufferSize() {
        // Both sides must be positive: 1280 by 0, or a negative width, leaves the size unfixed.
        return requestedDimensions[0] > 0 && requestedDimensions[1] > 0;
    }

    public int GetPixelFormat() {
        return pixelFormat;
    }

    public ColorBits GetColorBits() {
        // RGBX_8888 carries padding rather than alpha, so it asks for 0 alpha bits like RGB_888;
        // every other format, known or not, gets 5-6-5.
        switch (pixelFormat) {
            case PixelFormat.RGBA_8888:
                return new ColorBits(8, 8, 8, 8);
            case PixelFormat.RGBX_8888:
            case PixelFormat.RGB_888:
                return new ColorBits(8, 8, 8, 0);
            default:
                return new ColorBits(5, 6, 5, 0);
        }
    }

    public int GetDepthSize() {
        return depthSize;
    }

    public int GetStencilSize() {
        return stencilSize;
    }

    public int GetMSAASamples() {
        return msaaSamples;
    }

    public int GetMSAASampleBuffers() {
        // EGL takes a count of sample buffers, not samples: 4 samples gives 1, while 0 or a
        // negative count gives 0.
        return msaaSamples > 0 ? 1 : 0;
    }

    public boolean UseOriginalSurfaceResolutionForHDMI() {
        return useOriginalSurfaceResolutionForHDMI;
    }
}
