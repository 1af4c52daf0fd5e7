/*
 * Tests that the page's playback reports start PlaybackService with the right extras, and that the
 * buttons on the service's foreground notification call back into the page. Robolectric only
 * records started services, so each test builds the service from the captured start intent with
 * ServiceController. It then feeds the intents saved in the notification actions back as further
 * start commands. Music gives four actions, background video three.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Finds an action by title; titles are CharSequence, hence contentEquals, and a missing one
     * fails the test.
     */
    private static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    @Test
    public void musicStartsTheForegroundPlayerAndItsButtonsReachThePage() throws Exception {
        MainActivity activity = FlickHost.launch();
        FlickHost.call(activity, "FlickNative", "setMusicPlaying", true, "{\"title\":\"Song\",\"artist\":\"Band\"}");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals("music", started.getStringExtra("kind"));
        assertEquals("Song", started.getStringExtra("title"));
        assertEquals("Band", started.getStringExtra("artist"));
        assertTrue(started.getBooleanExtra("playing", false));

        // Creates the service and delivers the start intent with flags 0 and start id 1; button
        // intents later use id 2.
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        PlaybackService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, n.actions.length);

        // The Next button's saved intent, sent to the same service, makes the activity run the
        // page's next() control.
        Intent next = shadowOf(action(n, "Next").actionIntent).getSavedIntent();
        controller.withIntent(next).startCommand(0, 2);
        assertEquals("window.FlickMusicControls&&window.FlickMusicControls.next()", FlickHost.lastJs(activity));

        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void backgroundVideoRunsAsVideoAndStopsWithPlayback() throws Exception {
        MainActivity activity = FlickHost.launch();
        // With nothing playing, turning background play on stops the service instead of starting
        // it.
        FlickHost.call(activity, "FlickNative", "setBackgroundPlay", true, "Clip");
        assertNotNull(shadowOf(activity).getNextStoppedService()); // nothing playing yet
        FlickHost.call(activity, "FlickNative", "onPlayback", "{\"playing\":true,\"face\":\"video\",\"audioOnly\":false}");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals("video", started.getStringExtra("kind"));

        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(3, n.actions.length);
        // On a video notification, Pause toggles through FlickPiP rather than the music controls.
        controller.withIntent(shadowOf(action(n, "Pause").actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("window.FlickPiP&&window.FlickPiP.toggle&&window.FlickPiP.toggle()", FlickHost.lastJs(activity));

        // Clearing the start record shows that stopPlayback starts nothing while it stops the
        // service.
        shadowOf(activity).clearStartedServices();
        FlickHost.call(activity, "FlickNative", "stopPlayback");
        assertNotNull(shadowOf(activity).getNextStoppedService());
        assertFalse(shadowOf(activity).getAllStartedServices().iterator().hasNext());
    }
}
