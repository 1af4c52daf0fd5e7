/*
 * Drives MainActivity under Robolectric through its media paths: a page's fullscreen video view
 * and the back key, picture-in-picture params and their actions, call versus media audio routing
 * and the volume keys, audio focus changes, and keeping the screen on. Each test launches the
 * activity with FlickHost.launch and triggers the behaviour through FlickHost.call on the
 * FlickNative bridge or through the WebChromeClient and activity callbacks. It then checks window,
 * audio and task state. Scripts the activity runs in the page are read back with FlickHost.lastJs
 * or FlickHost.evaluated. RecordingWebView.SCRIPTS is static and shared, so tests clear it before
 * a step whose own scripts they want to check, and posted work such as focus changes and
 * PendingIntent sends runs only after the main looper is idled.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** Keeps the params the app hands to the system, which Robolectric does not record. */
    public static class PipActivity extends MainActivity {
        /**
         * Null until the activity first sets params; each later set replaces it.
         */
        PictureInPictureParams params;
        /**
         * Does not call super, so only the last params given are kept for the assertions.
         */
        @Override public void setPictureInPictureParams(PictureInPictureParams p) { params = p; }
    }

    /**
     * True when FLAG_KEEP_SCREEN_ON is among the window's layout flags.
     */
    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void fullscreenVideoAndTheBackKey() throws Exception {
        MainActivity activity = FlickHost.launch();
        WebView webView = FlickHost.webView(activity);
        View video = new View(activity);
        // A one-element array lets the callback lambda set the flag, since a lambda can capture
        // only effectively final locals.
        final boolean[] hidden = {false};
        // Hands the view to the activity's WebChromeClient as a page entering fullscreen would;
        // the callback records that the activity asked to hide it.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // The custom view goes in as the root's third child, at index 2, so the root already holds
        // two children; while it shows, the WebView is hidden and the orientation is locked to
        // sensor landscape.
        assertEquals(video, FlickHost.root(activity).getChildAt(2));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // With a custom view showing, back leaves fullscreen: it runs the hide callback, removes
        // the view so the root is back to two children, and makes the WebView and the first child
        // visible again.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(2, FlickHost.root(activity).getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, FlickHost.root(activity).getChildAt(0).getVisibility());

        // With fullscreen closed and the WebView reporting history, back navigates the WebView
        // once; resetting canGoBack lets the next presses reach the app-level handling.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);

        // While the page reports music playing, back moves the task to the background without
        // finishing; once the page reports it stopped, back finishes the activity.
        FlickHost.call(activity, "FlickNative", "setMusicPlaying", true, "{\"title\":\"Song\"}");
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        FlickHost.call(activity, "FlickNative", "setMusicPlaying", false, "{\"title\":\"Song\"}");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureInPictureParamsActionsAndModeChanges() throws Exception {
        PipActivity activity = FlickHost.launch(PipActivity.class);
        // A 16:9 ratio is stored in the params; after a 4:3 request the stored params still carry
        // 16:9, and with nothing playing the first action is titled Play.
        FlickHost.call(activity, "FlickNative", "setPictureInPictureParams", "{\"aspectRatio\":\"16:9\"}");
        assertEquals(new Rational(16, 9), activity.params.getAspectRatio());
        FlickHost.call(activity, "FlickNative", "setPictureInPictureParams", "{\"aspectRatio\":\"4:3\"}");
        assertEquals(new Rational(16, 9), activity.params.getAspectRatio());
        assertEquals("Play", activity.params.getActions().get(0).getTitle().toString());

        // Playback with backgroundPlay flips the first action to Pause, and the source rect hint
        // comes from pipSourceRect: bottom 460 minus top 100 gives the height 360.
        FlickHost.call(activity, "FlickNative", "onPlayback", "{\"playing\":true,\"backgroundPlay\":true,"
                + "\"pipSourceRect\":{\"left\":0,\"top\":100,\"right\":640,\"bottom\":460}}");
        assertEquals("Pause", activity.params.getActions().get(0).getTitle().toString());
        assertEquals(360, activity.params.getSourceRectHint().height());

        // Sending the third action's intent and idling the looper runs the page's close hook,
        // whose script checks that FlickPiP and its close function exist before calling it; the
        // task is also moved to the back.
        activity.params.getActions().get(2).getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.FlickPiP&&window.FlickPiP[\"close\"]&&window.FlickPiP[\"close\"]()", FlickHost.lastJs(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Leaving the app after playback with backgroundPlay was reported enters
        // picture-in-picture; the mode change is then delivered by hand and forwarded to the page
        // as a flick:pip event with inPip true.
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.dispatchEvent(new CustomEvent('flick:pip',{detail:{inPip:true}}))", FlickHost.lastJs(activity));
    }

    @Test
    public void callFlagRoutesAudioAndVolume() throws Exception {
        MainActivity activity = FlickHost.launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A call context switches the audio mode to in-communication and the volume keys to the
        // voice-call stream, and tells the page the volume kind is call.
        FlickHost.call(activity, "FlickNative", "onVolumeContext", "{\"context\": \"call\"}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertTrue(FlickHost.lastJs(activity).contains("kind:'call'"));

        // forceMediaAudio undoes it: normal mode, the music stream, and the page hears kind media.
        FlickHost.call(activity, "FlickNative", "forceMediaAudio");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertTrue(FlickHost.lastJs(activity).contains("kind:'media'"));

        // A stream set directly stays while media is reported inactive; reporting media active
        // switches the volume keys back to the music stream.
        FlickHost.call(activity, "FlickNative", "setVolumeControlStream", AudioManager.STREAM_VOICE_CALL);
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        FlickHost.call(activity, "FlickNative", "setMediaActive", false);
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        FlickHost.call(activity, "FlickNative", "setMediaActive", true);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // A stream given by name is accepted with surrounding spaces, and choosing the voice-call
        // stream also sets in-communication mode; a false context returns the mode to normal.
        FlickHost.call(activity, "FlickNative", "setVolumeControlStream", " STREAM_VOICE_CALL ");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        FlickHost.call(activity, "FlickNative", "onVolumeContext", false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The percent is round(volume times 100 over the stream maximum); with a maximum of 15,
        // volume 5 would give round(33.3) = 33.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(500f / max), FlickHost.call(activity, "FlickNative", "getVolumePercent", "media"));
        // Volume up is consumed, raises the music stream one step from 5 to 6, and reports the new
        // percent to the page as a flick:volume event of kind media.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("window.dispatchEvent(new CustomEvent('flick:volume',{detail:{kind:'media',percent:"
                + Math.round(600f / max) + "}}))", FlickHost.lastJs(activity));
    }

    @Test
    public void callContextWordsAndPayloads() {
        // A bare word counts as call when it reads call after trimming, in any case, and JSON is
        // read for a boolean inCall; the context key with a line break before its value gives
        // false, and so does null.
        assertTrue(MainActivity.parseCallContext(" Call "));
        assertFalse(MainActivity.parseCallContext("MEDIA"));
        assertTrue(MainActivity.parseCallContext("{\"inCall\": true}"));
        assertFalse(MainActivity.parseCallContext("{\"inCall\": false}"));
        assertFalse(MainActivity.parseCallContext("{\"context\":\n\"call\"}"));
        assertFalse(MainActivity.parseCallContext(null));
    }

    @Test
    public void focusLossPausesMusicAndTransientGainResumesIt() throws Exception {
        MainActivity activity = FlickHost.launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        FlickHost.call(activity, "FlickNative", "setMusicPlaying", true, "{\"title\":\"Song\"}");
        // Starting music requests full, non-transient focus; the listener from that request is
        // called directly to simulate the system's focus changes.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        AudioManager.OnAudioFocusChangeListener listener = focus.audioFocusRequest.getOnAudioFocusChangeListener();

        // A duckable loss lowers the page's media volume to 0.2 and reapplies it when
        // mvApplyVolume exists.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__flickMediaDuck=0.2;if(window.mvApplyVolume)mvApplyVolume();", FlickHost.lastJs(activity));

        // A transient loss pauses playback through the page's music controls.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.FlickMusicControls&&window.FlickMusicControls.pause()", FlickHost.lastJs(activity));
        // The page then reports the pause, and the script list is cleared so that only what the
        // regain produces is checked.
        FlickHost.call(activity, "FlickNative", "setMusicPlaying", false, "{\"title\":\"Song\"}"); // the page reports the pause
        RecordingWebView.SCRIPTS.clear();
        // Regaining focus after a transient loss restores the duck level to 1 and resumes play,
        // since the pause came from that loss.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FlickHost.evaluated("window.__flickMediaDuck=1;"));
        assertTrue(FlickHost.evaluated("window.FlickMusicControls.play()"));

        FlickHost.call(activity, "FlickNative", "setMusicPlaying", true, "{\"title\":\"Song\"}");
        // After a permanent loss, a later gain does not restart playback, even though music had
        // stopped.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        FlickHost.call(activity, "FlickNative", "setMusicPlaying", false, "{\"title\":\"Song\"}");
        RecordingWebView.SCRIPTS.clear();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FlickHost.evaluated("play()"));
    }

    @Test
    public void screenStaysOnForCallsAndVisibleVideo() throws Exception {
        MainActivity activity = FlickHost.launch();
        // The keep-screen-on flag starts clear and follows the call state.
        assertFalse(keepsScreenOn(activity));
        FlickHost.call(activity, "FlickNative", "setCallActive", true);
        assertTrue(keepsScreenOn(activity));
        FlickHost.call(activity, "FlickNative", "setCallActive", false);
        assertFalse(keepsScreenOn(activity));
        // A playing video face with audioOnly false keeps the screen on; backgroundOnly true
        // clears it, and so does leaving audioOnly out, so a missing field is not taken as false.
        FlickHost.call(activity, "FlickNative", "onPlayback", "{\"playing\":true,\"face\":\"video\",\"audioOnly\":false}");
        assertTrue(keepsScreenOn(activity));
        FlickHost.call(activity, "FlickNative", "onPlayback", "{\"playing\":true,\"face\":\"video\",\"audioOnly\":false,\"backgroundOnly\":true}");
        assertFalse(keepsScreenOn(activity));
        FlickHost.call(activity, "FlickNative", "onPlayback", "{\"playing\":true,\"face\":\"video\"}");
        assertFalse(keepsScreenOn(activity));
    }
}
