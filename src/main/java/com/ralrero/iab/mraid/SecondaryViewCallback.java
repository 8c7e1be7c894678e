package com.ralrero.iab.mraid;

import androidx.annotation.NonNull;

final class SecondaryViewCallback extends MraidView.WebViewCallback {
    final MraidView mraidView;

    SecondaryViewCallback(MraidView view) {
        // The callback is an inner class of MraidView, so the view is its enclosing instance.
        view.super();
        this.mraidView = view;
    }

    @Override
    public final void onReadyState(boolean ready) {
        // Ready-state changes are ignored while secondaryView is null, and the ready flag itself
        // is never read.
        if (this.mraidView.secondaryView != null) {
            MraidView.syncState(this.mraidView, this.mraidView.secondaryView);
        }
    }

    @Override
    public final void onVisibility(boolean visible) {
    }

    @Override
    public final void onJsCommand(@NonNull String command) {
        // The command text is not passed on.
        MraidView.closeExpanded(this.mraidView);
    }
}
