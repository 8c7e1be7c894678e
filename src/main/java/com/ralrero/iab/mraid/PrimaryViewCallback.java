/*
 * Relays readiness, visibility and JS-command events from the primary web view to its owning
 * MraidView, which decides what each event does through its static helpers and flags.
 */
package com.ralrero.iab.mraid;

import androidx.annotation.NonNull;

final class PrimaryViewCallback extends MraidView.WebViewCallback {
    final MraidView mraidView;

    PrimaryViewCallback(MraidView view) {
        // The callback is an inner class of MraidView, so the view is its enclosing instance.
        view.super();
        this.mraidView = view;
    }

    @Override
    public final void onReadyState(boolean ready) {
        // While readySuppressed is set, neither the ready report nor the state sync runs.
        if (this.mraidView.readySuppressed) {
            return;
        }
        // A false ready still reaches syncState below; only the report needs ready and an unset
        // readyReported.
        if (ready && !this.mraidView.readyReported) {
            MraidView.reportReady(this.mraidView);
        }
        MraidView.syncState(this.mraidView, this.mraidView.primaryView);
    }

    @Override
    public final void onVisibility(boolean visible) {
        if (visible) {
            this.mraidView.handleVisible();
            // handleVisible runs on every visible event, but marking and notifying shown are
            // skipped once shownReported is set.
            if (this.mraidView.shownReported) {
                return;
            }
            MraidView.markShown(this.mraidView);
            if (this.mraidView.listener != null) {
                this.mraidView.listener.onShown(this.mraidView);
            }
        }
    }

    @Override
    public final void onJsCommand(@NonNull String command) {
        MraidView.handleCommand(this.mraidView, command);
    }
}
