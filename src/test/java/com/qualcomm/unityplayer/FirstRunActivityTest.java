/*
 * Checks that FirstRunActivity always hands back to ProxyActivity and finishes, and that it clears
 * its flag only when it could write. With write permission granted the shader cache files land
 * under the app's external files folder with their asset contents, and the screen shows full
 * progress and the ready text; without it the flag stays.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    @Before
    public void setUp() {
        // Background tasks run on the calling thread, so the copy is done by the time run() idles
        // the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is mounted in both tests, leaving the permission as the only difference between
        // them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private FirstRunActivity run() {
        FirstRunActivity activity = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void copiesTheShaderCacheThenClearsTheFlag() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        FirstRunActivity activity = run();

        // Built from the same external storage root the activity writes under.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.qualcomm.unityplayer/files/shader_cache");
        assertEquals("vertex cache\n", new String(Files.readAllBytes(new File(dir, "basic.vsh.bin").toPath())));
        assertEquals("fragment cache\n", new String(Files.readAllBytes(new File(dir, "basic.fsh.bin").toPath())));
        assertEquals(100, ((ProgressBar) activity.findViewById(Utils.getResourceIdentifier("progress", "id", activity))).getProgress());
        assertEquals("Ready.", ((TextView) activity.findViewById(Utils.getResourceIdentifier("textStatus", "id", activity))).getText().toString());
        assertTrue(FirstRunActivity.isOkToContinue(activity));
    }

    @Test
    public void withNowhereToWriteGoesOnAndTheFlagStays() {
        FirstRunActivity activity = run();

        // The flag is still set, so a later launch offers this gate again.
        assertFalse(FirstRunActivity.isOkToContinue(activity));
    }
}
