/*
 * Lets a WebView load packaged assets through a WebViewAssetLoader; URLs the loader doesn't match
 * get a null response, so the WebView fetches them from the network itself.
 */
package com.renmeto.smartroad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

public class LocalContentWebViewClient extends WebViewClientCompat {

    private final WebViewAssetLoader assetLoader;

    public LocalContentWebViewClient(WebViewAssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, @NonNull WebResourceRequest request) {
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }
}
