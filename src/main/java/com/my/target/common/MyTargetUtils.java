package com.my.target.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.my.target.InfoCollector;
import com.my.target.StatSender;

import java.util.Map;

public class MyTargetUtils {

    /**
     * Collect device information
     *
     * @param context context
     */
    @WorkerThread
    @NonNull
    public static Map<String, String> collectInfo(@NonNull Context context) {
        // Collection must run before reading, because getData returns what the shared
        // InfoCollector instance last gathered.
        InfoCollector.getInstance().collectData(context);
        return InfoCollector.getInstance().getData();
    }

    /**
     * Sends statistics to the specified URL
     *
     * @param url     URL
     * @param context Context
     */
    public static void sendStat(@NonNull String url, @NonNull Context context) {
        // Passes both arguments unchanged to StatSender.
        StatSender.send(url, context);
    }
}
