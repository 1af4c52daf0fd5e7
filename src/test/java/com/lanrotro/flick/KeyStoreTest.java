/*
 * Round trip of the key kept by the FlickNative bridge's setYtKey and getYtKey, checked against
 * the flick_secrets preference yt_key. The stored form is two base64 parts joined by a colon and
 * never holds the key in the clear.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
    @Test
    public void youTubeKeyIsStoredEncryptedAndReadBack() throws Exception {
        // The provider is registered before launch, so it is in place when the activity starts.
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = FlickHost.launch();
        SharedPreferences prefs = activity.getSharedPreferences("flick_secrets", Context.MODE_PRIVATE);
        String key = "AIzaSyFlickTestKey-0123456789";

        assertEquals(true, FlickHost.call(activity, "FlickNative", "setYtKey", key));
        assertEquals(key, FlickHost.call(activity, "FlickNative", "getYtKey"));
        String stored = prefs.getString("yt_key", null);
        assertTrue(stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(stored.contains(key));

        assertEquals(true, FlickHost.call(activity, "FlickNative", "setYtKey", key));
        String again = prefs.getString("yt_key", null);
        // Storing the same key again changes the first part, so two stores never give the same
        // text.
        assertNotEquals(stored.split(":")[0], again.split(":")[0]);

        char[] tooLong = new char[513];
        java.util.Arrays.fill(tooLong, 'k');
        // A key of 513 characters is refused, and the key stored before stays readable.
        assertEquals(false, FlickHost.call(activity, "FlickNative", "setYtKey", new String(tooLong)));
        assertEquals(key, FlickHost.call(activity, "FlickNative", "getYtKey"));

        // Replacing the last four characters spoils the second part, and a read then gives an
        // empty string; a value with no colon does the same.
        prefs.edit().putString("yt_key", again.substring(0, again.length() - 4) + "AAA=").commit();
        assertEquals("", FlickHost.call(activity, "FlickNative", "getYtKey"));
        prefs.edit().putString("yt_key", "no-separator").commit();
        assertEquals("", FlickHost.call(activity, "FlickNative", "getYtKey"));

        // An empty key counts as success and removes the entry.
        assertEquals(true, FlickHost.call(activity, "FlickNative", "setYtKey", ""));
        assertNull(prefs.getString("yt_key", null));
    }
}
