/*
 * Sends statistics pings as HTTP GET requests on one shared background thread, so callers never
 * block and requests run one after another in the order send was called. The outcome only reaches
 * the log as warnings, and nothing is returned to the caller.
 */
package com.my.target;

import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class StatSender {
    private static final String TAG = "StatSender";
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A single worker thread, so a slow request delays every later one by up to the two ten-second
     * timeouts.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private StatSender() {
    }

    /**
     * Sends an HTTP GET to the specified URL off the calling thread; a failure is logged
     *
     * @param url     URL
     * @param context Context
     */
    public static void send(@NonNull String url, @NonNull Context context) {
        // The application context is captured instead of the given one, so a queued task does not
        // hold on to an activity.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> request(url, appContext));
    }

    @WorkerThread
    private static void request(String url, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(context));
            // Reading the status code is what sends the request; the response body is never read.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.w(TAG, "Stat " + url + " answered " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "Stat " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
