/*
 * Reads smart-channel attribution data from an app-store content provider, caches it in
 * preferences and sends a one-time install event. trackSmartChannel launches an IO coroutine that
 * runs fetchSmartChannelInfo, then trackActivation, then always invokes the callback.
 * fetchSmartChannelInfo returns a cached Info when it has a rawValue, stops querying once the
 * stored error count reaches 3, and otherwise queries the provider with retries. parseBundle and
 * parseRawValue turn the provider's JSON into an Info, and applyInstallReferrer fills the ids from
 * the URL-encoded install referrer. State is shared through three preference keys: the cached
 * JSON, the activated flag and the error count.
 */
package com.solvilix.biz.advert.activation.vivo.smartchannel

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import app.activation.AppNames
import com.google.gson.Gson
import logging.Logger
import java.net.URLDecoder
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tracking.EventTracker
import org.json.JSONObject
import prefs.PreferenceStore

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object VivoSmartChannelHelper {

    /**
     * Despite the name this is a dispatcher, used by fetchSmartChannelInfo's withContext.
     */
    private var scope = Dispatchers.IO
    /**
     * Indexed by attempt - 1, so 500 ms before attempt 2 and 1000 ms before attempt 3. It needs at
     * least two entries for queryWithRetry's three attempts.
     */
    private val retryDelays = longArrayOf(500, 1000)

    @Keep
    class Info(
        @JvmField var referrerClickTimestampSeconds: String? = null,
        @JvmField var installReferrer: String? = null,
        @JvmField var packageName: String? = null,
        @JvmField var vivoExtReferrer: String? = null,
        @JvmField var taskId: String? = null,
        @JvmField var channelId: String? = null,
        @JvmField var requestId: String? = null,
        @JvmField var adId: String? = null,
        @JvmField var extInfo: String? = null,
        @JvmField var rawValue: String? = null,
    )

    interface Callback {
        fun onResult(info: Info)
    }

    /**
     * Success carries the parsed info. Error means the provider answered with a nonzero code and
     * is counted toward the limit. Empty covers a blank or unparsable answer and is not counted.
     */
    private sealed class FetchResult {
        class SuccessResult(val info: Info) : FetchResult()
        object EmptyResult : FetchResult()
        object ErrorResult : FetchResult()
    }

    @JvmStatic
    fun trackSmartChannel(context: Context, callback: Callback?) {
        // The inner try already catches fetch failures, so this handler mainly sees exceptions
        // from trackActivation or the callback that escape the try/finally.
        val handler = CoroutineExceptionHandler { _, throwable ->
            Logger.error("VivoSmartChannel", "fetch smart channel error", throwable)
        }

        // A new scope is created for each call and is not tied to any lifecycle, so this method
        // returns at once.
        CoroutineScope(Dispatchers.IO).launch(handler) {
            val info = try {
                fetchSmartChannelInfo(context)
            } catch (e: Exception) {
                Logger.error("VivoSmartChannel", "fetch smart channel error", e)
                null
            }
            try {
                info?.run { trackActivation(context, this) }
            } finally {
                // Because this runs in finally, the callback fires even when tracking throws. A
                // null result becomes an empty Info, so callers never receive null.
                callback?.onResult(info ?: Info())
            }
        }
    }

    @JvmStatic
    fun trackActivation(context: Context, info: Info?) {
        // trackSmartChannel already skips null, so this check matters only for direct callers of
        // this public method.
        if (info == null) {
            Logger.warn("VivoSmartChannel", "info is null, skip track")
            return
        }
        // The flag is set only after send returns. If sending throws, the event is attempted again
        // on the next call.
        if (isActivated(context)) {
            Logger.info("VivoSmartChannel", "smart channel already activated, skip track")
            return
        }

        EventTracker.getInstance()
            .event("Market_AppInstallFromVivoAD")
            .put("vivo_tasdkid_ad", info.taskId)
            .put("vivo_channel_ad", info.channelId)
            .put("app_name", AppNames.toDisplayName(context.packageName))
            .send()
        Logger.info("VivoSmartChannel", "track smart channel activated")
        markActivated(context)
    }

    suspend fun fetchSmartChannelInfo(context: Context): Info? = withContext(scope) {
        val cachedInfo = readCachedInfo(context)
        // A cache entry counts only when its rawValue is non-empty. An entry without rawValue is
        // treated as stale and is queried again.
        if (cachedInfo?.rawValue.isNullOrEmpty().not()) {
            Logger.info("VivoSmartChannel", "hit smart channel cache")
            return@withContext cachedInfo
        }
        if (cachedInfo != null) {
            Logger.info("VivoSmartChannel", "legacy smart channel cache has no raw value, query again")
        }

        // After three counted errors the provider is never queried again, but a valid cache is
        // still returned above.
        if (isEmptyLimitReached(context)) {
            Logger.info("VivoSmartChannel", "already queried empty, skip query")
            return@withContext null
        }
        val packageName = context.packageName
        // Only Success is cached. Error returns null and bumps the count. Empty returns null
        // uncounted, so the next call queries again.
        when (val result = queryWithRetry(context, packageName)) {
            is FetchResult.SuccessResult -> saveCachedInfo(context, result.info).let { result.info }
            FetchResult.ErrorResult -> null.also { incrementEmptyCount(context) }
            FetchResult.EmptyResult -> null
        }
    }

    private suspend fun queryWithRetry(context: Context, packageName: String): FetchResult {
        // Only a null bundle triggers a retry. Any non-null bundle is parsed and returned at once,
        // even if parsing yields Empty. The total wait is at most 1500 ms.
        repeat(3) { attempt ->
            if (attempt > 0) {
                delay(retryDelays[attempt - 1])
            }

            queryProvider(context, packageName)?.let {
                return parseBundle(it)
            }
            Logger.warn("VivoSmartChannel", "read channel failed, attempt ${attempt + 1}/3")
        }

        return FetchResult.EmptyResult
    }

    private fun parseBundle(bundle: Bundle): FetchResult {
        // A null or empty channelValue falls to the trailing elvis, which logs a warning and
        // returns Empty.
        return bundle.getString("channelValue")?.takeIf { it.isNotEmpty() }?.let { channelValue ->
            try {
                val wrapper = JSONObject(channelValue)
                val code = wrapper.optInt("code")
                // optInt returns 0 for a missing code, so a wrapper without code is treated as
                // success. For example, code=1 gives Error.
                if (code != 0) {
                    Logger.info(
                        "VivoSmartChannel",
                        "no smart channel data, code=$code, message=${wrapper.optString("message")}"
                    )
                    return FetchResult.ErrorResult
                }
                // An empty or unparsable value makes parseRawValue return null, which becomes
                // Empty.
                parseRawValue(wrapper.optString("value"))?.let { FetchResult.SuccessResult(it) }
                    ?: FetchResult.EmptyResult
            } catch (e: Exception) {
                Logger.error("VivoSmartChannel", "parse channelValue error", e)
                FetchResult.EmptyResult
            }
        } ?: Logger.warn("VivoSmartChannel", "channelValue is empty").let { return FetchResult.EmptyResult }
    }

    private fun queryProvider(context: Context, packageName: String): Bundle? {
        return try {
            val uri = Uri.parse("content://com.bbk.appstore.provider.appstatus")
            val extras = Bundle().apply {
                putString("package_name", packageName)
            }
            // Any exception from the call, such as an unknown authority, becomes null, which
            // queryWithRetry treats as a failed attempt.
            context.contentResolver.call(uri, "read_channel", null, extras)
        } catch (e: Exception) {
            Logger.error("VivoSmartChannel", "call provider error", e)
            null
        }
    }

    private fun readCachedInfo(context: Context): Info? {
        return try {
            val json = PreferenceStore.getString(context, "PREF_VIVO_CACHED_SMART_CHANNEL", null)
            // A missing or empty entry, or JSON that fails to parse, yields null, which
            // fetchSmartChannelInfo treats as no cache.
            if (json.isNullOrEmpty()) null else Gson().fromJson(json, Info::class.java)
        } catch (e: Exception) {
            Logger.error("VivoSmartChannel", e.message, e)
            null
        }
    }

    private fun saveCachedInfo(context: Context, info: Info?) {
        if (info == null) {
            Logger.warn("VivoSmartChannel", "info is null, skip save")
            return
        }

        try {
            val json = Gson().toJson(info)
            PreferenceStore.putString(context, "PREF_VIVO_CACHED_SMART_CHANNEL", json)
        } catch (e: Exception) {
            Logger.error("VivoSmartChannel", e.message, e)
        }
    }

    private fun isEmptyLimitReached(context: Context): Boolean {
        // For example, a stored count of 2 is under the limit. The next Error raises it to 3, and
        // every later call skips the query.
        return getEmptyCount(context) >= 3
    }

    private fun isActivated(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "PREF_VIVO_SMART_CHANNEL_SA_ACTIVATED", false)
    }

    private fun markActivated(context: Context) {
        PreferenceStore.putBoolean(context, "PREF_VIVO_SMART_CHANNEL_SA_ACTIVATED", true)
    }

    private fun getEmptyCount(context: Context): Int {
        return PreferenceStore.getInt(context, "PREF_VIVO_SMART_CHANNEL_EMPTY_COUNT", 0)
    }

    private fun incrementEmptyCount(context: Context) {
        val current = getEmptyCount(context) + 1
        PreferenceStore.putInt(context, "PREF_VIVO_SMART_CHANNEL_EMPTY_COUNT", current)
        Logger.info("VivoSmartChannel", "queried empty $current/3")
    }

    @VisibleForTesting
    fun parseRawValue(rawValue: String?): Info? {
        return if (rawValue.isNullOrEmpty()) {
            Logger.warn("VivoSmartChannel", "value is empty").let { null }
        } else {
            try {
                val wrapper = JSONObject(rawValue)
                // optString returns an empty string for missing keys, so these four fields become
                // "" rather than null. The id fields stay null unless the referrer supplies them.
                Info().also { info ->
                    info.rawValue = rawValue
                    info.referrerClickTimestampSeconds =
                        wrapper.optString("referrer_click_timestamp_seconds")
                    info.installReferrer = wrapper.optString("install_referrer")
                    info.packageName = wrapper.optString("package_name")
                    info.vivoExtReferrer = wrapper.optString("vivo_ext_referrer")

                    applyInstallReferrer(info)

                    Logger.info(
                        "VivoSmartChannel",
                        "taskId: ${info.taskId}"
                    )
                    Logger.info(
                        "VivoSmartChannel",
                        "channelId: ${info.channelId}"
                    )
                    Logger.info(
                        "VivoSmartChannel",
                        "requestId: ${info.requestId}"
                    )
                    Logger.info(
                        "VivoSmartChannel",
                        "adId: ${info.adId}"
                    )
                }
            } catch (e: Exception) {
                Logger.error("VivoSmartChannel", "parse value error", e)
                null
            }
        }
    }

    @VisibleForTesting
    fun applyInstallReferrer(info: Info) {
        val referrer = info.installReferrer

        if (referrer.isNullOrEmpty()) {
            Logger.info("VivoSmartChannel", "install referrer is empty")
            return
        }

        // Keep literal plus signs from being decoded as spaces
        val encoded = referrer.replace("+", "%2B")
        // If decoding fails, the raw referrer is split as it is.
        val decoded = try {
            URLDecoder.decode(encoded, "UTF-8")
        } catch (e: Exception) {
            Logger.error("VivoSmartChannel", "decode install referrer error", e)
            referrer
        }
        // Decoding happens before splitting, so an encoded %26 inside a value becomes a pair
        // separator. Example: "task_id=12&channel_id=a+b" becomes "task_id=12&channel_id=a%2Bb",
        // decodes back, and gives taskId "12" and channelId "a+b".
        decoded.split("&").forEach { pair ->
            if (pair.isEmpty()) return@forEach

            val indexOfEq = pair.indexOf('=')
            // Pairs without '=' and pairs with an empty key such as "=x" are skipped. "key=" gives
            // an empty value. Only the first '=' splits, so a value may itself contain '='.
            if (indexOfEq <= 0) {
                Logger.warn("VivoSmartChannel", "skip malformed pair: $pair")
                return@forEach
            }

            val key = pair.substring(0, indexOfEq)
            val value = pair.substring(indexOfEq + 1)

            // Unknown keys are ignored. For a repeated key, the last occurrence wins.
            when (key) {
                "task_id" -> info.taskId = value
                "channel_id" -> info.channelId = value
                "request_id" -> info.requestId = value
                "ad_id" -> info.adId = value
                "ext_info" -> info.extInfo = value
            }
        }
    }
}
