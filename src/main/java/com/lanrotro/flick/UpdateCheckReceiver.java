/*
 * Update checks. schedule arms an inexact repeating alarm whose broadcast lands in onReceive,
 * which runs checkNow; MainActivity also runs checkNow at launch and fetchVersion from its bridge.
 * The version document is a JSON object: {"build", "version", "kind", "url", "title", "message"}.
 * A build above this app's versionCode is announced with a notification while alerts are enabled
 * and notifications are permitted. safeDownloadUrl guards every link that leaves the app.
 */
package com.lanrotro.flick;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UpdateCheckReceiver extends BroadcastReceiver {
    /** Where the version document lives. The system property flick.versionUrl overrides it. */
    private static final String VERSION_URL = "https://flick.lanrotro.com/version.json";
    private static final String PREFS = "flick_updates";
    private static final String KEY_ALERTS = "alerts_enabled";
    private static final String CHANNEL_ID = "flick_updates";
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNow(context);
    }

    /** About twice a day. The same PendingIntent each time, so arming again replaces the alarm. */
    static void schedule(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateCheckReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, pi);
    }

    /**
     * Returns the thread that fetches and notifies, or null when alerts are off and nothing runs.
     */
    static Thread checkNow(Context context) {
        final Context app = context.getApplicationContext();
        if (!app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ALERTS, true)) return null;
        Thread thread = new Thread(new Runnable() { @Override public void run() {
            JSONObject data = fetchVersion();
            if (data == null) return;
            int build = data.optInt("build", 0);
            try {
                @SuppressWarnings("deprecation")
                int current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                if (build <= current || !notificationsPermitted(app)) return;
            } catch (PackageManager.NameNotFoundException e) { return; }
            postUpdateNotification(app, data.optString("title", "Flick update available"), data.optString("message", ""),
                    data.optString("kind", ""), build, data.optString("url", ""));
        } }, "flick-update-check");
        thread.start();
        return thread;
    }

    /** GET of the version document: the parsed object, or null on any failure or a status other than 200. */
    static JSONObject fetchVersion() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("flick.versionUrl", VERSION_URL)).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static void setAlertsEnabled(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ALERTS, on).apply();
    }

    /** Notifications on for the app and, on API 33+, POST_NOTIFICATIONS granted. */
    static boolean notificationsPermitted(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Tapping opens the safe download link in the browser, or the app when there is none. */
    static boolean postUpdateNotification(Context context, String title, String message, String kind, int build, String url) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
            String safe = safeDownloadUrl(url);
            Intent open = safe != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(safe)) : new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification n = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSubText((kind == null || kind.isEmpty() ? "" : kind + " · ") + "build " + build)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build();
            nm.notify(NOTIFICATION_ID, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The trimmed URL when it parses as https with a host, else null. */
    static String safeDownloadUrl(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()) return trimmed;
        } catch (Exception ignored) {}
        return null;
    }
}
