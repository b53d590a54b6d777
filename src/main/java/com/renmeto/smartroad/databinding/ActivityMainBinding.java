/*
 * Inflates the main activity layout and keeps direct references to its root view, toolbar and
 * WebView, so callers don't have to look them up again.
 */
package com.renmeto.smartroad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.renmeto.smartroad.R;

public final class ActivityMainBinding {

    private final View rootView;

    public final Toolbar toolbar;

    public final WebView webview;

    private ActivityMainBinding(View rootView, Toolbar toolbar, WebView webview) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.webview = webview;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must hand getRoot() to
        // setContentView or add it to a parent itself.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.webview));
    }
}
