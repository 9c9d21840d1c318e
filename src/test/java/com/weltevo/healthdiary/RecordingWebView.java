/*
 * Robolectric shadow of WebView that records every URL passed to loadUrl, in order, before the
 * normal shadow handling. calls and last filter the javascript: URLs by function name and strip
 * the scheme, so a test can assert which page functions were called, with what arguments and how
 * often.
 */
package com.weltevo.healthdiary;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL the app loads, so a test reads each javascript: call the page gets. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    /** The javascript: calls of one page function, oldest first. */
    public List<String> calls(String function) {
        List<String> found = new ArrayList<>();
        for (String url : urls) {
            // Matching up to "(" keeps js_close from also matching js_close_page, and
            // substring(11) drops the "javascript:" prefix.
            if (url.startsWith("javascript:" + function + "(")) found.add(url.substring(11));
        }
        return found;
    }

    /** The last javascript: call of one page function. */
    public String last(String function) {
        List<String> found = calls(function);
        // With no calls recorded, get(-1) throws IndexOutOfBoundsException.
        return found.get(found.size() - 1);
    }
}
