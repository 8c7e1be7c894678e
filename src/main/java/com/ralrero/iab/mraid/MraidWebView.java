package com.ralrero.iab.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

@SuppressLint("SetJavaScriptEnabled")
final class MraidWebView extends WebView {
    static final String SCHEME = "mraid://";
    private final MraidView.WebViewCallback callback;

    MraidWebView(Context context, MraidView.WebViewCallback callback) {
        super(context);
        this.callback = callback;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                callback.onReadyState(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                callback.onReadyState(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(SCHEME)) {
                    // Returning false lets the web view load ordinary URLs itself.
                    return false;
                }
                callback.onJsCommand(url.substring(SCHEME.length()));
                return true;
            }
        });
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown is true only when this view and all its ancestors are visible and it is attached
        // to a window, so a change anywhere up the tree reports the overall result.
        callback.onVisibility(isShown());
    }
}
