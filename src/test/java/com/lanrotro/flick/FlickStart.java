package com.lanrotro.flick;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start where Robolectric is the host: launches MainActivity and prints the URL its
 * WebView loaded, what the app's own WebViewClient serves for it, and the JavaScript the app
 * evaluated. Run by name (see README); a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = FlickHost.launch();
        WebView webView = FlickHost.webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Flick loaded: " + url);
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, FlickHost.request(url, true));
        int size;
        try (InputStream in = page.getData()) {
            size = in.readAllBytes().length;
        }
        System.out.println("Flick served: " + page.getStatusCode() + " " + page.getMimeType() + ", "
                + size + " bytes, headers " + page.getResponseHeaders());
        for (String script : RecordingWebView.SCRIPTS) System.out.println("Flick evaluated: " + script);
    }
}
