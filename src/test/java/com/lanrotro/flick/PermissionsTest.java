/*
 * Checks how MainActivity answers the page's requests for device access: camera and microphone
 * capture, geolocation, the file chooser, contacts through the FlickNative bridge, update
 * notifications and the app settings screen. Before each request, runtime permission state is set
 * on the Robolectric application with grant and deny. The open permission dialog is answered with
 * FlickHost.answerPermissions, and lastAsked reads which permissions that dialog asked for. Most
 * tests grant CAMERA before launching, so the launch itself opens no camera dialog and the latest
 * dialog is the one the test caused. Capture and geolocation requests from origins other than APP
 * are refused without a dialog.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The only origin the tests expect to be granted anything; it is matched as a whole origin,
     * not as a string prefix.
     */
    private static final String APP = "https://appassets.androidplatform.net";
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /** A getUserMedia request as the WebView hands it over, recording the answer. */
    static class Capture extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * Stays null until grant is called, so a null shows the request is still waiting on the
         * dialog.
         */
        String[] granted;
        boolean denied;
        /**
         * The origin is parsed to a Uri because getOrigin hands the activity a Uri.
         */
        Capture(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Changes what permission checks report for the whole application, for every later request in
     * the test.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void deny(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(FlickHost.webView(activity)).getWebChromeClient();
    }

    /**
     * Permissions of the latest dialog; getLastRequestedPermission is null before any dialog, so
     * this is only read once one has been opened.
     */
    private static String[] lastAsked(Activity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void pageCaptureAsksOneDialogAtATimeAndGrantsWhatIsAllowed() {
        grant(Manifest.permission.CAMERA);
        MainActivity activity = FlickHost.launch();
        WebChromeClient chrome = chrome(activity);

        // A capture request from another origin is denied at once.
        Capture other = new Capture("https://example.org", VIDEO);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);

        // CAMERA is already held, so the dialog asks only for RECORD_AUDIO.
        Capture first = new Capture(APP, VIDEO, AUDIO);
        chrome.onPermissionRequest(first);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, lastAsked(activity));
        ShadowActivity.PermissionsRequest dialog = shadowOf(activity).getLastRequestedPermission();
        // A second request while that dialog is open opens no dialog of its own; it waits and is
        // answered together with the first.
        Capture second = new Capture(APP, AUDIO);
        chrome.onPermissionRequest(second);
        assertSame(dialog, shadowOf(activity).getLastRequestedPermission()); // still one dialog
        // Allowing grants each waiting request exactly the resources it asked for, in its own
        // order.
        FlickHost.answerPermissions(activity, true);
        assertArrayEquals(new String[]{VIDEO, AUDIO}, first.granted);
        assertArrayEquals(new String[]{AUDIO}, second.granted);

        // With RECORD_AUDIO denied, nothing is granted until the dialog is answered; a refusal
        // then grants the video part that CAMERA still covers.
        deny(Manifest.permission.RECORD_AUDIO);
        Capture partly = new Capture(APP, VIDEO, AUDIO);
        chrome.onPermissionRequest(partly);
        assertNull(partly.granted);
        FlickHost.answerPermissions(activity, false);
        assertArrayEquals(new String[]{VIDEO}, partly.granted);

        // With neither permission held, a refused dialog leaves nothing to grant, and the request
        // is denied.
        deny(Manifest.permission.CAMERA);
        Capture none = new Capture(APP, VIDEO);
        chrome.onPermissionRequest(none);
        FlickHost.answerPermissions(activity, false);
        assertTrue(none.denied);
    }

    @Test
    public void geolocationIsAnsweredForTheAppOriginOnly() {
        grant(Manifest.permission.CAMERA);
        MainActivity activity = FlickHost.launch();
        WebChromeClient chrome = chrome(activity);
        final List<String> answers = new ArrayList<>();
        // Records each answer as origin, allow and retain in one string, in call order.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        // A foreign origin is refused at once and not retained.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org/", callback);
        assertEquals("https://example.org/ false false", answers.remove(0));

        // The app origin without location permission opens a dialog for fine and coarse location
        // and gets no answer until that dialog closes.
        chrome.onGeolocationPermissionsShowPrompt(APP + "/", callback);
        assertTrue(answers.isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                lastAsked(activity));
        // Allowing answers the waiting prompt with allow true and retain false, and tells the page
        // through a flick-permissions-granted script.
        FlickHost.answerPermissions(activity, true);
        assertEquals(APP + "/ true false", answers.remove(0));
        assertTrue(FlickHost.lastJs(activity).contains("flick-permissions-granted"));

        // With the permission now held, the prompt is answered at once with no dialog.
        chrome.onGeolocationPermissionsShowPrompt(APP + "/", callback);
        assertEquals(APP + "/ true false", answers.remove(0));
        // An origin that only starts with the app origin but names another host is refused.
        chrome.onGeolocationPermissionsShowPrompt(APP + ".example.org/", callback);
        assertEquals(APP + ".example.org/ false false", answers.remove(0));
    }

    @Test
    public void fileChooserHandsPickedFilesBackOnce() {
        MainActivity activity = FlickHost.launch();
        // Clears activities started during launch so the next started activity is the chooser.
        shadowOf(activity).clearNextStartedActivities();
        final List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;
        // Multiple-selection audio picker params; createIntent gives a GET_CONTENT intent without
        // CATEGORY_OPENABLE, so the category on the chooser comes from the activity.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"audio/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"); }
        };
        assertTrue(chrome(activity).onShowFileChooser(FlickHost.webView(activity), callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(chooser.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri picked = Uri.parse("content://media/external/audio/1");
        // The same result is delivered twice; only the first reaches the page's callback, as a
        // one-element array holding the picked Uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, results.size());
        assertArrayEquals(new Uri[]{picked}, results.get(0));
    }

    /** Stands in for the contacts provider: phone rows as the query returns them, in name order. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows cover a missing name, a padded number, a duplicate differing only in case, spacing
         * and digit formatting, a blank phone and a null phone.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the app's projection and each row holds two values, so the query
            // must ask for exactly two columns, name then phone, or addRow throws.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{null, " 555-0199 "});
            c.addRow(new Object[]{"Ann", "+1 555-0100"});
            c.addRow(new Object[]{"ann ", "+15550100"});
            c.addRow(new Object[]{"Ann", "+1 555-0101"});
            c.addRow(new Object[]{"Bob", "  "});
            c.addRow(new Object[]{"Cy", null});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsNeedThePermissionAndComeBackDeduped() throws Exception {
        // Registers the provider under the contacts authority so the app's contacts queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        grant(Manifest.permission.CAMERA);
        final MainActivity activity = FlickHost.launch();
        // Without READ_CONTACTS the list comes back as empty JSON rather than an error.
        assertEquals("[]", FlickHost.call(activity, "FlickNative", "getContacts"));

        // Without the permission the bridge thread waits for the dialog's answer.
        final AtomicReference<Object> answer = new AtomicReference<>();
        // requestContacts does not return until the dialog is answered, so it runs on its own
        // thread while this thread idles the main looper.
        Thread bridge = new Thread(() -> {
            try { answer.set(FlickHost.call(activity, "FlickNative", "requestContacts")); } catch (Exception e) { answer.set(e); }
        });
        bridge.start();
        // Polls for up to 500 rounds of 10 ms, about five seconds, until a dialog for
        // READ_CONTACTS has been requested.
        for (int i = 0; i < 500 && (shadowOf(activity).getLastRequestedPermission() == null
                || !Manifest.permission.READ_CONTACTS.equals(lastAsked(activity)[0])); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Allowing sends a flick-contacts-granted script and releases the bridge call, which
        // returns true; join waits at most five seconds.
        FlickHost.answerPermissions(activity, true);
        assertTrue(FlickHost.lastJs(activity).contains("flick-contacts-granted"));
        bridge.join(5000);
        assertEquals(true, answer.get());

        // The expected list trims the padded number, names the unnamed row by its number, drops
        // the blank and null phones and the "ann " row that repeats the first Ann, and keeps the
        // cursor's order.
        JSONArray list = new JSONArray((String) FlickHost.call(activity, "FlickNative", "getContacts"));
        assertEquals("[{\"name\":\"555-0199\",\"phone\":\"555-0199\"},{\"name\":\"Ann\",\"phone\":\"+1 555-0100\"},"
                + "{\"name\":\"Ann\",\"phone\":\"+1 555-0101\"}]", list.toString());

        RecordingWebView.SCRIPTS.clear();
        // Once the permission is held, requestContacts returns true at once and still sends the
        // granted event.
        assertEquals(true, FlickHost.call(activity, "FlickNative", "requestContacts"));
        assertTrue(FlickHost.evaluated("flick-contacts-granted"));
    }

    @Test
    public void notificationsAskWhenNotPermittedAndSettingsOpenTheAppDetails() throws Exception {
        grant(Manifest.permission.CAMERA);
        MainActivity activity = FlickHost.launch();
        // Arguments are title, message, kind, build, download url and a boolean; without
        // POST_NOTIFICATIONS nothing is posted, false comes back and the permission is asked for.
        Object posted = FlickHost.call(activity, "FlickNative", "showUpdateNotification",
                "Flick 3.9", "New", "stable", 39, "https://example.org/f.apk", true);
        assertEquals(false, posted);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, lastAsked(activity));

        // With update alerts switched off, checkNow starts no check and returns null.
        FlickHost.call(activity, "FlickNative", "setUpdateAlertsEnabled", false);
        assertNull(UpdateCheckReceiver.checkNow(activity));
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission held, the notification is posted and true returned, even with a null
        // message and url.
        assertEquals(true, FlickHost.call(activity, "FlickNative", "showUpdateNotification",
                "Flick 3.9", null, "stable", 39, null, false));

        shadowOf(activity).clearNextStartedActivities();
        // openSettings opens the system details screen for this package.
        FlickHost.call(activity, "FlickNative", "openSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lanrotro.flick", settings.getDataString());
    }
}
