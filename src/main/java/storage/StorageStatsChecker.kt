/*
 * Measures the app's own storage use (code, data and cache) and sends the sizes in megabytes as a
 * tracking event, skipping any calendar day on which a check is already recorded. startCollection
 * starts a background thread running CollectTask, which waits ten seconds and then goes on only if
 * the call was forced or the "maxec" A/B value equals "enable". The last check time is stored as
 * formatted text in PreferenceStore; loadCheckDate and saveCheckDate convert it, and
 * shouldCheckToday compares its day with today's.
 */
package storage

import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.storage.StorageManager
import android.text.TextUtils
import android.util.Log
import tracking.Event
import tracking.EventTracker
import prefs.PreferenceStore
import abtest.AbTestClient
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Note: just can be used on android 8.0 (API Level 26) or higher
 */
object StorageStatsChecker {
    private const val TAG = "StorageStatsChecker"

    /**
     * Preference key for the last check time, stored as text in the pattern shared by
     * loadCheckDate and saveCheckDate.
     */
    private const val KEY_STORAGE_STATE_CHECK_DATE = "KEY_STORAGE_STATE_CHECK_DATE"

    /**
     * Uses decimal units with integer division: 1,500,000 bytes gives 1 and 999,999 bytes gives 0.
     */
    private fun bytesToMegabytes(bytes: Long): Long = bytes / 1000 / 1000

    /**
     * Compares year and day-of-year in the default calendar and time zone, so 23:59 and 00:01 on
     * the next day count as different days.
     */
    private fun isSameDay(date1: Date, date2: Date): Boolean {
        val calendar1 = Calendar.getInstance()
        val calendar2 = Calendar.getInstance()
        calendar1.time = date1
        calendar2.time = date2
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
    }

    // return true if maxec is enabled
    private fun isMaxecEnabled(context: Context): Boolean {
        // Anything other than exactly "enable" counts as off, including the "disable" default
        // passed here.
        val value = AbTestClient.getValue(context, "maxec", "disable")
        return TextUtils.equals(value, "enable")
    }

    // return true if today not check
    private fun shouldCheckToday(context: Context, today: Date): Boolean {
        // loadCheckDate returns null both when nothing is stored and when the stored text fails to
        // parse, so both cases count as not yet checked.
        val lastCheckDate = loadCheckDate(context)
        if (lastCheckDate == null) {
            Log.d(TAG, "Today has not checked. This is the first check")
            return true
        }
        if (isSameDay(lastCheckDate, today)) {
            Log.d(TAG, "Today has checked")
            return false
        }
        Log.d(TAG, "Today has not checked")
        return true
    }

    private fun loadCheckDate(context: Context): Date? {
        val key: String = KEY_STORAGE_STATE_CHECK_DATE
        val dateString = PreferenceStore.getString(context, key, null)
        if (dateString == null) {
            Log.d(TAG, "load check date: null")
            return null
        } else {
            Log.d(TAG, "load check date: $dateString")
        }
        var date: Date? = null
        try {
            // The pattern ends with the zone offset, so the parsed instant matches the saved one
            // even if the device's time zone has changed since.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault())
            date = format.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
            Log.e(TAG, "load check date failed! $e")
            // The unparsable value is overwritten with null, and this call returns null.
            PreferenceStore.putString(context, key, null)
        }
        return date
    }

    private fun saveCheckDate(context: Context, date: Date) {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault())
        val value: String = format.format(date)
        PreferenceStore.putString(
            context,
            KEY_STORAGE_STATE_CHECK_DATE,
            value
        )
        Log.d(TAG, "save check date: $value")
    }

    /**
     * Keeps only the application context, so the background thread holds no reference to an
     * Activity passed in.
     */
    private class CollectTask(private val forced: Boolean, context: Context): Runnable {
        private val context: Context = context.applicationContext
        override fun run() {
            // Repeats the API 26 check because StorageStatsManager needs it and this task could be
            // run directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d(TAG, "OS version is lower than 8.0, just return")
                return
            }
            try {
                // Sleeps ten seconds on this thread before any work; an interrupt lands in the
                // catch below and ends the task.
                Thread.sleep(10 * 1000)
                val now = Date()
                // forced skips only the A/B check; the once-a-day check applies either way.
                if (forced || isMaxecEnabled(context)) {
                    if (shouldCheckToday(context, now)) {
                        Log.d(TAG, "start data collect...")
                        // Saving before the query means a failure below still marks today as
                        // checked, so there is no retry until the next day.
                        saveCheckDate(context, now)
                        val packageName = context.packageName
                        val statsManager =
                            context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                        val storageManager =
                            context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                        // The storage volume UUID for the path built from the data directory's
                        // parent and the package name, used with the app uid to query this app's
                        // stats.
                        val appUuid = storageManager.getUuidForPath(
                            File(
                                context.dataDir.parent,
                                packageName
                            )
                        )
                        val appUid = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid
                        val appStats = statsManager.queryStatsForUid(
                            appUuid,
                            appUid
                        )
                        val appBytes = appStats.appBytes
                        val dataBytes = appStats.dataBytes
                        val cacheBytes = appStats.cacheBytes
                        // Sizes are sent as whole decimal megabytes from bytesToMegabytes.
                        EventTracker
                            .getInstance()
                            .event("arch-app_storage_size_android")
                            .put("storage_size_app_int", bytesToMegabytes(appBytes))
                            .put("storage_size_data_int", bytesToMegabytes(dataBytes))
                            .put("storage_size_cache_int", bytesToMegabytes(cacheBytes))
                            .send()
                        Log.d(
                            TAG,
                            "app: ${bytesToMegabytes(appBytes)} MB, data: ${
                                bytesToMegabytes(
                                    dataBytes
                                )
                            } MB, cache: ${bytesToMegabytes(cacheBytes)} MB"
                        )
                        // Returning here means the log below runs only when the A/B check or the
                        // daily check said no.
                        return
                    }
                }
                Log.d(TAG, "Not a target user, just return")
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e(TAG, "error with data collect! $t")
            }
        }
    }

    /**
     * @param forced collect even if maxec is not enabled
     */
    fun startCollection(context: Context, forced: Boolean) {
        // Checked here as well so that no thread is created on devices below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.d(TAG, "OS version is lower than 8.0, just return")
            return
        }
        Log.d(TAG, "Start delay task to collect data...")
        // Each call starts a new named thread; nothing waits for it or passes its outcome back to
        // the caller.
        val task = CollectTask(forced, context.applicationContext)
        val thread = Thread(task, "StorageStatesCheckThread")
        thread.start()
    }

    fun clearMaxecFlag(context: Context) {
        // Clears the "maxec" entry through AbTestClient; isMaxecEnabled then sees whatever
        // getValue returns for that key.
        AbTestClient.clear(context, "maxec")
    }
}
