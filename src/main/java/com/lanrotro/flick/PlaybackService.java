/*
 * Foreground media-playback service behind the lock-screen and notification player. MainActivity
 * starts it with the kind ("music" or "video"), the track metadata and the playing flag, and stops
 * it when nothing needs it. It keeps one MediaSession and a media-style notification whose buttons
 * are PendingIntents back to this service carrying an action word. Those words, and the session
 * callback's transport commands, are handed to the static ControlListener together with the kind
 * now showing; the listener may be called off the UI thread.
 */
package com.lanrotro.flick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

public class PlaybackService extends Service {
    /** Receives every transport command as an action word and the kind showing when it came. */
    public interface ControlListener {
        void onControl(String action, String kind);
    }

    private static final String CHANNEL_ID = "flick_playback";
    private static final int NOTIFICATION_ID = 1;
    /** Extra that marks a notification button intent; its value is the action word. */
    private static final String EXTRA_CONTROL = "control";

    /** Static, so the activity can attach before the service exists and detach with null. */
    private static volatile ControlListener controlListener;

    private MediaSession session;
    /** "music" or "video", from the last update. Control intents never change it. */
    private String kind = "music";

    static void setControlListener(ControlListener listener) {
        controlListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "Flick");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { control("play"); }
            @Override public void onPause() { control("pause"); }
            @Override public void onSkipToNext() { control("next"); }
            @Override public void onSkipToPrevious() { control("prev"); }
            @Override public void onStop() { control("stop"); }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        // A button press only reaches the listener; the player keeps showing what it showed.
        String action = intent.getStringExtra(EXTRA_CONTROL);
        if (action != null) {
            control(action);
            return START_NOT_STICKY;
        }
        kind = "video".equals(intent.getStringExtra("kind")) ? "video" : "music";
        String title = text(intent, "title"), artist = text(intent, "artist");
        boolean playing = intent.getBooleanExtra("playing", false);
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, text(intent, "album"))
                .putString(MediaMetadata.METADATA_KEY_ART_URI, text(intent, "artwork"))
                .build());
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                .build());

        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing);
        // Video has no "prev": handleMusicControl maps none for it.
        if (!"video".equals(kind)) b.addAction(button(android.R.drawable.ic_media_previous, "Previous", "prev", 1));
        b.addAction(button(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pause" : "Play", "toggle", 2));
        b.addAction(button(android.R.drawable.ic_media_next, "Next", "next", 3));
        b.addAction(button(android.R.drawable.ic_menu_close_clear_cancel, "Stop", "stop", 4));
        b.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()));
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, b.build());
        }
        return START_NOT_STICKY;
    }

    private String text(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    private Notification.Action button(int icon, String title, String action, int requestCode) {
        // Each button has its own request code, so the extras of one never overwrite another's.
        Intent i = new Intent(this, PlaybackService.class).putExtra(EXTRA_CONTROL, action);
        PendingIntent pi = PendingIntent.getService(this, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, pi).build();
    }

    private void control(String action) {
        ControlListener listener = controlListener;
        if (listener != null) listener.onControl(action, kind);
    }

    @Override
    public void onDestroy() {
        session.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
