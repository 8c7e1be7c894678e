/*
 * Keeps one process-wide map of device and app details, filled by collectData from the build
 * constants, the default locale, the package name and the display size. Both methods lock the same
 * instance, so a reader never sees a half-filled map, and getData hands out a snapshot that later
 * collections do not change.
 */
package com.my.target;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class InfoCollector {
    private static final InfoCollector INSTANCE = new InfoCollector();

    /**
     * Guarded by the instance lock, and empty until the first collectData call.
     */
    private final Map<String, String> data = new HashMap<>();

    @NonNull
    public static InfoCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Gathers the device information, replacing what was gathered before
     *
     * @param context context
     */
    @WorkerThread
    public synchronized void collectData(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        data.clear();
        data.put("os", "Android");
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("manufacturer", Build.MANUFACTURER);
        data.put("model", Build.MODEL);
        data.put("language", Locale.getDefault().getLanguage());
        data.put("app", context.getPackageName());
        // Sizes are pixels from the current display metrics, so a rotation between two calls can
        // swap width and height.
        data.put("screen_width", String.valueOf(metrics.widthPixels));
        data.put("screen_height", String.valueOf(metrics.heightPixels));
    }

    /**
     * Returns a copy of what the last collectData gathered
     */
    @NonNull
    public synchronized Map<String, String> getData() {
        return new HashMap<>(data);
    }
}
