/*
 * Builds a consent request from app, device, advertising and cached-parameter data, and runs the
 * consent lookup off the main thread. requestConsentInfo switches to the IO dispatcher, caps the
 * work at 20 seconds, and folds timeouts and thrown errors into a failed Result. buildRequest
 * lives in the companion but takes a requester instance so it can call the private getDeviceInches
 * helper. The file-level Context extensions supply screen size, density and theme for the device
 * section of the body.
 */
package com.appodeal.consent.networking

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.appodeal.ads.ext.asFailure
import com.appodeal.advertising.AdvertisingInfo
import com.appodeal.consent.ConsentInformation
import com.appodeal.consent.ConsentManagerError
import com.appodeal.consent.ConsentUpdateRequestParameters
import com.appodeal.consent.cache.ConsentCache
import com.appodeal.consent.cache.ConsentParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

internal class ConsentInfoRequester {

    suspend fun requestConsentInfo(
        parameters: ConsentUpdateRequestParameters,
        cache: ConsentCache,
    ): Result<ConsentInformation> {
        // Any Throwable raised inside, including from the IO work, comes back as a failed Result
        // instead of propagating to the caller.
        return try {
            withContext(Dispatchers.IO) {
                // A 20000 ms timeout makes withTimeoutOrNull yield null, which the elvis operator
                // turns into TimeoutError.
                withTimeoutOrNull(20000L) {
                    requestWithTimeout(parameters, cache)
                } ?: ConsentManagerError.TimeoutError.asFailure()
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // Physical screen diagonal in inches, from the real display size and its dpi.
    private fun getDeviceInches(context: Context): Float {
        val point = Point()
        val metrics = DisplayMetrics()
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        display.getRealSize(point)
        display.getMetrics(metrics)
        // Each axis uses its own dpi because xdpi and ydpi can differ. For example, 1080x2400 at
        // 420 dpi gives about 2.57 by 5.71 inches, so the diagonal is about 6.27.
        val widthInches = point.x / metrics.xdpi
        val heightInches = point.y / metrics.ydpi
        return sqrt(widthInches.pow(2) + heightInches.pow(2))
    }

    companion object {
        private suspend fun buildRequest(
            requester: ConsentInfoRequester,
            parameters: ConsentUpdateRequestParameters,
            cache: ConsentCache
        ): ConsentRequestBody {
            val activity = parameters.activity
            val id: String
            val limitAdTracking: Boolean
            val bundleId: String = activity.packageName
            val appVersion =
                activity.packageManager.getPackageInfo(bundleId, 0).versionName
            AdvertisingInfo.getAdvertisingProfile(activity).also {
                id = it.id
                limitAdTracking = it.isLimitAdTrackingEnabled
            }
            // The comparison is strict, so a diagonal of exactly 7.0 inches counts as PHONE. The
            // 6.27-inch example above also gives PHONE.
            val deviceType = if (requester.getDeviceInches(activity) > 7.0) "TABLET" else "PHONE"
            val language: String = Locale.getDefault().toString()
            val (width, height) = activity.getDeviceSize()
            val deviceDensity: Float = activity.getDeviceDensity()
            val model: String = Build.MODEL
            val make: String = Build.MANUFACTURER
            val os: String = "Android"
            val osv: String = Build.VERSION.RELEASE
            val theme = activity.getDeviceUiTheme()
            // The cache is initialized with the application context before any parameters are read
            // from it below.
            cache.initialize(activity.applicationContext)
            val jsonObject = JSONObject()
            for (param in ConsentParams.all.value) {
                // The primary value wins and the fallback is used only when it is null. A
                // parameter with neither value is left out of the params object rather than sent
                // as null.
                val value: JSONObject = cache.readParam(param) ?: cache.readParamFallback(param) ?: continue
                jsonObject.put(param.key, value)
            }
            val appBody = ConsentRequestBody.App(
                parameters.key,
                bundleId,
                appVersion,
            )
            val deviceBody = ConsentRequestBody.Device(
                id = id,
                limitAdTracking = limitAdTracking,
                ifa = null,
                deviceType = deviceType,
                language = language,
                w = width,
                h = height,
                density = deviceDensity,
                model = model,
                make = make,
                os = os,
                osv = osv,
                theme = theme
            )
            val sdkBody = ConsentRequestBody.Sdk(
                name = parameters.sdk,
                version = parameters.sdkVersion
            )
            return ConsentRequestBody(
                app = appBody,
                device = deviceBody,
                sdk = sdkBody,
                params = jsonObject,
                tagForUnderAgeOfConsent = parameters.tagForUnderAgeOfConsent
            )
        }
    }
}

/**
 * getRealSize reports the full display in pixels, without subtracting system bars.
 */
private fun Context.getDeviceSize(): Pair<Int, Int> {
    val point = Point()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(point)
    return point.x to point.y
}

private fun Context.getDeviceDensity(): Float {
    val metrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
    // This is the logical scale factor relative to 160 dpi, so a 420 dpi screen gives 2.625.
    return metrics.density
}

/**
 * Only an explicit night-mode flag yields DARK. Both "no" and "undefined" night modes report
 * LIGHT.
 */
private fun Context.getDeviceUiTheme(): String =
    if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
        "DARK"
    } else {
        "LIGHT"
    }
