/*
 * Checks, under Robolectric, that the WebViewClient MainActivity installs on its WebView serves
 * asset URLs from packaged files and declines controller URLs. A minimal GET request stub passes
 * URLs straight to shouldInterceptRequest, with no real page load.
 */
package com.renmeto.smartroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalContentWebViewClientTest {

    /**
     * Builds a main-frame GET with no headers; LocalContentWebViewClient reads only getUrl, so the
     * other fields are there only to satisfy the interface.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void servesAssetsAndLeavesControllerToNetwork() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // Takes the client MainActivity set on the WebView during setup, so the test exercises the
        // real wiring rather than a freshly built client.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView,
                get("https://appassets.androidplatform.net/assets/connecting.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("SmartRoad network"));

        // A null response means the WebView would load the controller page over the network
        // itself.
        assertNull(client.shouldInterceptRequest(webView, get("http://192.168.4.1/")));
    }
}
