/*
 * Tests the update check against a local HTTP server that serves a version document at
 * /version.json. Each test points the flick.versionUrl system property at that server, and the
 * property is put back afterwards. The bridge check passes the document, or null when the fetch
 * fails, to window.flickNativeVersionData with the two flags echoed. The periodic check posts a
 * notification only while alerts are on and only for build 39, not 38. Scheduling keeps one
 * half-day repeating alarm aimed at UpdateCheckReceiver, and openExternal opens only https links.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private HttpServer server;
    private String document;
    private String savedUrl;

    @Before
    public void serveVersionDocument() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            // The document field is read on each request, so a test changes the served build by
            // reassigning it between checks.
            byte[] body = document.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        savedUrl = System.getProperty("flick.versionUrl");
        System.setProperty("flick.versionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
        // Serves build 39 unless a test reassigns it.
        document = doc(39);
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperty("flick.versionUrl", savedUrl);
    }

    private static String doc(int build) {
        return "{\"build\":" + build + ",\"version\":\"3.9\",\"kind\":\"stable\",\"url\":\"https://example.org/flick.apk\","
                + "\"title\":\"Flick 3.9\",\"message\":\"Faster camera\"}";
    }

    @Test
    public void bridgeCheckHandsTheDocumentOrNullToThePage() throws Exception {
        MainActivity activity = FlickHost.launch();
        FlickHost.call(activity, "FlickNative", "checkForUpdate", false, true);
        // The answer is awaited rather than read with lastJs, as it is expected to arrive after
        // the call returns; it ends with the false and true passed in.
        String js = FlickHost.awaitEvaluated("window.flickNativeVersionData&&window.flickNativeVersionData({");
        assertTrue(js, js.contains("\"build\":39") && js.endsWith("},false,true)"));

        // With the server stopped the fetch fails and the page gets null, still followed by the
        // flags in call order.
        server.stop(0);
        FlickHost.call(activity, "FlickNative", "checkForUpdate", true, false);
        FlickHost.awaitEvaluated("window.flickNativeVersionData&&window.flickNativeVersionData(null,true,false)");
    }

    @Test
    public void periodicCheckNotifiesOnlyANewerBuildWhileAlertsAreOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        UpdateCheckReceiver.setAlertsEnabled(app, false);
        // With alerts off, checkNow starts nothing and returns null; otherwise its result is
        // joined to wait for the check.
        assertNull(UpdateCheckReceiver.checkNow(app));
        UpdateCheckReceiver.setAlertsEnabled(app, true);
        document = doc(38);
        UpdateCheckReceiver.checkNow(app).join();
        // Build 38 posts no notification, while 39 does.
        assertEquals(0, shadowOf(nm).getActiveNotifications().length);

        document = doc(39);
        UpdateCheckReceiver.checkNow(app).join();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Flick 3.9", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Faster camera", n.extras.getString(Notification.EXTRA_TEXT));
        // Title and message come from the document, and the subtext includes the build number.
        assertTrue(n.extras.getString(Notification.EXTRA_SUB_TEXT).contains("39"));
        // Tapping the notification opens the document's url with ACTION_VIEW.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/flick.apk", open.getDataString());
    }

    @Test
    public void scheduleKeepsOneRepeatingAlarmThatRunsTheCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Scheduling twice still leaves a single alarm.
        UpdateCheckReceiver.schedule(app);
        UpdateCheckReceiver.schedule(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.interval);
        assertEquals(UpdateCheckReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification appears after the alarm fires, so the test polls up to 200 rounds of 25
        // ms, about five seconds.
        alarms.fireAlarm(alarm);
        for (int i = 0; i < 200 && shadowOf(nm).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void onlySafeLinksOpenOutside() throws Exception {
        MainActivity activity = FlickHost.launch();
        shadowOf(activity).clearNextStartedActivities(); // the launch's camera permission dialog
        // Plain http, a javascript: link, a blank string, https with no host and null all open
        // nothing.
        for (String unsafe : new String[]{"http://example.org/", "javascript:alert(1)", "  ", "https:///path", null}) {
            FlickHost.call(activity, "FlickNative", "openExternal", unsafe);
            assertNull(unsafe, shadowOf(activity).getNextStartedActivity());
        }
        // Surrounding spaces are trimmed before the https link is opened with ACTION_VIEW.
        FlickHost.call(activity, "FlickNative", "openExternal", " https://example.org/get ");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/get", view.getDataString());
    }
}
