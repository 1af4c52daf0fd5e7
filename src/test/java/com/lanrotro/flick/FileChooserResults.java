package com.lanrotro.flick;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WebView provider's part of parseResult, which Robolectric has no provider for: the picked URI, or null. */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResults {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
