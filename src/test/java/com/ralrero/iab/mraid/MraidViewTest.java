/*
 * Robolectric tests for MraidView that play the web view's part by hand: they call the
 * WebViewClient installed on each MraidWebView directly and read back the last script it
 * evaluated. Listener calls are recorded as tokens in one string, so each assertion checks both
 * which events came and how often.
 */
package com.ralrero.iab.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MraidViewTest {
    /**
     * A fully set-up activity, so the view can be attached to a window in the visibility test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StringBuilder events = new StringBuilder();
    private final MraidView view = new MraidView(activity, new MraidViewListener() {
        @Override
        public void onLoaded(MraidView view) {
            events.append("loaded;");
        }

        @Override
        public void onShown(MraidView view) {
            events.append("shown;");
        }

        @Override
        public void onClose(MraidView view) {
            events.append("close;");
        }
    });

    /**
     * Returns the client MraidWebView installed, so a test can trigger page and navigation
     * callbacks.
     */
    private static WebViewClient client(MraidWebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Only the last script is kept, and runScript prefixes it with the bridge, so assertions use
     * endsWith.
     */
    private static String lastScript(MraidWebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void loadReportsLoadedOnceAndSyncsState() {
        view.load("<p>ad</p>");
        String data = shadowOf(view.primaryView).getLastLoadDataWithBaseURL().data;
        assertEquals("<script>" + MraidView.BRIDGE + "</script><p>ad</p>", data);
        // Two start and finish cycles, as on a reload, must still yield one loaded event.
        for (int i = 0; i < 2; i++) {
            client(view.primaryView).onPageStarted(view.primaryView, null, null);
            client(view.primaryView).onPageFinished(view.primaryView, null);
        }
        assertEquals("loaded;", events.toString());
        assertTrue(lastScript(view.primaryView).endsWith("mraid._setState('default');"));
    }

    @Test
    public void attachingReportsShownOnceAndViewableEachTime() {
        // Attaching to the window lets isShown turn true; hiding and showing again must not repeat
        // shown.
        activity.setContentView(view);
        view.setVisibility(android.view.View.GONE);
        view.setVisibility(android.view.View.VISIBLE);
        assertEquals("shown;", events.toString());
        assertTrue(lastScript(view.primaryView).endsWith("mraid._setViewable(true);"));
    }

    @Test
    public void expandOpensSecondViewAndItsCommandClosesIt() {
        // The url parameter is percent-encoded and must reach the second view decoded.
        assertTrue(client(view.primaryView).shouldOverrideUrlLoading(view.primaryView,
                "mraid://expand?url=https%3A%2F%2Fexample.com%2Fbig"));
        MraidWebView second = view.secondaryView;
        assertSame(second, view.getChildAt(1));
        assertEquals("https://example.com/big", shadowOf(second).getLastLoadedUrl());
        assertTrue(lastScript(view.primaryView).endsWith("mraid._setState('expanded');"));
        // A page finishing in the second view is told the same expanded state.
        client(second).onPageFinished(second, null);
        assertTrue(lastScript(second).endsWith("mraid._setState('expanded');"));

        // Any command from the second view, not only close, is expected to collapse it and reach
        // no listener.
        client(second).shouldOverrideUrlLoading(second, "mraid://anything");
        assertNull(view.secondaryView);
        assertEquals(1, view.getChildCount());
        assertTrue(lastScript(view.primaryView).endsWith("mraid._setState('default');"));
        assertEquals("", events.toString());
    }

    @Test
    public void closeReachesListenerAndOtherUrlsChangeNothing() {
        WebViewClient client = client(view.primaryView);
        // Unknown mraid commands are still swallowed without effect, while other URLs load
        // normally.
        assertTrue(client.shouldOverrideUrlLoading(view.primaryView, "mraid://resize"));
        assertFalse(client.shouldOverrideUrlLoading(view.primaryView, "https://example.com/"));
        assertEquals(1, view.getChildCount());
        assertEquals("", events.toString());
        client.shouldOverrideUrlLoading(view.primaryView, "mraid://close");
        assertEquals("close;", events.toString());
    }
}
