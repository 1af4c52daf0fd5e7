/*
 * Checks what a fresh launch sets up: the start URL loaded into the WebView, both bridges
 * attached, and the bundled index.html served through the app's WebViewClient with its headers. It
 * also checks the navigation filter that keeps the page on its own https origin.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String START = "https://appassets.androidplatform.net/assets/index.html";

    @Test
    public void launchServesTheBundledPageAndFiltersNavigation() throws Exception {
        MainActivity activity = FlickHost.launch();
        WebView webView = FlickHost.webView(activity);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("FlickNative"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("FlickNativeCamera"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(webView, FlickHost.request(START, true));
        assertEquals("text/html", page.getMimeType());
        assertEquals(200, page.getStatusCode());
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("frame-src 'self'", page.getResponseHeaders().get("Content-Security-Policy"));
        // The served byte count equals the asset file's, so the page arrives whole.
        byte[] served = page.getData().readAllBytes();
        try (InputStream asset = activity.getAssets().open("index.html")) {
            assertEquals(asset.readAllBytes().length, served.length);
        }
        assertTrue(new String(served, "UTF-8").contains("FlickNative"));

        // A subresource request for app.js gets a text/plain answer with an empty body.
        WebResourceResponse script = client.shouldInterceptRequest(webView,
                FlickHost.request("https://appassets.androidplatform.net/assets/app.js", false));
        assertEquals("text/plain", script.getMimeType());
        assertEquals(-1, script.getData().read());

        // The same page with a fragment stays in the WebView, because false lets the load go on.
        assertFalse(client.shouldOverrideUrlLoading(webView,
                FlickHost.request("https://appassets.androidplatform.net/assets/index.html#music", true)));
        // Another host is blocked both in a subframe and in the main frame. The main-frame block
        // tells the page with a flick:navigation-blocked event that names the host.
        assertTrue(client.shouldOverrideUrlLoading(webView, FlickHost.request("https://example.org/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, FlickHost.request("https://example.org/away", true)));
        assertTrue(FlickHost.lastJs(activity).contains("'flick:navigation-blocked',{detail:{host:'example.org'}}"));
        // The same host over plain http is blocked too, so the scheme counts as well as the host.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                FlickHost.request("http://appassets.androidplatform.net/assets/index.html", true)));
    }
}
