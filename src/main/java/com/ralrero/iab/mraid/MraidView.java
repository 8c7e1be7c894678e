package com.ralrero.iab.mraid;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MraidView extends FrameLayout {
    // Defines window.mraid for the creative unless the page holds it already; the view calls the
    // underscored setters, and close/expand navigate to mraid:// URLs that MraidWebView catches.
    static final String BRIDGE = "window.mraid=window.mraid||(function(){"
            + "var state='loading',viewable=false,listeners={};"
            + "function fire(e,a){(listeners[e]||[]).slice().forEach(function(f){f.apply(null,a);});}"
            + "return{getState:function(){return state;},isViewable:function(){return viewable;},"
            + "addEventListener:function(e,f){(listeners[e]=listeners[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){listeners[e]=(listeners[e]||[]).filter(function(g){return g!==f;});},"
            + "close:function(){location.href='mraid://close';},"
            + "expand:function(u){location.href='mraid://expand?url='+encodeURIComponent(u);},"
            + "_setState:function(s){state=s;fire('stateChange',[s]);},"
            + "_setViewable:function(v){viewable=v;fire('viewableChange',[v]);},"
            + "_fireReady:function(){fire('ready',[]);}};})();";

    /**
     * May be null; every notification checks it first.
     */
    @Nullable
    final MraidViewListener listener;
    final MraidWebView primaryView;
    /**
     * Non-null only while expanded; syncState reads it to choose the state it reports.
     */
    @Nullable
    MraidWebView secondaryView;
    boolean readySuppressed;
    boolean readyReported;
    boolean shownReported;

    public MraidView(@NonNull Context context, @Nullable MraidViewListener listener) {
        super(context);
        this.listener = listener;
        this.primaryView = new MraidWebView(context, new PrimaryViewCallback(this));
        addView(this.primaryView);
    }

    /**
     * The bridge comes first so window.mraid exists before any script of the creative runs.
     */
    public void load(@NonNull String html) {
        this.primaryView.loadDataWithBaseURL(null, "<script>" + BRIDGE + "</script>" + html,
                "text/html", "UTF-8", null);
    }

    /**
     * Only ever reports true; nothing in this class sends false.
     */
    void handleVisible() {
        runScript(this.primaryView, "mraid._setViewable(true);");
    }

    // Each script carries the bridge, so the page holds it whatever it loaded.
    private static void runScript(MraidWebView webView, String script) {
        // Running the bridge again does no harm: its window.mraid|| guard keeps an existing
        // object, so state and listeners survive.
        webView.evaluateJavascript(BRIDGE + script, null);
    }

    abstract class WebViewCallback {
        public abstract void onReadyState(boolean ready);

        public abstract void onVisibility(boolean visible);

        public abstract void onJsCommand(@NonNull String command);
    }

    /**
     * Records that ready was reported, fires ready inside the primary page, then tells the
     * listener.
     */
    static void reportReady(MraidView view) {
        view.readyReported = true;
        runScript(view.primaryView, "mraid._fireReady();");
        if (view.listener != null) {
            view.listener.onLoaded(view);
        }
    }

    /**
     * For example, while a secondary view exists this runs mraid._setState('expanded'); on the
     * given web view, which may be either one.
     */
    static void syncState(MraidView view, MraidWebView webView) {
        String state = view.secondaryView != null ? "expanded" : "default";
        runScript(webView, "mraid._setState('" + state + "');");
    }

    static void markShown(MraidView view) {
        view.shownReported = true;
    }

    static void handleCommand(MraidView view, String command) {
        if (command.equals("close")) {
            if (view.listener != null) {
                view.listener.onClose(view);
            }
        } else if (command.startsWith("expand?")) {
            // Added after the primary, so it is child 1 and drawn over it.
            view.secondaryView = new MraidWebView(view.getContext(), new SecondaryViewCallback(view));
            view.addView(view.secondaryView);
            view.secondaryView.loadUrl(Uri.parse(MraidWebView.SCHEME + command).getQueryParameter("url"));
            syncState(view, view.primaryView);
        }
    }

    static void closeExpanded(MraidView view) {
        view.removeView(view.secondaryView);
        view.secondaryView = null;
        syncState(view, view.primaryView);
    }
}
