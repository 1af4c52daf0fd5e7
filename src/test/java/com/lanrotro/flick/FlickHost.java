package com.lanrotro.flick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The host's part, as Android's WebView would play it: launches MainActivity, finds its WebView,
 * builds the requests the WebView hands to the app's client, and calls the page's bridges.
 */
final class FlickHost {
    private FlickHost() {}

    static MainActivity launch() {
        return launch(MainActivity.class);
    }

    static <T extends MainActivity> T launch(Class<T> activity) {
        RecordingWebView.SCRIPTS.clear();
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Whether the app evaluated a script containing this text since the launch. */
    static boolean evaluated(String text) {
        return latest(text) != null;
    }

    /** The latest script since the launch that contains this text, or null. */
    private static String latest(String text) {
        for (int j = RecordingWebView.SCRIPTS.size() - 1; j >= 0; j--) {
            if (RecordingWebView.SCRIPTS.get(j).contains(text)) return RecordingWebView.SCRIPTS.get(j);
        }
        return null;
    }

    /** MainActivity's root holds the camera texture first and the WebView above it. */
    static FrameLayout root(Activity activity) {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity activity) {
        return (WebView) root(activity).getChildAt(1);
    }

    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls a bridge method as the page would: window[bridge][method](args). */
    static Object call(Activity activity, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i] == boolean.class ? Boolean.class : types[i] == int.class ? Integer.class
                    : types[i] == double.class ? Double.class : types[i];
            if (args[i] != null && !t.isInstance(args[i])) return false;
        }
        return true;
    }

    /**
     * Waits, running the main looper, until the app evaluates a script containing this text
     * (the app answers from its own threads), and returns the latest such script.
     */
    static String awaitEvaluated(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = latest(text);
            if (script != null) return script;
            Thread.sleep(10);
        }
        throw new AssertionError("never evaluated " + text + " in " + RecordingWebView.SCRIPTS);
    }

    /**
     * Answers the permission dialog the app opened last, as the system's permission controller
     * would, granting or denying everything it asked for.
     */
    static void answerPermissions(Activity activity, boolean allow) {
        Intent dialog = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) dialog = i;
        }
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        else shadowOf(activity.getApplication()).denyPermissions(names);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static String lastJs(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }
}
