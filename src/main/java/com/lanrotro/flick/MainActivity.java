/*
 * Hosts a full-screen WebView that loads one bundled HTML page through a virtual https origin,
 * stacked over a TextureView that NativeCamera uses for its live preview. The page drives native
 * features through two JavaScript bridges, FlickNative and FlickNativeCamera: camera, contacts,
 * Picture-in-Picture, the playback service, audio routing, update checks and an encrypted key
 * store. Native code answers by evaluating JavaScript that dispatches CustomEvents on window.
 * Volatile fields for playback, music and call state are written from bridge threads and read on
 * the UI thread by updatePlaybackService, updateKeepScreenOn, buildPipParams and
 * applyVolumeRouting. Every runtime permission result comes back through
 * onRequestPermissionsResult, keyed by the REQ_ codes.
 */
package com.lanrotro.flick;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The request interceptor, the navigation filter and the geolocation prompt rebuild scheme +
     * "://" + host and compare it with this string, so it must carry no trailing slash or path.
     */
    private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
    private static final String START_URL = APP_ORIGIN + "/assets/index.html";
    /**
     * Static, so one read of the asset serves every activity instance in the process. Volatile,
     * because appDocumentBytes fills it from the WebView's request thread and the value must be
     * visible to later readers. It is never cleared.
     */
    private static volatile byte[] appDocumentCache;

    /**
     * onRequestPermissionsResult and onActivityResult dispatch on these codes. REQ_PERMISSIONS is
     * reused for the camera and POST_NOTIFICATIONS requests, so its branch runs after either
     * dialog.
     */
    private static final int REQ_PERMISSIONS = 1001;
    private static final int REQ_FILE_CHOOSER = 1002;
    private static final int REQ_WEB_PERMISSION = 1003;
    private static final int REQ_CONTACTS = 1004;
    private static final int REQ_LOCATION = 1005;

    /**
     * FIFO of WebView capture requests that wait on Android runtime permissions. The head entry is
     * the one whose system dialog is shown while webPermissionAskInFlight is set.
     */
    private final List<PermissionRequest> pendingWebPermissions = new ArrayList<PermissionRequest>();
    /**
     * Set from the moment pumpWebPermissionQueue calls requestPermissions until the
     * REQ_WEB_PERMISSION result arrives, so the queue never has more than one system dialog open.
     */
    private boolean webPermissionAskInFlight;

    private WebView webView;
    private TextureView cameraTexture;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ValueCallback<Uri[]> filePathCallback;
    private NativeCamera nativeCamera;
    private boolean startDeferred;
    /**
     * Holds savedInstanceState until startPage consumes it. Nulling it there makes the restore
     * happen once.
     */
    private Bundle pendingRestoreState;
    /**
     * Written on a bridge thread in requestContacts and released on the UI thread in the
     * REQ_CONTACTS branch, hence volatile.
     */
    private volatile CountDownLatch contactsLatch;
    /**
     * Only one geolocation prompt is tracked at a time. A second prompt before the permission
     * result replaces the stored origin and callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    // Background audio / Picture-in-Picture state.
    private volatile boolean backgroundPlayEnabled;
    private volatile String backgroundPlayTitle;
    private volatile boolean playbackPlaying;
    private volatile boolean musicPlaying;      // a native-mode Music playlist is currently playing
    private volatile boolean musicLoaded;       // music track metadata (a title) is known; drives the lock-screen player
    private boolean askedNotificationsForMusic; // ask POST_NOTIFICATIONS only the first time music starts
    private volatile boolean musicFaceVideo;
    private volatile boolean playbackBackgroundOnly;
    private volatile boolean keepPlayingOnPipClose = true;
    /**
     * Starts at 1:1. Only the setPictureInPictureParams bridge changes it, to 16:9 or 1:1, and
     * buildPipParams feeds it into a Rational.
     */
    private volatile int pipAspectW = 1;
    private volatile int pipAspectH = 1;
    /**
     * The last rect that parseRectJson accepted. A null or rejected parse never clears it, so PiP
     * keeps the previous hint.
     */
    private volatile Rect pipSourceRect;
    /**
     * Capped to 200 characters (1000 for artwork) wherever the bridge sets them. musicLoaded is
     * derived from whether the title is non-empty.
     */
    private volatile String musicTitle = "", musicArtist = "", musicAlbum = "", musicArtwork = "";
    /**
     * Selects STREAM_VOICE_CALL, MODE_IN_COMMUNICATION and transient call focus when true, and
     * keeps the camera preview running through onPause.
     */
    private volatile boolean callActive;
    private AudioManager audioManager;
    private AudioFocusRequest mediaFocusRequest, callFocusRequest;
    /**
     * Records whether the last focus request was granted and for which kind, so
     * requestContextAudioFocus can skip a repeat request of the same kind.
     */
    private boolean focusHeld, focusIsCall;
    /**
     * Set only when music is paused for AUDIOFOCUS_LOSS_TRANSIENT. A permanent loss stores false,
     * so the music stays paused.
     */
    private volatile boolean resumeOnFocusGain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before any PiP action can exist. On API 33+ it is marked not
        // exported, and pipAction also sets this package on each intent.
        IntentFilter pipActionFilter = new IntentFilter("com.lanrotro.flick.PIP_ACTION");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(pipReceiver, pipActionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pipReceiver, pipActionFilter);
        }
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.parseColor("#0B0B12"));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Arms the periodic update check and also runs one immediately at launch.
        UpdateCheckReceiver.schedule(this);
        UpdateCheckReceiver.checkNow(this);
        // The service may invoke the listener off the UI thread, and handleMusicControl calls
        // evaluateJavascript, so the call is posted to the UI thread.
        PlaybackService.setControlListener((action, kind) -> runOnUiThread(() -> handleMusicControl(action, kind)));
        callActive = false; // start in MEDIA routing until the web UI enters a phone call
        // webView is still null at this point, so notifyVolumeChanged returns early. With nothing
        // playing, requestContextAudioFocus(false) only releases call focus and marks focus as not
        // held.
        applyVolumeRouting();

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // FrameLayout draws later children on top, so adding the texture first puts the camera
        // preview under the transparent WebView.
        cameraTexture = new TextureView(this);
        cameraTexture.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(cameraTexture);
        nativeCamera = new NativeCamera(this, cameraTexture, new NativeCamera.Listener() {
            @Override public void onCameraState(String state, String facing, String detail, long elapsedMs) {
                dispatchNativeCameraState(state, facing, detail, elapsedMs);
            }

            @Override public void onCaptureReady(boolean ok, String detail) {
                dispatchNativeCapture(ok, detail);
            }
        });
        // Hand the camera the current display rotation.
        nativeCamera.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
        // Starts the preview only when CAMERA is already granted. Otherwise the REQ_PERMISSIONS
        // result from requestAppPermissions starts it.
        if (nativeCamera.hasPermission()) nativeCamera.start();

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // A transparent WebView background lets the camera TextureView show through the page
        // wherever the page is transparent.
        webView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView);
        setContentView(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URL access is turned off. The page is served only from the intercepted
        // https origin.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        try {
            settings.setAllowFileAccessFromFileURLs(false);
        } catch (Exception ignored) {}
        try {
            settings.setAllowUniversalAccessFromFileURLs(false);
        } catch (Exception ignored) {}
        settings.setGeolocationEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setOffscreenPreRaster(true);
        settings.setSafeBrowsingEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // With MIXED_CONTENT_NEVER_ALLOW, the https page cannot load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker to the default user agent so the page can tell it is running inside
        // this shell.
        settings.setUserAgentString(settings.getUserAgentString() + " FlickAndroid/3.8");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        // The page sees these objects as window.FlickNative and window.FlickNativeCamera. Their
        // methods run on the WebView's bridge thread, not the UI thread.
        webView.addJavascriptInterface(new FlickNative(), "FlickNative");
        webView.addJavascriptInterface(new FlickNativeCamera(), "FlickNativeCamera");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView worker thread. Only the app origin's /assets/ path is handled
                // here; every other URL falls through to the default network load.
                Uri url = request.getUrl();
                if (APP_ORIGIN.equals(url.getScheme() + "://" + url.getHost())
                        && url.getPath() != null && url.getPath().startsWith("/assets/")) {
                    String asset = url.getPath().substring("/assets/".length());
                    // Every asset except index.html gets an empty text/plain body. For example,
                    // /assets/app.js resolves to asset "app.js", which is blocked, so the document
                    // has to be self-contained.
                    if (!"index.html".equals(asset)) {
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                    }
                    // If the asset read fails, html is null and the request falls through to
                    // super, leaving the WebView's default handling.
                    byte[] html = appDocumentBytes();
                    if (html != null) {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Cache-Control", "no-cache");
                        headers.put("X-Content-Type-Options", "nosniff");
                        // Frames from other hosts would get the bridges too, so the page may frame
                        // only its own origin. WebView never asks shouldOverrideUrlLoading about
                        // http(s) subframes.
                        headers.put("Content-Security-Policy", "frame-src 'self'");
                        return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers,
                                new ByteArrayInputStream(html));
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // https loads on the app origin stay in the WebView. Comparing the rebuilt scheme
                // and host rejects other schemes and hosts.
                Uri url = request.getUrl();
                if (url != null && "https".equals(url.getScheme())
                        && APP_ORIGIN.equals(url.getScheme() + "://" + url.getHost())) return false;
                // Subframe navigations to other hosts are cancelled too, without the event. Only
                // top-level navigation away from the app origin is announced to the page.
                if (!request.isForMainFrame()) return true;
                if (webView != null && url != null) {
                    String host = url.getHost() == null ? "" : url.getHost();
                    // Single quotes are stripped from the host because it is spliced into a
                    // single-quoted JS literal. A host of example.org arrives as detail.host
                    // 'example.org'.
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick:navigation-blocked',{detail:{host:'"
                            + host.replace("'", "") + "'}}))", null);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only the host is checked here. Requests from any other origin are denied before
                // they reach the permission queue.
                Uri origin = request.getOrigin();
                if (origin == null || !"appassets.androidplatform.net".equals(origin.getHost())) {
                    request.deny();
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        handleWebPermissionRequest(request);
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Drops a cancelled request from the queue. If it was the head with a dialog
                // showing, webPermissionAskInFlight stays set until that result arrives.
                pendingWebPermissions.remove(request);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Prompts from origins other than APP_ORIGIN are refused, and the refusal is not
                // retained (third argument false). The scheme and host are compared whole, so a
                // host that only begins with the app's host is refused.
                Uri from = origin == null ? null : Uri.parse(origin);
                if (from == null || !APP_ORIGIN.equals(from.getScheme() + "://" + from.getHost())) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // With either location permission already granted, the origin is allowed at once
                // without being remembered across sessions.
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The callback is parked until the REQ_LOCATION result, where it is invoked and
                // cleared.
                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQ_LOCATION);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams fileChooserParams) {
                // A chooser left open is answered with null first, so the page's earlier request
                // completes before the new callback replaces it.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                // CATEGORY_OPENABLE limits results to URIs that can be opened as streams. If
                // startActivityForResult throws, returning false tells the WebView no chooser was
                // shown.
                Intent intent = fileChooserParams.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, REQ_FILE_CHOOSER);
                    return true;
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is declined at once, so
                // customView always holds the single view added to root.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                root.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.GONE);
                if (cameraTexture != null) cameraTexture.setVisibility(View.GONE);
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Fullscreen video is forced to sensor landscape. onHideCustomView restores
                // FULL_SENSOR rather than any earlier orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                webView.setVisibility(View.VISIBLE);
                if (cameraTexture != null) cameraTexture.setVisibility(View.VISIBLE);
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Clears the fullscreen flag and restores the same layout flags onCreate set, so
                // the page draws under the status bar again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                // The WebView is told the custom view is gone only after the native view is
                // removed. The callback is cleared so it cannot fire twice.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
        });

        // Order: stash the restore bundle, start the camera permission prompt, then load. The page
        // begins loading while the dialog may still be showing.
        pendingRestoreState = savedInstanceState;
        requestAppPermissions();
        startPage();
    }

    private void startPage() {
        // Restoring the saved WebView state brings back its history instead of reloading START_URL
        // from scratch.
        if (pendingRestoreState != null) {
            webView.restoreState(pendingRestoreState);
            pendingRestoreState = null;
        } else {
            webView.loadUrl(START_URL);
        }
    }

    private boolean requestAppPermissions() {
        // CAMERA is the only permission asked for at launch. The return value says whether it was
        // missing, and onCreate ignores it.
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        boolean cameraMissing = missing.contains(Manifest.permission.CAMERA);
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
        return cameraMissing;
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> missingForWebRequest(PermissionRequest request) {
        // Maps capture resources to runtime permissions, adding each permission at most once. Any
        // other resource type needs no permission here. For [VIDEO_CAPTURE, AUDIO_CAPTURE] with
        // CAMERA granted and RECORD_AUDIO not, the result is [RECORD_AUDIO].
        List<String> missing = new ArrayList<String>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && !hasPermission(Manifest.permission.CAMERA)
                    && !missing.contains(Manifest.permission.CAMERA)) {
                missing.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !hasPermission(Manifest.permission.RECORD_AUDIO)
                    && !missing.contains(Manifest.permission.RECORD_AUDIO)) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return missing;
    }

    private void handleWebPermissionRequest(PermissionRequest request) {
        // When every needed permission is already held, all requested resources are granted
        // immediately and the queue is not touched.
        List<String> missing = missingForWebRequest(request);
        if (missing.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        // contains() keeps the same request from being queued twice if the WebView delivers it
        // again before it is answered.
        if (!pendingWebPermissions.contains(request)) pendingWebPermissions.add(request);
        pumpWebPermissionQueue();
    }

    private void pumpWebPermissionQueue() {
        // Nothing happens while a dialog is open. The next request is pumped from
        // resolvePendingWebPermission once the result arrives.
        if (webPermissionAskInFlight || pendingWebPermissions.isEmpty()) return;
        List<String> missing = missingForWebRequest(pendingWebPermissions.get(0));
        // If the head no longer needs anything (for example, granted through another dialog), the
        // queue is resolved without asking.
        if (missing.isEmpty()) {
            resolvePendingWebPermission(false);
            return;
        }
        // The flag is set before requestPermissions, so a request arriving before the result only
        // queues.
        webPermissionAskInFlight = true;
        requestPermissions(missing.toArray(new String[0]), REQ_WEB_PERMISSION);
    }

    private void resolvePendingWebPermission(boolean askCompleted) {
        // The flag is cleared only by the REQ_WEB_PERMISSION result. Other callers pass false and
        // leave an open dialog's state alone.
        if (askCompleted) webPermissionAskInFlight = false;
        List<PermissionRequest> remaining = new ArrayList<PermissionRequest>();
        // Every queued request is re-checked against current permissions, so one dialog's answer
        // can settle several waiting requests.
        for (PermissionRequest request : pendingWebPermissions) {
            List<String> grant = new ArrayList<String>();
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    if (hasPermission(Manifest.permission.CAMERA)) grant.add(resource);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    if (hasPermission(Manifest.permission.RECORD_AUDIO)) grant.add(resource);
                } else {
                    grant.add(resource);
                }
            }
            // Full grant: every resource is either permission-free or backed by a granted
            // permission.
            if (grant.size() == request.getResources().length) {
                request.grant(grant.toArray(new String[0]));
                continue;
            }
            if (!grant.isEmpty() && missingForWebRequest(request).isEmpty()) {
                request.grant(grant.toArray(new String[0]));
                continue;
            }
            // Only the head, right after its own dialog, is settled with whatever was granted. For
            // [VIDEO, AUDIO] with only camera allowed, it gets VIDEO alone; with nothing allowed,
            // it is denied.
            if (askCompleted && !pendingWebPermissions.isEmpty() && pendingWebPermissions.get(0) == request) {
                if (grant.isEmpty()) request.deny();
                else request.grant(grant.toArray(new String[0]));
            } else {
                remaining.add(request);
            }
        }
        // The queue is rebuilt from the unsettled requests, keeping their order, and the next head
        // is pumped.
        pendingWebPermissions.clear();
        pendingWebPermissions.addAll(remaining);
        pumpWebPermissionQueue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The latch is released whether or not the user allowed access, so a requestContacts call
        // blocked on the bridge thread returns right away.
        if (requestCode == REQ_CONTACTS) {
            CountDownLatch latch = contactsLatch;
            contactsLatch = null;
            if (latch != null) latch.countDown();
            if (hasPermission(Manifest.permission.READ_CONTACTS) && webView != null) {
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick-contacts-granted'))", null);
            }
        } else if (requestCode == REQ_LOCATION) {
            // The parked geolocation callback learns the outcome and is cleared.
            if (pendingGeoCallback != null) {
                boolean allowed = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            }
            // The page is notified after every location result, granted or not, and re-checks
            // state itself.
            if (webView != null) {
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick-permissions-granted'))", null);
            }
        } else if (requestCode == REQ_WEB_PERMISSION) {
            resolvePendingWebPermission(true);
        } else if (requestCode == REQ_PERMISSIONS) {
            // This branch also runs after POST_NOTIFICATIONS dialogs that reuse REQ_PERMISSIONS.
            // The camera is then started again, or its permission state is re-reported.
            if (nativeCamera != null && nativeCamera.hasPermission()) nativeCamera.start();
            else if (nativeCamera != null) {
                dispatchNativeCameraState("permission", nativeCamera.isFront() ? "user" : "environment", "Camera permission is off", 0);
            }
            if (webView != null) {
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick-permissions-granted'))", null);
            }
            // A camera grant from the launch dialog can satisfy queued web capture requests, so
            // the queue is re-resolved without marking a web dialog as complete.
            resolvePendingWebPermission(false);
        }
    }

    // Parse a {left,top,right,bottom} JSON object into a Rect, or null on invalid input.
    // Rects smaller than 16px are ignored; the rest are clamped to the current window.
    private Rect parseRectJson(String json) {
        // evaluateJavascript returns the text null when the page has no rect, which lands here.
        // Missing fields read as 0 via optInt, so an empty object gives a zero-size rect.
        if (json == null || json.isEmpty() || "null".equals(json)) return null;
        try {
            JSONObject o = new JSONObject(json);
            Rect r = new Rect(o.optInt("left"), o.optInt("top"), o.optInt("right"), o.optInt("bottom"));
            // Example: with a 1080x2340 decor view, {left:-20,top:100,right:1200,bottom:700}
            // passes the size check. Clamping gives left 0, top 100, right 1080, bottom 700.
            if (r.width() < 16 || r.height() < 16) return null; // degenerate/invisible — ignore this frame
            View decor = getWindow().getDecorView();
            int dw = decor.getWidth(), dh = decor.getHeight();
            // Before the decor view is laid out, its size is 0 and the rect is returned unclamped.
            if (dw > 0 && dh > 0) {
                r.left = Math.max(0, Math.min(r.left, dw - 16));
                r.top = Math.max(0, Math.min(r.top, dh - 16));
                r.right = Math.max(r.left + 16, Math.min(r.right, dw));
                r.bottom = Math.max(r.top + 16, Math.min(r.bottom, dh));
            }
            return r;
        } catch (Exception e) { return null; }
    }

    // Build PictureInPictureParams using the latest JS-provided state: source
    // rect (content location on screen), aspect ratio, and the
    // toggle/next/close actions. Android 12+ gets seamless resize + auto-enter.
    private PictureInPictureParams buildPipParams() {
        Rect rect = pipSourceRect;
        // The volatile fields are read once per build, so a concurrent bridge update affects the
        // next build, not this one.
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(pipAspectW, pipAspectH));
        // With no accepted rect, no source hint is set and the system picks the entry animation.
        if (rect != null) b.setSourceRectHint(rect);

        List<RemoteAction> actions = new ArrayList<RemoteAction>();
        // The first action's icon and label follow playbackPlaying at build time, so the params
        // must be rebuilt (as onPlayback does) whenever play state changes.
        actions.add(pipAction(playbackPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playbackPlaying ? "Pause" : "Play", "toggle", 1));
        actions.add(pipAction(android.R.drawable.ic_media_next, "Next", "next", 2));
        actions.add(pipAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", "close", 3));
        b.setActions(actions);

        // On API 31+, auto-enter is tied to background play being enabled while something plays.
        // Below 31, onUserLeaveHint enters PiP instead.
        if (Build.VERSION.SDK_INT >= 31) {
            b.setAutoEnterEnabled(backgroundPlayEnabled && playbackPlaying);
            b.setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    private RemoteAction pipAction(int icon, String title, String actionId, int requestCode) {
        // Every PiP action uses the one action string this receiver listens for and is limited to
        // this package. The "action" extra names the FlickPiP member to call.
        Intent i = new Intent("com.lanrotro.flick.PIP_ACTION").setPackage(getPackageName());
        i.putExtra("action", actionId);
        // Each action has its own request code (1, 2, 3). With a shared code, FLAG_UPDATE_CURRENT
        // would overwrite the extras and all buttons would send the last action.
        PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new RemoteAction(Icon.createWithResource(this, icon), title, title, pi);
    }

    private boolean enterPipNow() {
        // Returns false without rebuilding params when already in PiP, or when the system call
        // throws.
        if (isInPictureInPictureMode()) return false;
        try {
            return enterPictureInPictureMode(buildPipParams());
        } catch (Exception e) {
            return false;
        }
    }

    // Ask the page for the current video rect, then enter PiP.
    private void refreshRectAndEnterPip() {
        if (webView == null) { enterPipNow(); return; }
        // The page is asked for the element's current on-screen rect right before entry, so the
        // animation starts from where the video is now.
        webView.evaluateJavascript(
                "(window.FlickPiP&&window.FlickPiP.videoRect)?JSON.stringify(window.FlickPiP.videoRect()):null",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        // evaluateJavascript returns a JSON-encoded string literal; unwrap it.
                        try { if (value != null && value.startsWith("\""))
                            value = new JSONArray("[" + value + "]").getString(0); } catch (Exception ignored) {}
                        // Example: a value of "\"{\\\"left\\\":0,...}\"" is wrapped as a
                        // one-element JSON array and read back as the plain object text. A null
                        // result keeps the previous pipSourceRect.
                        Rect fresh = parseRectJson(value);
                        if (fresh != null) pipSourceRect = fresh;
                        enterPipNow();
                    }
                });
    }

    // Keep the screen awake during a call, or while a face-visible video plays
    // outside background-only mode. Audio-only playback lets the screen sleep.
    private void updateKeepScreenOn() {
        // Example: a call keeps the screen on regardless of playback, while a playing video face
        // in background-only mode lets it sleep.
        boolean videoFace = playbackPlaying && musicFaceVideo && !playbackBackgroundOnly;
        if (callActive || videoFace) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private byte[] appDocumentBytes() {
        // The first caller reads the whole asset into memory and later callers get the same array.
        // Two concurrent first calls may each read the asset, and both produce the same content.
        byte[] cached = appDocumentCache;
        if (cached != null) return cached;
        try {
            // The stream is read in 64 KiB chunks into a buffer pre-sized to 1 MiB. The loop stops
            // when read returns -1 at end of stream.
            InputStream is = getAssets().open("index.html");
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024);
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            cached = out.toByteArray();
            // The cache is only written on success. After an IOException, nothing is cached and
            // the next request retries the read.
            appDocumentCache = cached;
            return cached;
        }
        catch (IOException e) { return null; }
    }

    // Keep the service alive while Music is the active player. Video still
    // needs the explicit "Play in background" setting.
    private void updatePlaybackService() {
        Intent svc = new Intent(this, PlaybackService.class);
        // Music takes priority: once a title is known, the service is kept in the foreground as a
        // music player, even while paused, with the latest metadata.
        if (musicLoaded) {
            svc.putExtra("kind", "music");
            svc.putExtra("title", musicTitle.isEmpty() ? "Flick Music" : musicTitle);
            svc.putExtra("artist", musicArtist); svc.putExtra("album", musicAlbum);
            svc.putExtra("artwork", musicArtwork); svc.putExtra("playing", musicPlaying);
            startForegroundService(svc);
        } else if (backgroundPlayEnabled && playbackPlaying) {
            svc.putExtra("kind", "video");
            svc.putExtra("title", backgroundPlayTitle);
            svc.putExtra("artist", ""); svc.putExtra("album", ""); svc.putExtra("artwork", ""); svc.putExtra("playing", true);
            startForegroundService(svc);
        } else {
            // In every other state the service is stopped. Callers invoke this after each state
            // change, so the stop follows the last change.
            stopService(svc);
        }
    }

    // Ask for notification permission the first time music starts, so the
    // lock-screen player can show.
    private void maybeAskNotificationsForMusic() {
        // Runs at most once per activity instance, and only on API 33+, where POST_NOTIFICATIONS
        // is a runtime permission.
        if (askedNotificationsForMusic || Build.VERSION.SDK_INT < 33) return;
        // The flag is set before the check, so a denial is not re-asked on the next track.
        askedNotificationsForMusic = true;
        if (!hasPermission("android.permission.POST_NOTIFICATIONS")) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_PERMISSIONS);
        }
    }

    // Dispatch a notification/lock-screen transport button to the right JS:
    // music uses FlickMusicControls, video (with no music loaded) uses FlickPiP.
    private void handleMusicControl(String action, String kind) {
        if (webView == null || action == null) return;
        // Video controls only apply when no music is loaded. prev has no video mapping, and play
        // and pause both toggle.
        if ("video".equals(kind) && !musicLoaded) {
            if ("toggle".equals(action) || "play".equals(action) || "pause".equals(action))
                webView.evaluateJavascript("window.FlickPiP&&window.FlickPiP.toggle&&window.FlickPiP.toggle()", null);
            else if ("next".equals(action)) webView.evaluateJavascript("window.FlickPiP&&window.FlickPiP.next&&window.FlickPiP.next()", null);
            else if ("stop".equals(action)) {
                webView.evaluateJavascript("window.FlickPiP&&window.FlickPiP.stop&&window.FlickPiP.stop()", null);
                // Stop clears video state natively at once rather than waiting for the page to
                // report it, so the service stops in the same call.
                playbackPlaying = false; updatePlaybackService();
            }
            return;
        }
        // Each call is guarded with window.FlickMusicControls&&, so a page without the object
        // ignores the button.
        if ("next".equals(action)) webView.evaluateJavascript("window.FlickMusicControls&&window.FlickMusicControls.next()", null);
        else if ("prev".equals(action)) webView.evaluateJavascript("window.FlickMusicControls&&window.FlickMusicControls.prev()", null);
        else if ("toggle".equals(action)) webView.evaluateJavascript("window.FlickMusicControls&&window.FlickMusicControls.toggle()", null);
        else if ("play".equals(action)) webView.evaluateJavascript("window.FlickMusicControls&&window.FlickMusicControls.play()", null);
        else if ("pause".equals(action)) webView.evaluateJavascript("window.FlickMusicControls&&window.FlickMusicControls.pause()", null);
        else if ("stop".equals(action)) {
            webView.evaluateJavascript("window.FlickMusicControls&&window.FlickMusicControls.stop()", null);
            // Stopping music clears all play flags and the loaded state, so updatePlaybackService
            // falls through to stopService.
            musicPlaying = false; musicLoaded = false; playbackPlaying = false; updateKeepScreenOn(); updatePlaybackService();
        }
    }

    private void dispatchNativeCameraState(String state, String facing, String detail, long elapsedMs) {
        if (webView == null) return;
        // NativeCamera may report from its own threads, and evaluateJavascript must run on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    // JSONObject.toString yields a valid JS object literal with escaped strings,
                    // so detail text is spliced into the script as data.
                    payload.put("state", state);
                    payload.put("facing", facing);
                    payload.put("detail", detail == null ? "" : detail);
                    // The startup time in milliseconds is sent to the page under the key ms.
                    payload.put("ms", elapsedMs);
                    payload.put("flashAvailable", nativeCamera != null && nativeCamera.isFlashAvailable());
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick-native-camera',{detail:"
                            + payload.toString() + "}))", null);
                } catch (Exception ignored) {}
            }
        });
    }

    private void dispatchNativeCapture(boolean ok, String detail) {
        if (webView == null) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("ok", ok);
                    payload.put("detail", detail == null ? "" : detail);
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick-native-capture',{detail:"
                            + payload.toString() + "}))", null);
                } catch (Exception ignored) {}
            }
        });
    }

    private String mimeType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parsed URIs, possibly null when nothing was picked, are delivered once and the
        // callback is cleared so onShowFileChooser starts fresh.
        if (requestCode == REQ_FILE_CHOOSER && filePathCallback != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then walks WebView history, then only hides the task
        // while media plays, and only then finishes.
        if (customView != null) {
            webView.getWebChromeClient().onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else if (musicPlaying || playbackPlaying) {
            // Music or video is playing: backing out of the app hides it but
            // does NOT stop playback.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with pendingRestoreState: the WebView's history goes into the same bundle onCreate
        // later hands to startPage.
        webView.saveState(outState);
    }

    // Leaving the app (Home/Recents) while background play is enabled and
    // something is playing enters Picture-in-Picture.
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The isInPictureInPictureMode check avoids a second entry when API 31+ auto-enter has
        // already moved the activity into PiP.
        if (backgroundPlayEnabled && playbackPlaying && !isInPictureInPictureMode()) {
            enterPipNow();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        if (webView != null) {
            // Timers are resumed on every PiP change, so page scripts keep running in the small
            // window.
            webView.resumeTimers();
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('flick:pip',{detail:{inPip:" + isInPip + "}}))", null);
        }
    }

    // Keep the live camera preview in step with the display rotation.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (nativeCamera != null) nativeCamera.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
    }

    // Suspend the camera preview while paused, unless a call or PiP is active.
    @Override
    protected void onPause() {
        if (nativeCamera != null && !callActive && !isInPictureInPictureMode()) {
            nativeCamera.pausePreview();
        }
        // WebView timers are kept running so playback can continue in the background/PiP.
        if (webView != null) {
            // Timers are resumed here rather than paused, and webView.onPause is not called, so
            // page media and scripts keep running in the background.
            webView.resumeTimers();
        }
        updatePlaybackService();
        // Flushing writes cookies to storage in case the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (webView != null) {
            webView.resumeTimers();
        }
        updatePlaybackService();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView, then re-applies display rotation before the camera preview
        // restarts, since the device may have rotated while paused.
        webView.onResume();
        if (nativeCamera != null) {
            nativeCamera.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
            nativeCamera.resumePreview();
        }
        // Re-assert the audio route when Flick returns to the foreground.
        applyVolumeRouting();
        try {
            // Let the page refresh its version state.
            webView.evaluateJavascript("window.flickCheckVersion&&window.flickCheckVersion(true)", null);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Teardown order: drop call routing and audio focus, stop the camera, unregister the PiP
        // receiver, detach the service listener so controls no longer reach this instance, stop
        // the service, then destroy the WebView.
        callActive = false;
        if (audioManager != null) {
            // Release our focus and drop call mode.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Speakerphone may be left on from a call. setSpeakerphoneOn is wrapped so a failure
            // does not skip focus release.
            try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
            try {
                if (mediaFocusRequest != null) audioManager.abandonAudioFocusRequest(mediaFocusRequest);
                if (callFocusRequest != null) audioManager.abandonAudioFocusRequest(callFocusRequest);
            } catch (Exception ignored) {}
        }
        if (nativeCamera != null) nativeCamera.shutdown();
        unregisterReceiver(pipReceiver);
        PlaybackService.setControlListener(null);
        try { stopService(new Intent(this, PlaybackService.class)); } catch (Exception ignored) {}
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    // PiP actions (toggle / next / close) are forwarded to the matching
    // window.FlickPiP function; close also moves the task to the back.
    private final BroadcastReceiver pipReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String act = intent.getStringExtra("action");
            if (act == null || webView == null) return;
            // The action is quoted as a JS string literal so it can't inject script.
            String member = JSONObject.quote(act);
            // Example: act "toggle" becomes the quoted literal "toggle", giving
            // window.FlickPiP["toggle"]&&window.FlickPiP["toggle"](). Unknown names resolve to
            // undefined and nothing runs.
            webView.evaluateJavascript("window.FlickPiP&&window.FlickPiP[" + member + "]&&window.FlickPiP[" + member + "]()", null);
            if ("close".equals(act)) {
                moveTaskToBack(true);
            }
        }
    };

    // Call vs media audio context: only an explicit call payload sets
    // callActive and switches to call routing.

    // Exact context payloads allowed to intentionally reveal the phone-call UI.
    static boolean parseCallContext(String value) {
        // Bare words are matched case-insensitively after trimming. Example: " Call " is true and
        // "MEDIA" is false.
        if (value == null) return false;
        String trimmed = value.trim();
        if ("call".equalsIgnoreCase(trimmed)) return true;
        if ("media".equalsIgnoreCase(trimmed)) return false;
        // Only spaces and tabs are removed before the substring test. {"context": "call"} matches,
        // {"inCall": false} does not, and a payload split by newlines inside a pair does not
        // match.
        String compact = trimmed.replace(" ", "").replace("\t", "");
        return compact.contains("\"context\":\"call\"") || compact.contains("\"inCall\":true");
    }

    private void applyVolumeRouting() {
        // Call routing: volume keys control the voice-call stream, the device enters communication
        // mode, and transient voice focus is taken.
        if (callActive) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            requestContextAudioFocus(true);
        } else {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Media routing also resets the mode to normal, so leaving a call does not keep
            // communication-mode processing.
            if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
            // Leaving a call must also leave speakerphone/VoIP audio routing;
            // otherwise the next music/video can be stranded on the call output.
            if (audioManager != null) {
                try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
                try {
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                } catch (Exception ignored) {}
            }
            requestContextAudioFocus(false);
        }
        // The page is told which stream is active and its level after every routing change.
        notifyVolumeChanged();
    }

    // Contextual audio focus: a call holds transient focus; media holds normal
    // focus only while a video/music is actually playing.
    private void requestContextAudioFocus(boolean forCall) {
        if (audioManager == null) return;
        // Repeating the current granted kind is a no-op. This matters because applyVolumeRouting
        // runs on every volume key press and every resume.
        if (focusHeld && focusIsCall == forCall) return;
        // Media focus is only requested while music or video plays. Example: at launch, nothing
        // plays, so call focus is dropped and focusHeld becomes false.
        if (!forCall && !playbackPlaying && !musicPlaying) {
            // Nothing playing: release the call focus and mark focus as not held.
            try {
                if (callFocusRequest != null) audioManager.abandonAudioFocusRequest(callFocusRequest);
            } catch (Exception ignored) {}
            focusHeld = false;
            focusIsCall = false;
            return;
        }
        try {
            if (forCall) {
                if (callFocusRequest == null) {
                    callFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            .build();
                }
                // Only one kind is held at a time: the other request is abandoned before this one
                // is made.
                if (mediaFocusRequest != null) audioManager.abandonAudioFocusRequest(mediaFocusRequest);
                focusHeld = audioManager.requestAudioFocus(callFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                if (mediaFocusRequest == null) {
                    mediaFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setOnAudioFocusChangeListener(mediaFocusListener, new Handler(Looper.getMainLooper()))
                            .setAcceptsDelayedFocusGain(true).build();
                }
                if (callFocusRequest != null) audioManager.abandonAudioFocusRequest(callFocusRequest);
                // A delayed grant (AUDIOFOCUS_REQUEST_DELAYED, possible because delayed gain is
                // accepted) leaves focusHeld false, so the next call requests again. The gain
                // later arrives through mediaFocusListener.
                focusHeld = audioManager.requestAudioFocus(mediaFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            // focusIsCall is recorded even when the request was refused. focusHeld alone says
            // whether focus is actually held.
            focusIsCall = forCall;
        } catch (Exception ignored) {}
    }

    // Duck on transient ducking loss, pause music on focus loss (resuming on
    // gain only after a transient loss), and restore volume on gain.
    private final AudioManager.OnAudioFocusChangeListener mediaFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(final int focusChange) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (webView == null) return;
                    // Ducking sets a page global to 0.2 and asks the page to reapply volume. The
                    // matching gain branch restores it to 1.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                        webView.evaluateJavascript("window.__flickMediaDuck=0.2;if(window.mvApplyVolume)mvApplyVolume();", null);
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        if (musicPlaying) {
                            // Only music is paused natively on loss. Video is left for the page to
                            // handle. resumeOnFocusGain is true only for a transient loss.
                            resumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                            handleMusicControl("pause", "music");
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        webView.evaluateJavascript("window.__flickMediaDuck=1;if(window.mvApplyVolume)mvApplyVolume();", null);
                        // Resume the native Music playlist only if WE paused it
                        // for a transient focus loss; a real pause persists.
                        if (resumeOnFocusGain && !musicPlaying && musicLoaded && !callActive) {
                            resumeOnFocusGain = false;
                            handleMusicControl("play", "music");
                        }
                        // On regaining focus outside a call, media routing is reasserted. Focus is
                        // already held at this point, so the request inside is skipped.
                        if (!callActive) applyVolumeRouting();
                    }
                }
            });
        }
    };

    private int activeVolumeStream() { return callActive ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC; }

    private void notifyVolumeChanged() {
        if (webView == null || audioManager == null) return;
        int stream = activeVolumeStream();
        int max = audioManager.getStreamMaxVolume(stream);
        // Example: level 7 of max 15 gives round(46.67) = 47. A stream with max 0 reports 0.
        int percent = max > 0 ? Math.round(audioManager.getStreamVolume(stream) * 100f / max) : 0;
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick:volume',{detail:{kind:'"
                + (callActive ? "call" : "media") + "',percent:" + percent + "}}))", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean volumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
        if (volumeKey && audioManager != null) {
            int direction = keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    ? AudioManager.ADJUST_RAISE
                    : (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_TOGGLE_MUTE);
            // Routing is reasserted before adjusting, so the key moves the stream that matches
            // callActive, and the event is consumed.
            applyVolumeRouting();
            // Adjust the active stream and show Android's standard volume slider.
            audioManager.adjustStreamVolume(activeVolumeStream(), direction,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            notifyVolumeChanged(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Camera controls for the page. Apart from requestStart, these calls reach NativeCamera
     * directly on the bridge thread.
     */
    private class FlickNativeCamera {
        @JavascriptInterface public boolean isAvailable() { return true; }
        @JavascriptInterface public void start() { if (nativeCamera != null) nativeCamera.start(); }
        /**
         * The permission dialog must be requested from the UI thread. Its result starts the camera
         * in the REQ_PERMISSIONS branch.
         */
        @JavascriptInterface public void requestStart() {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (nativeCamera == null) return;
                if (nativeCamera.hasPermission()) nativeCamera.start();
                else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERMISSIONS);
            }});
        }
        @JavascriptInterface public void stop() { if (nativeCamera != null) nativeCamera.stop(); }
        @JavascriptInterface public void flip() { if (nativeCamera != null) nativeCamera.flip(); }
        @JavascriptInterface public void setFlash(boolean on) { if (nativeCamera != null) nativeCamera.setFlash(on); }
        @JavascriptInterface public void focus(double x, double y) { if (nativeCamera != null) nativeCamera.focus((float) x, (float) y); }
        @JavascriptInterface public void capture() { if (nativeCamera != null) nativeCamera.capture(); }
        /**
         * Returns an empty string when no camera object exists. Otherwise returns whatever
         * NativeCamera.takeCapture yields.
         */
        @JavascriptInterface public String takeCapture() { return nativeCamera == null ? "" : nativeCamera.takeCapture(); }
        @JavascriptInterface public String getState() {
            try {
                JSONObject o = new JSONObject();
                o.put("available", true);
                o.put("ready", nativeCamera != null && nativeCamera.isReady());
                // The || binds before ?:, so a null camera reports facing "user".
                o.put("facing", nativeCamera == null || nativeCamera.isFront() ? "user" : "environment");
                o.put("permission", nativeCamera != null && nativeCamera.hasPermission());
                o.put("flashAvailable", nativeCamera != null && nativeCamera.isFlashAvailable());
                return o.toString();
            } catch (Exception ignored) { return "{}"; }
        }
    }

    /**
     * General page bridge. Methods run on the WebView bridge thread, so anything touching views,
     * permissions or activity methods is posted to the UI thread.
     */
    private class FlickNative {
        @JavascriptInterface
        public boolean requestContacts() {
            // Already granted: the page gets the same event the permission result would send, and
            // true is returned at once.
            if (hasPermission(Manifest.permission.READ_CONTACTS)) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flick-contacts-granted'))", null);
                } });
                return true;
            }
            // The bridge thread is blocked on this latch until the REQ_CONTACTS result counts it
            // down, or 120 seconds pass.
            CountDownLatch latch = new CountDownLatch(1);
            contactsLatch = latch;
            runOnUiThread(new Runnable() { @Override public void run() {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQ_CONTACTS);
            } });
            // On timeout or interrupt, the current permission state is returned. The interrupt
            // flag is restored for the bridge thread.
            try { latch.await(120, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            return hasPermission(Manifest.permission.READ_CONTACTS);
        }

        // JS marks a <video> as "playing while the app is backgrounded".
        // Update the foreground service immediately.
        @JavascriptInterface public void setBackgroundPlay(boolean enabled, String title) {
            // Written on the bridge thread. The service update that reads these fields is posted
            // to the UI thread.
            backgroundPlayEnabled = enabled;
            // Titles are capped at 200 characters, and null becomes empty.
            backgroundPlayTitle = title == null ? "" : title.substring(0, Math.min(title.length(), 200));
            runOnUiThread(new Runnable() { @Override public void run() { updatePlaybackService(); } });
        }

        // Lock-screen player: the web UI reports play state + track metadata
        // whenever a native-mode Music playlist plays/pauses. Payload size and
        // field lengths are capped.
        @JavascriptInterface public void setMusicPlaying(final boolean playing, final String json) {
            // Payloads over 8192 characters are dropped without changing any state.
            if (json != null && json.length() > 8192) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                // A null or empty payload parses as an empty object, which clears all four
                // metadata fields. A malformed payload throws and leaves the previous metadata.
                try { JSONObject o = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
                    musicTitle = capStr(o.optString("title", ""), 200); musicArtist = capStr(o.optString("artist", ""), 200);
                    musicAlbum = capStr(o.optString("album", ""), 200); musicArtwork = capStr(o.optString("artwork", ""), 1000);
                } catch (Exception ignored) {}
                // Example: {"title":""} with playing true gives musicLoaded false, so
                // updatePlaybackService may stop the service unless video background play applies.
                musicPlaying = playing; musicLoaded = !musicTitle.isEmpty();
                // Starting music outside a call reasserts media routing and focus, and triggers
                // the one-time notification prompt.
                if (playing && !callActive) { applyVolumeRouting(); maybeAskNotificationsForMusic(); }
                updateKeepScreenOn(); updatePlaybackService();
            } });
        }

        private String capStr(String value, int max) { return value == null ? "" : value.length() > max ? value.substring(0, max) : value; }
        @JavascriptInterface public void onPlayback(final String json) {
            // A null or oversized report is ignored entirely, leaving previous playback state.
            if (json == null || json.length() > 8192) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                try { JSONObject o = new JSONObject(json);
                    playbackPlaying = o.optBoolean("playing", false);
                    // A missing backgroundPlay field counts as enabled. Each report therefore
                    // resets the flag unless the page sends false.
                    backgroundPlayEnabled = o.optBoolean("backgroundPlay", true);
                    // audioOnly defaults to true, so a payload without the
                    // field is treated as audio and doesn't keep the screen on.
                    musicFaceVideo = "video".equals(o.optString("face", "audio")) && !o.optBoolean("audioOnly", true);
                    playbackBackgroundOnly = o.optBoolean("backgroundOnly", false);
                    keepPlayingOnPipClose = o.optBoolean("keepPlayingOnPipClose", true);
                    String title = o.optString("title", "");
                    // An empty or missing title leaves the existing music metadata and musicLoaded
                    // as they are. Artwork is only replaced when a new one is sent.
                    if (!title.isEmpty()) {
                        // Carry the track metadata for the lock-screen/notification
                        // player, with the same caps as setMusicPlaying.
                        musicTitle = capStr(title, 200);
                        musicArtist = capStr(o.optString("artist", ""), 200);
                        musicAlbum = capStr(o.optString("album", ""), 200);
                        String art = o.optString("artwork", "");
                        if (!art.isEmpty()) musicArtwork = capStr(art, 1000);
                        musicLoaded = true;
                    }
                    String artist = o.optString("artist", "");
                    // Example: title "Song" and artist "Band" give "Song - Band". With no artist,
                    // the bare title is used, with no length cap on this path.
                    backgroundPlayTitle = (artist.isEmpty() ? title : title + " - " + artist);
                    JSONObject r = o.optJSONObject("pipSourceRect");
                    if (r != null) { Rect rect = parseRectJson(r.toString()); if (rect != null) pipSourceRect = rect; }
                    // Rebuilt on every report so the play/pause action and API 31+ auto-enter
                    // follow the new state. MainActivity.this reaches the Activity method, not
                    // this bridge method of the same name.
                    MainActivity.this.setPictureInPictureParams(buildPipParams());
                } catch (Exception ignored) {}
                // Runs even if parsing failed partway, using whatever fields were already updated.
                if (playbackPlaying && !callActive) applyVolumeRouting();
                updateKeepScreenOn(); updatePlaybackService();
            } });
        }

        // Refresh PiP params outside a play/pause event: aspect ratio and the
        // keep-playing-on-close flag.
        @JavascriptInterface public void setPictureInPictureParams(final String json) {
            // Oversized input is ignored and the current ratio and flag are kept.
            if (json == null || json.length() > 4096) return; // params are tiny; bound the bridge parse
            runOnUiThread(new Runnable() { @Override public void run() {
                try { JSONObject o = new JSONObject(json);
                    String ar = o.optString("aspectRatio", "");
                    // Only "16:9" and "1:1" are recognized. Anything else, such as "4:3", leaves
                    // the previous ratio.
                    if ("16:9".equals(ar)) { pipAspectW = 16; pipAspectH = 9; }
                    else if ("1:1".equals(ar)) { pipAspectW = 1; pipAspectH = 1; }
                    keepPlayingOnPipClose = o.optBoolean("keepPlayingOnClose", true);
                    // The qualified call reaches Activity.setPictureInPictureParams instead of
                    // recursing into this bridge method.
                    MainActivity.this.setPictureInPictureParams(buildPipParams());
                } catch (Exception ignored) {}
            } });
        }

        // Enter system Picture-in-Picture now, using the given rect as the source hint.
        @JavascriptInterface public boolean enterPictureInPicture(final String rectJson) {
            // A rejected rect keeps the previous hint, and entry is still attempted.
            runOnUiThread(new Runnable() { @Override public void run() {
                Rect r = parseRectJson(rectJson); if (r != null) pipSourceRect = r; enterPipNow();
            } });
            // True only means the request was posted. Whether PiP was actually entered is not
            // reported back.
            return true;
        }

        @JavascriptInterface public boolean enterPictureInPicture() {
            // With no rect argument, the page is asked for the video's current rect before
            // entering.
            runOnUiThread(new Runnable() { @Override public void run() { refreshRectAndEnterPip(); } });
            return true;
        }

        // The page stopped playback: drop the keep-awake flag and the service.
        @JavascriptInterface public void stopPlayback() {
            runOnUiThread(new Runnable() { @Override public void run() {
                // The service update is posted after the flag clears, so video background play
                // stops unless music keeps it in the foreground.
                playbackPlaying = false; updateKeepScreenOn(); updatePlaybackService();
            } });
        }

        @JavascriptInterface public void exitPictureInPicture() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // CLEAR_TOP with SINGLE_TOP brings the existing instance forward instead of
                    // creating a new one, which takes the task out of the PiP window.
                    Intent activity = new Intent(MainActivity.this, MainActivity.class);
                    activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(activity);
                } catch (Exception ignored) {}
            } });
        }

        @JavascriptInterface public void setCallActive(boolean active) {
            // The field is written at once on the bridge thread, so a bridge call right after sees
            // it. Routing and screen-on follow on the UI thread.
            callActive = active;
            runOnUiThread(new Runnable() { @Override public void run() { applyVolumeRouting(); updateKeepScreenOn(); } });
        }
        // A phone-call payload switches to call routing through the exact
        // contract in parseCallContext; anything else selects media routing.
        @JavascriptInterface public void onVolumeContext(String ctx) { setCallActive(parseCallContext(ctx)); }
        /**
         * JS picks the overload by argument type: a boolean maps directly and a string goes
         * through parseCallContext.
         */
        @JavascriptInterface public void onVolumeContext(boolean inCall) { setCallActive(inCall); }
        @JavascriptInterface public void setVolumeControlStream(String ctx) {
            // Only the exact call stream name selects call routing; anything
            // else keeps media behavior.
            setCallActive(ctx != null && "STREAM_VOICE_CALL".equals(ctx.trim()));
        }
        /**
         * Compares against the platform's numeric STREAM_VOICE_CALL constant. Any other stream
         * number selects media routing.
         */
        @JavascriptInterface public void setVolumeControlStream(int ctx) {
            setCallActive(ctx == AudioManager.STREAM_VOICE_CALL);
        }
        // A MEDIA signal from the page switches back to media routing.
        @JavascriptInterface public void setMediaActive(boolean active) {
            // false is a no-op, so this call can only leave call mode, never enter it.
            if (!active) return;
            callActive = false;
            runOnUiThread(new Runnable() { @Override public void run() { applyVolumeRouting(); } });
        }
        // Unconditionally return to media routing. A later setCallActive(true)
        // promotes again.
        @JavascriptInterface public void forceMediaAudio() {
            callActive = false;
            runOnUiThread(new Runnable() { @Override public void run() { applyVolumeRouting(); } });
        }
        // 0-100 system volume for the JS hardware-volume indicator; -1 = unknown.
        @JavascriptInterface public int getVolumePercent(String kind) {
            // Any kind other than "call" reads the music stream. Example: level 5 of 15 returns
            // round(33.33) = 33.
            if (audioManager == null) return -1;
            int stream = "call".equals(kind) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            int max = audioManager.getStreamMaxVolume(stream);
            // A stream reporting no maximum returns -1 rather than dividing by zero.
            if (max <= 0) return -1;
            return Math.round(audioManager.getStreamVolume(stream) * 100f / max);
        }

        // Open an external URL in the system browser (target=_blank / external links).
        @JavascriptInterface public void openExternal(final String url) {
            // Only URLs accepted by UpdateCheckReceiver.safeDownloadUrl are opened.
            final String safe = UpdateCheckReceiver.safeDownloadUrl(url);
            // Only the string returned by UpdateCheckReceiver.safeDownloadUrl is opened. The raw
            // argument is never used.
            if (safe == null) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(safe)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); } catch (Exception ignored) {}
            } });
        }

        // Background version check. Network off the UI thread; result
        // delivered to flickNativeVersionData in the page.
        @JavascriptInterface public void checkForUpdate(final boolean onOpen, final boolean force) {
            // Each call starts its own named thread, so the network fetch stays off both the UI
            // and bridge threads.
            new Thread(new Runnable() { @Override public void run() {
                final JSONObject data = UpdateCheckReceiver.fetchVersion();
                // A failed fetch is passed as the JS literal null. A result is inlined as JSON
                // object text, followed by the two boolean flags.
                final String payload = data == null ? "null" : data.toString();
                runOnUiThread(new Runnable() { @Override public void run() {
                    try { webView.evaluateJavascript("window.flickNativeVersionData&&window.flickNativeVersionData(" + payload + "," + onOpen + "," + force + ")", null); }
                    catch (Exception ignored) {}
                } });
            } }, "flick-version-check").start();
        }

        // Enable or disable background update alerts.
        @JavascriptInterface public void setUpdateAlertsEnabled(boolean on) {
            // The setting is stored by UpdateCheckReceiver. This method returns nothing to the
            // page.
            UpdateCheckReceiver.setAlertsEnabled(MainActivity.this, on);
        }

        // Post the native "new version" notification. Returns false when
        // notifications aren't permitted, optionally asking for the permission.
        @JavascriptInterface public boolean showUpdateNotification(final String title, final String message, final String kind, final int build, final String url, final boolean ask) {
            // Returns false without posting when not permitted. The prompt is only requested when
            // ask is true on API 33+.
            if (!UpdateCheckReceiver.notificationsPermitted(MainActivity.this)) {
                if (ask && Build.VERSION.SDK_INT >= 33) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_PERMISSIONS);
                    } });
                }
                return false;
            }
            // Null title, message and url get defaults before posting. kind and build pass through
            // unchanged.
            return UpdateCheckReceiver.postUpdateNotification(MainActivity.this, title == null ? "Flick update available" : title, message == null ? "" : message, kind, build, url == null ? "" : url);
        }

        // Ask for POST_NOTIFICATIONS on Android 13+ if not yet granted.
        @JavascriptInterface public void requestNotifications() {
            if (Build.VERSION.SDK_INT < 33) return;
            if (hasPermission("android.permission.POST_NOTIFICATIONS")) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_PERMISSIONS);
            } });
        }

        // Store / read the YouTube API key, encrypted with an AES/GCM key held
        // in the Android Keystore and saved as "iv:ciphertext" in shared preferences.
        @JavascriptInterface public boolean setYtKey(String key) {
            // A null or empty key deletes the stored entry and reports success. No Keystore work
            // happens for it.
            try {
                SharedPreferences p = getSharedPreferences("flick_secrets", MODE_PRIVATE);
                if (key == null || key.isEmpty()) { p.edit().remove("yt_key").apply(); return true; }
                // Keys over 512 characters are rejected before any encryption.
                if (key.length() > 512) return false; // bound keystore work
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is supplied, so the cipher chooses one. It is read back with getIV and
                // stored beside the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, ytKeystoreKey());
                byte[] ciphertext = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
                // Stored as Base64(IV) + ":" + Base64(ciphertext with GCM tag), with no line
                // wrapping so the string stays on one line.
                String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                        + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
                p.edit().putString("yt_key", value).apply();
                // The write is only reported as successful if decrypting the stored value returns
                // the same key.
                return key.equals(getYtKey());
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public String getYtKey() {
            try {
                String value = getSharedPreferences("flick_secrets", MODE_PRIVATE).getString("yt_key", null);
                // A missing entry, a value without ":", a bad Base64 part or a failed GCM tag
                // check all come back as an empty string.
                if (value == null) return "";
                int separator = value.indexOf(':');
                if (separator < 0) return "";
                byte[] iv = Base64.decode(value.substring(0, separator), Base64.NO_WRAP);
                byte[] ciphertext = Base64.decode(value.substring(separator + 1), Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length is given explicitly on decryption.
                cipher.init(Cipher.DECRYPT_MODE, ytKeystoreKey(), new GCMParameterSpec(128, iv));
                return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
            } catch (Exception e) { return ""; }
        }

        private SecretKey ytKeystoreKey() throws Exception {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The key is generated once under its alias and reused afterwards. Deleting the alias
            // makes every stored value unreadable, and getYtKey then returns "".
            if (keyStore.containsAlias("flick_yt_key")) return (SecretKey) keyStore.getKey("flick_yt_key", null);
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // A 256-bit AES key limited to encrypt and decrypt in GCM mode with no padding,
            // matching the cipher string used by both methods.
            generator.init(new KeyGenParameterSpec.Builder("flick_yt_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }

        // Open this app's system settings page (permission-denied prompts).
        @JavascriptInterface public void openSettings() {
            // Opens this package's app details screen in a new task. A failure to start it is
            // ignored.
            runOnUiThread(new Runnable() { @Override public void run() {
                try { Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); } catch (Exception ignored) {}
            } });
        }

        @JavascriptInterface
        public String getContacts() {
            // Without READ_CONTACTS, an empty JSON array is returned and no query runs.
            if (!hasPermission(Manifest.permission.READ_CONTACTS)) return "[]";
            JSONArray result = new JSONArray();
            Cursor cursor = null;
            Set<String> seen = new HashSet<String>();
            try {
                // Queries one row per phone entry, sorted by display name, so a contact with
                // several numbers yields several rows.
                cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                        },
                        null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                if (cursor == null) return "[]";
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Stops after 2000 kept entries. Rows skipped as blank or duplicate do not count
                // toward the limit.
                while (cursor.moveToNext() && result.length() < 2000) {
                    String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                    String number = numberIndex >= 0 ? cursor.getString(numberIndex) : null;
                    if (number == null || number.trim().isEmpty()) continue;
                    // A contact with no usable name is listed under its trimmed number.
                    if (name == null || name.trim().isEmpty()) name = number.trim();
                    // The dedupe key is the lowercased name plus the number with everything except
                    // digits and + removed. Example: Office with "+1 555-0100" and "+15550100"
                    // both give office|+15550100.
                    String key = name.trim().toLowerCase() + "|" + number.replaceAll("[^0-9+]", "");
                    // Set.add returns false for a key already seen, so only the first occurrence
                    // in name order is kept.
                    if (!seen.add(key)) continue;
                    JSONObject item = new JSONObject();
                    item.put("name", name.trim());
                    item.put("phone", number.trim());
                    result.put(item);
                }
                return result.toString();
            } catch (Exception e) {
                return "[]";
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }
}
