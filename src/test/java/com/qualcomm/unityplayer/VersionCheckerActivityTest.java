/*
 * Tests VersionCheckerActivity, VersionDescParser and HttpStringDownloadTask against a local HTTP
 * server. The server's /version handler returns versionFile and counts requests, and the
 * version.url system property carries the server's address. check builds and resumes the activity
 * and idles the main looper so that posted work finishes. The tests then read the latest alert
 * dialog, the next started activity and the stored preferences. A version file is read as three
 * lines: a version number, the update message and the coming-soon message.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerActivityTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences(VersionCheckerActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);

    private HttpServer server;
    private String versionFile;
    private int requests;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            requests++;
            // versionFile must be set before any request; the offline test leaves it null and
            // relies on no request being made.
            byte[] body = versionFile.getBytes("UTF-8");
            // The body length is sent as a fixed Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("version.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from seeing this server's address; stop(0)
        // closes the server without waiting.
        System.clearProperty("version.url");
        server.stop(0);
    }

    private VersionCheckerActivity activity;

    private void check() {
        // setup drives create, start and resume, and the idle then runs whatever the activity
        // posted to the main looper.
        activity = Robolectric.buildActivity(VersionCheckerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog updateDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void press(int button) {
        updateDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertGoesOn() {
        // getNextStartedActivity removes the intent it returns, so each start is checked only
        // once.
        assertEquals(ProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewerVersionIsCachedAndOffered() {
        versionFile = "10100086\nVersion 2 is here!\nMore levels soon.\n";
        check();

        TextView message = shadowOf(updateDialog()).getView().findViewById(Utils.getResourceIdentifier("update_message", "id", activity));
        assertEquals("Version 2 is here!", message.getText().toString());
        // The default of -1 tells a missing preference apart from a stored one.
        assertEquals(10100086, prefs.getInt(VersionCheckerActivity.PREFERENCE_ITEM__AVAILABLE_VERSION, -1));
        assertEquals("Version 2 is here!", prefs.getString(VersionCheckerActivity.PREFERENCE_ITEM__UPDATE_NOTIFICATION_STRING, null));
        assertEquals("More levels soon.", prefs.getString(VersionCheckerActivity.PREFERENCE_ITEM__COMINGSOON_NOTIFICATION_STRING, null));

        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(VersionCheckerActivity.URL__VERIZON_APPSTORE_INTENT, store.getDataString());
        assertTrue(activity.isFinishing());

        // Within the hour the cached answer is used, and "Later" goes on.
        versionFile = "10100085\nOld\n";
        check();
        // The server now serves an older version, so a dialog that still shows the first message,
        // with requests still at 1, proves the answer came from the preferences.
        assertEquals(1, requests);
        TextView cached = shadowOf(updateDialog()).getView().findViewById(Utils.getResourceIdentifier("update_message", "id", activity));
        assertEquals("Version 2 is here!", cached.getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertGoesOn();
    }

    @Test
    public void theSameVersionGoesOn() {
        versionFile = "10100085\nNothing new\n";
        check();

        assertEquals("You have the latest version.",
                ((TextView) activity.findViewById(Utils.getResourceIdentifier("text_status", "id", activity))).getText().toString());
        assertGoesOn();
        assertTrue(VersionCheckerActivity.isOkToContinue(activity));
    }

    @Test
    public void offlineGoesOnWithoutStoringACheck() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        check();

        assertGoesOn();
        assertEquals(0, requests);
        assertFalse(prefs.contains(VersionCheckerActivity.PREFERENCE_ITEM__LAST_UPDATE_TIME));
    }

    @Test
    public void parserKeepsWhatItCouldRead() {
        // Even with a CRLF line end, the number still parses as 7.
        VersionDesc three = VersionDescParser.Parse("7\r\nUpdate\nSoon");
        assertEquals(7, three.versionNumber);
        assertEquals("Update", three.updateDescString);
        assertEquals("Soon", three.comingSoonString);

        VersionDesc two = VersionDescParser.Parse("7\nUpdate");
        assertEquals(7, two.versionNumber);
        assertEquals("Update", two.updateDescString);
        assertNull(two.comingSoonString);

        // An unparsable number leaves -1, and the later fields stay unread, as the null
        // updateDescString shows.
        VersionDesc notANumber = VersionDescParser.Parse("seven\nUpdate\nSoon");
        assertEquals(-1, notANumber.versionNumber);
        assertNull(notANumber.updateDescString);

        assertEquals(-1, VersionDescParser.Parse(null).versionNumber);
    }

    @Test
    public void downloadGivesTheBodyOrAnEmptyString() {
        // Two-byte characters, one of them across the first 256-byte read.
        versionFile = "10100086\n" + "\u00e9".repeat(200) + "\n";
        // httpDownload is called directly, not through execute.
        HttpStringDownloadTask task = new HttpStringDownloadTask(result -> { });
        String url = System.getProperty("version.url");

        assertEquals(versionFile, task.httpDownload(url));
        // No context is registered for /missing, so the server answers 404, and an empty string is
        // expected.
        assertEquals("", task.httpDownload(url.replace("/version", "/missing")));
    }
}
