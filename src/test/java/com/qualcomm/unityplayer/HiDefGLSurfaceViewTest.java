/*
 * Tests the GL view's configuration without a GPU. A reflective EGL10 proxy captures the attribute
 * lists given to eglChooseConfig and eglCreateContext, a recording holder captures the fixed size
 * and format asked for during construction, and the real game activity shows what happens when the
 * surface changes. Preferences are committed before each view or settings object is built, since
 * settings are read only then.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class HiDefGLSurfaceViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(EULAActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);

    /** Records the size that the view fixes. */
    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        int width, height;

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static HiDefGLSurfaceView view(Context context, Holder holder) {
        // Java sets the captured holder before the superclass constructor runs, so the view's
        // constructor already sees the recording holder.
        return new HiDefGLSurfaceView(context, new UnityOverrideSettings(context)) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
    }

    @Test
    public void eglIsAskedForTheConfiguredSizesAndAnES2Context() {
        prefs.edit().putInt(UnityOverrideSettings.PREFERENCE_ITEM__PIXEL_FORMAT, PixelFormat.RGBA_8888)
                .putInt(UnityOverrideSettings.PREFERENCE_ITEM__DEPTH_SIZE, 24)
                .putInt(UnityOverrideSettings.PREFERENCE_ITEM__STENCIL_SIZE, 8)
                .putInt(UnityOverrideSettings.PREFERENCE_ITEM__MSAA_SAMPLES, 4)
                .commit();
        // No GPU runs here: this EGL records the attribute lists that it is given, and has configs
        // with at most maxSamples samples.
        Map<String, int[]> asked = new HashMap<>();
        // An array so the lambda can see a value the test changes later.
        int[] maxSamples = {4};
        EGLConfig config = new EGLConfig() { };
        // One handler serves every EGL10 method; any method not matched below only returns false
        // or null.
        EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("eglChooseConfig") || method.getName().equals("eglCreateContext")) {
                // Attributes sit at argument 1 of eglChooseConfig and argument 3 of
                // eglCreateContext; the clone keeps the list as it was sent.
                asked.put(method.getName(), ((int[]) args[method.getName().equals("eglChooseConfig") ? 1 : 3]).clone());
            }
            if (method.getName().equals("eglChooseConfig")) {
                // Index 15 holds the EGL_SAMPLES value in the layout of wanted below; asking for
                // more than maxSamples finds no config and a count of 0.
                boolean match = ((int[]) args[1])[15] <= maxSamples[0];
                ((EGLConfig[]) args[2])[0] = match ? config : null;
                ((int[]) args[4])[0] = match ? 1 : 0;
            }
            return method.getReturnType() == boolean.class ? false : null;
        });
        HiDefGLSurfaceView view = new HiDefGLSurfaceView(context, new UnityOverrideSettings(context));

        // chooseConfig runs first so the context is made for the config it picked; the proxy never
        // reads the null display.
        view.createContext(egl, null, view.chooseConfig(egl, null));

        // Attribute and value pairs ending in EGL_NONE: RGBA_8888 gives 8 bits per channel, and 4
        // samples give 1 sample buffer.
        int[] wanted = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE};
        assertArrayEquals(wanted, asked.get("eglChooseConfig"));
        // The context request must be exactly this one pair followed by EGL_NONE.
        assertArrayEquals(new int[] {0x3098, 2, EGL10.EGL_NONE}, asked.get("eglCreateContext"));

        // A device without multisampling gets a config without it.
        maxSamples[0] = 0;
        // The 4-sample request now finds nothing, so the view must ask again, and the last
        // recorded list is that second request.
        assertSame(config, view.chooseConfig(egl, null));
        // Indexes 13 and 15 hold the sample-buffer and sample values; the second request must set
        // both to 0 and keep every other size.
        wanted[13] = 0;
        wanted[15] = 0;
        assertArrayEquals(wanted, asked.get("eglChooseConfig"));
    }

    @Test
    public void aRequestedSizeIsFixedAndAnAlphaFormatMakesTheSurfaceTranslucent() {
        Holder plain = new Holder();
        // The view is discarded; the holder already holds what its constructor asked for.
        view(context, plain);
        assertEquals(0, plain.width);
        assertNotEquals(PixelFormat.TRANSLUCENT, plain.getRequestedFormat());

        prefs.edit().putInt(UnityOverrideSettings.PREFERENCE_ITEM__REQUESTED_WIDTH, 1280)
                .putInt(UnityOverrideSettings.PREFERENCE_ITEM__REQUESTED_HEIGHT, 720)
                .putInt(UnityOverrideSettings.PREFERENCE_ITEM__PIXEL_FORMAT, PixelFormat.RGBA_8888)
                .commit();
        Holder custom = new Holder();
        view(context, custom);
        assertEquals(1280, custom.width);
        assertEquals(720, custom.height);
        // RGBA_8888 has alpha, so the surface is asked to be translucent.
        assertEquals(PixelFormat.TRANSLUCENT, custom.getRequestedFormat());
    }

    @Test
    public void theGameRecordsTheGrantedSizeAndAsksForTheOriginalResolutionOnHDMI() {
        prefs.edit().putBoolean(UnityOverrideSettings.PREFERENCE_ITEM__USE_ORIGINAL_RESOLUTION_FOR_HDMI, true).commit();
        HDUnityPlayerActivity game = Robolectric.buildActivity(HDUnityPlayerActivity.class).setup().get();
        // The GL view is the single child of the content frame, set there by onCreate.
        HiDefGLSurfaceView view = (HiDefGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();

        // Called directly, as the system would once the surface has its size.
        view.surfaceChanged(holder, PixelFormat.RGB_565, 1920, 1080);

        // The granted 1920 by 1080 is recorded in the settings the view holds.
        assertArrayEquals(new int[] {1920, 1080}, view.overrideSettings.actualDimensions);
        assertEquals(0x00200000, holder.getRequestedFormat());
    }

    @Test
    public void colorBitsFollowThePixelFormat() {
        // Each row: format, then the expected red, green, blue and alpha bits.
        int[][] expected = {
                {PixelFormat.RGBA_8888, 8, 8, 8, 8},
                {PixelFormat.RGBX_8888, 8, 8, 8, 0},
                {PixelFormat.RGB_888, 8, 8, 8, 0},
                {PixelFormat.RGB_565, 5, 6, 5, 0}};
        for (int[] row : expected) {
            // A new settings object per row, since each reads preferences only when built.
            prefs.edit().putInt(UnityOverrideSettings.PREFERENCE_ITEM__PIXEL_FORMAT, row[0]).commit();
            UnityOverrideSettings.ColorBits bits = new UnityOverrideSettings(context).GetColorBits();
            assertArrayEquals(new int[] {row[1], row[2], row[3], row[4]}, new int[] {bits.r, bits.g, bits.b, bits.a});
        }

        // Cleared so every getter falls back to its default, undoing the last row's format.
        prefs.edit().clear().commit();
        UnityOverrideSettings defaults = new UnityOverrideSettings(context);
        assertEquals(PixelFormat.RGB_565, defaults.GetPixelFormat());
        assertEquals(16, defaults.GetDepthSize());
        assertEquals(0, defaults.GetStencilSize());
        assertEquals(0, defaults.GetMSAASampleBuffers());
        assertFalse(defaults.UseCustomBufferSize());
        assertFalse(defaults.UseOriginalSurfaceResolutionForHDMI());
    }
}
