/*
 * Checks MainActivity's WebView in two ways. The first is that the bundled page is served from
 * assets while other addresses are refused. The second is that the back key is offered to the page
 * before the task moves to the background. fetch hands a made-up main-frame GET to the
 * WebViewClient's shouldInterceptRequest, the same hook a real page load goes through.
 */
package com.norlevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds the least WebResourceRequest the client needs: main frame, GET, no redirect, no
     * gesture and no headers.
     */
    static WebResourceResponse fetch(Page page, String url) {
        return shadowOf(page.view).getWebViewClient().shouldInterceptRequest(page.view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void opensThePageFromAssetsAndBlocksTheRest() throws Exception {
        Page page = new Page(null);
        // Opening the app loads Page.PAGE first.
        assertEquals(Page.PAGE, shadowOf(page.view).getLastLoadedUrl());
        WebResourceResponse index = fetch(page, Page.PAGE);
        assertEquals("text/html", index.getMimeType());
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>快连连</title>"));
        // Another host gets 403 and so does plain http on the asset host, while https on the asset
        // host with a missing file gets 404, so scheme and host are checked before the asset
        // lookup.
        assertEquals(403, fetch(page, "https://example.com/index.html").getStatusCode());
        assertEquals(403, fetch(page, "http://appassets.androidplatform.net/index.html").getStatusCode());
        assertEquals(404, fetch(page, "https://appassets.androidplatform.net/missing.js").getStatusCode());
    }

    @Test public void backAsksThePageFirst() throws Exception {
        Page page = new Page(null);
        page.activity.onBackPressed();
        // Back first evaluates this script in the page; the page's answer decides what happens
        // next.
        assertEquals("window.handleBack&&window.handleBack()", shadowOf(page.view).getLastEvaluatedJavascript());
        // An answer of "true" means the page dealt with back, so the task stays; "false" moves the
        // task to the back rather than finishing it.
        shadowOf(page.view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        shadowOf(page.view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }
}
