/*
 * Handles web-page links that start with the calendar "add" scheme. It reads a JSON array of
 * events from the "data" query parameter, makes sure READ_CALENDAR and WRITE_CALENDAR are granted,
 * inserts each event off the main thread and reports back to the page through a JavaScript
 * callback. handleUrl drives the path: it stores the parsed events in pendingEvents, then either
 * inserts them at once or asks for permissions. The result callback registered in onPageCreated
 * resumes from there, reading the same pendingEvents and missingPermissions. States sent to the
 * page are 0 for all inserted, 1 for missing permission and 2 for parse or insert errors.
 */
package com.solvilix.biz.web.handler.calendar

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.solvilix.biz.web.handler.WebViewListenerAdapter
import datetime.DateParser
import java.security.InvalidParameterException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import permission.PermissionHelper
import app.activity.lifecycle.ActivityHost
import app.webview.api.BridgeWebView

/**
 * 添加日历提醒
 * 示例 "solvilix.native.app://calendar_event/add?data=%5B%7B%22startTime%22:%2220210620170000%22,%22endTime%22:%2220210620180000%22,%22title%22:%22%E7%9C%8B%E5%B0%8F%E8%AF%B4%22%7D%5D"
 * */
class BayCalendarListener(private val webViewHost: ActivityHost) : WebViewListenerAdapter(webViewHost) {

    /**
     * Set in onPageCreated; while it is null, notifyEventsAdded silently sends nothing to the
     * page.
     */
    private var webView: BridgeWebView? = null

    /**
     * 当前处理的url
     * */
    private lateinit var currentUrl: String

    /**
     * 待添加到日历的事件
     * */
    private var pendingEvents: Array<CalendarEvent>? = null

    /**
     * 未授权的权限
     * */
    private val missingPermissions = mutableListOf<String>()

    /**
     * 日历事件
     * */
    @Keep
    data class CalendarEvent(
        val title: String?,
        val startTime: String? = "",
        val endTime: String? = "",
        /**
         * 包含 alarm 或 alert 时开启提醒
         * */
        val androidRemindType: String? = "",
        val remindOffsetMin: Int,
        /**
         * 首字符为标记位，其后为 RRULE 规则
         * */
        val rrule: String? = "",
        val rdate: String? = "",
        val desc: String? = "",
        val url: String? = "",
    )

    override fun canHandleUrl(url: String?): Boolean {
        // The pattern is anchored with ^, so containsMatchIn acts as a prefix test on the link.
        return url != null && (addEventRegex.containsMatchIn(url))
    }

    override fun onPageCreated(webView: BridgeWebView?, savedInstanceState: Bundle?) {
        super.onPageCreated(webView, savedInstanceState)
        this.webView = webView
        // The permission answer arrives here whether it came through permissionHelper or the
        // direct ActivityCompat fallback, because both use REQUEST_CODE_CALENDAR.
        webViewHost.addCallbacks(object : ActivityHost.ActivityLifecycleCallbacks {
            override fun onRequestPermissionsResult(
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray
            ): Boolean {
                if (requestCode == REQUEST_CODE_CALENDAR) {
                    // When the helper returns false, the result is consumed without inserting or
                    // notifying the page.
                    if (!permissionHelper.onPermissionsResult(requestCode)) {
                        return true
                    }
                    var granted = 0
                    grantResults.forEach {
                        if (it == PackageManager.PERMISSION_GRANTED) {
                            granted++
                        }
                    }
                    // missingPermissions still holds what the last checkCalendarPermissions found,
                    // so success needs every requested permission granted. For example, if two
                    // were requested and only READ_CALENDAR is granted, 1 != 2 and the page gets
                    // state 1.
                    if(granted == missingPermissions.size){
                        insertEventsAsync()
                    }else{
                        // requireNotNull throws if no events were parsed before the request.
                        notifyEventsAdded(1, buildResultJson(requireNotNull(pendingEvents)))
                    }
                    return true
                }
                return false
            }
        })
    }

    override fun onPageDestroyed() {
        permissionHelper.release()
        // Cancelling stops any insert still being collected; the scope cannot launch again
        // afterwards.
        scope.cancel()
        super.onPageDestroyed()
    }

    override fun onUrlChanged(url: String?) {
        // Drops any permission request in progress so it is not carried over to the next page.
        permissionHelper.cancel()
        super.onUrlChanged(url)
    }

    override fun handleUrl(url: String?): Boolean {
        if (!canHandleUrl(url)) {
            return false
        }
        // While a request is pending, new links are consumed without parsing, so the earlier
        // pendingEvents stay in place.
        if (permissionHelper.isRequesting()) {
            // 正在申请权限，已经处理
            return true
        }
        currentUrl = url!!
        // On a parse failure, pendingEvents keeps its previous value, because the assignment is
        // skipped by the early return.
        pendingEvents = try {
            parseEvents(url)
        } catch (e: RuntimeException) {
            // Gson syntax errors and InvalidParameterException are both RuntimeExceptions, so
            // either one is reported as state 2 with a single entry that has an empty title.
            notifyEventsAdded(2, "[{\"title\":\"\",\"message\":\"${e.message}\"}]")
            return true
        }

        if (!checkCalendarPermissions()) {
            //请求日历权限
            requestCalendarPermission()
            return true
        }
        //插入日历
        insertEventsAsync()
        return true
    }

    private fun checkCalendarPermissions(): Boolean {
        // The list is rebuilt on every call, so it lists only what is missing right now; the
        // method returns true only when both permissions are held.
        missingPermissions.clear()
        if (ContextCompat.checkSelfPermission(webViewHost.activity, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_CALENDAR)
        }
        if (ContextCompat.checkSelfPermission(webViewHost.activity, Manifest.permission.WRITE_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_CALENDAR)
        }
        return missingPermissions.size == 0
    }

    private fun parseEvents(url: String): Array<CalendarEvent> {
        // "solvilix.native.app://calendar_event/add?data=[{"startTime":"20210620170000","endTime":"20210620180000","title":"看小说"}]"
        val data = Uri.parse(url).getQueryParameter("data")
        // A missing or empty data parameter makes Gson return null. Because the class has no
        // no-argument constructor, Gson fills objects without the Kotlin defaults, so absent
        // fields become null and an absent remindOffsetMin becomes 0.
        val array = Gson().fromJson(data, Array<CalendarEvent>::class.java)
            ?: throw InvalidParameterException("data 参数为空")
        return array.toList().toTypedArray()
    }

    /**
     * Produces one "no permission" entry per event; an empty array gives "[]".
     */
    private fun buildResultJson(events: Array<CalendarEvent>): String {
        var result = ""
        events.forEach {
            result += if (result.isEmpty()) {
                "{\"title\":\"${it.title}\",\"message\":\"无权限\"}"
            } else {
                ",{\"title\":\"${it.title}\",\"message\":\"无权限\"}"
            }
        }
        return "[$result]"
    }

    /**
     * 请求权限
     * */
    private fun requestCalendarPermission() {
        // When the helper returns true, it runs the request itself, calling back into
        // doRequestPermissions or notifyPermissionDenied. Otherwise the system request is made
        // directly.
        if (permissionHelper.requestPermissions(
            REQUEST_CODE_CALENDAR,
            missingPermissions.toTypedArray(),
            missingPermissions.associateWith { "申请日历权限：用于添加学习提醒，拒绝后无法添加提醒" },
            {permissions,requestCode->
                doRequestPermissions(permissions,requestCode)
            },
            {
                notifyPermissionDenied()
            })
        ) {
            return
        }
        ActivityCompat.requestPermissions(webViewHost.activity, missingPermissions.toTypedArray(), REQUEST_CODE_CALENDAR)
    }

    /**
     * 发起系统权限请求
     * */
    private fun doRequestPermissions(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(webViewHost.activity, permissions, requestCode)
    }

    private fun notifyPermissionDenied() {
        // With nothing pending, the page receives state 1 and an empty string.
        notifyEventsAdded(1,
            pendingEvents?.let { it -> buildResultJson(it) } ?: "")
    }

    /**
     * 插入日历
     * */
    private fun insertEventsAsync() {
        // MainScope runs the collector on the main thread; flowOn moves only the calendar inserts
        // to the IO dispatcher.
        scope.launch {
            flow {
                var index = 0
                var errorResult = ""
                var successIndex = -1
                pendingEvents?.forEach {
                    var reason = ""
                    var insertResult = -1L
                    try {
                        // A result of 0 or less, or any exception, counts as a failure. The reason
                        // is empty when insert returns without throwing.
                        insertResult = buildEventModel(it).insert(webViewHost.activity)
                    } catch (e: Throwable) {
                        reason = e.message.toString()
                    }
                    if (insertResult <= 0) {
                        errorResult += if (errorResult.isEmpty()) {
                            "{\"title\":\"${it.title}\",\"message\":\"$reason\"}"
                        } else {
                            ",{\"title\":\"${it.title}\",\"message\":\"$reason\"}"
                        }
                    } else {
                        //第一条正确的事件
                        if (successIndex < 0) {
                            successIndex = index
                        }
                    }
                    index++
                }
                // Only the error string is used by the collector. For example, with three events
                // where the second fails, the error string holds one entry, successIndex is 0 and
                // the page gets state 2.
                emit(Pair(errorResult, successIndex))
            }.flowOn(Dispatchers.IO).collect { errorResultPair ->
                if (errorResultPair.first.isEmpty()) {
                    //无导入错误，没有失败
                    notifyEventsAdded(0, "[${errorResultPair.first}]")
                } else {
                    // 全部或者部分导入错误，返回错误信息
                    notifyEventsAdded(2, "[${errorResultPair.first}]")
                }
            }
        }
    }

    private fun buildEventModel(it: CalendarEvent): CalendarEventModel {
        // A title is required, along with at least one of startTime or endTime.
        if ((TextUtils.isEmpty(it.startTime) && TextUtils.isEmpty(it.endTime)) || TextUtils.isEmpty(it.title)) {
            throw InvalidParameterException("startTime，endTime，title 参数为空")
        }

        // Both dates are read in the device time zone, the same zone convertRrule later uses to
        // derive day and month.
        val startDate =
            if (it.startTime != null) DateParser.parse(it.startTime, "", TimeZone.getDefault())
            else
                null
        val endDate =
            if (it.endTime != null) DateParser.parse(it.endTime, "", TimeZone.getDefault())
            else
                null

        // Order is checked only when both dates exist.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            throw InvalidParameterException("开始时间晚于结束时间")
        }

        // An event counts as repeating if it has either a recurrence rule or extra dates.
        val repeat = !TextUtils.isEmpty(it.rrule) || !TextUtils.isEmpty(it.rdate)

        // Repeating events drop the end date and carry a duration in seconds instead: 17:00 to
        // 18:00 gives "3600". They need both dates, otherwise the !! throws and the event is
        // recorded as failed.
        return CalendarEventModel(
            title = it.title!!,
            beginDt = startDate,
            endDt = if (repeat) null else endDate,
            desc = if (TextUtils.isEmpty(it.desc)) "" else it.desc!!,
            rule = if (TextUtils.isEmpty(it.rrule)) "" else convertRrule(it.rrule!!,startDate!!),
            rdate = if (TextUtils.isEmpty(it.rdate)) "" else it.rdate!!,
            duration = if (repeat) {
                ((endDate!!.time - startDate!!.time) / 1000).toString()
            } else
                "",
            longUrl = if (TextUtils.isEmpty(it.url)) "" else it.url!!,
            isOnNotify = it.androidRemindType != null && it.androidRemindType.contains("alarm"),
            isOnAlert = it.androidRemindType != null && (it.androidRemindType.contains("alarm") || it.androidRemindType.contains("alert")),
            alertAdvanceMin = it.remindOffsetMin
        )
    }

    /**
     * 首字符为标记：0 原样使用其后的规则，1 按开始时间补全 BYDAY / BYMONTHDAY / BYMONTH
     * */
    private fun convertRrule(rrule: String,startTime:Date): String {
        // Callers pass only non-empty rules, so rrule[0] exists. Flags other than 0 or 1, and flag
        // 1 without a matching FREQ, return the rule after the flag unchanged.
        val result = rrule.substring(1)
        when (rrule[0]) {
            '0' -> {
                return result
            }
            '1' -> {
                if(rrule.contains("FREQ=WEEKLY")){
                    //每周几？
                    val instance = Calendar.getInstance()
                    instance.time = startTime
                    // DAY_OF_WEEK counts from Sunday as 1, so a Monday start gives 2, index 1, and
                    // "FREQ=WEEKLY;BYDAY=MO".
                    val dayOfWeek = instance.get(Calendar.DAY_OF_WEEK)
                    return result.replace(
                        "FREQ=WEEKLY",
                        "FREQ=WEEKLY;BYDAY=${weekdayCodes[dayOfWeek - 1]}"
                    )
                } else if(rrule.contains("FREQ=MONTHLY")){
                    //每月几号？
                    val instance = Calendar.getInstance()
                    instance.time = startTime
                    // A start on 20 June adds "BYMONTHDAY=20".
                    val day = instance.get(Calendar.DAY_OF_MONTH)
                    return result.replace(
                        "FREQ=MONTHLY",
                        "FREQ=MONTHLY;BYMONTHDAY=$day"
                    )
                } else if(rrule.contains("FREQ=YEARLY")){
                    //每年几月？
                    val instance = Calendar.getInstance()
                    instance.time = startTime
                    // MONTH is zero-based, so June gives 5 and becomes BYMONTH=6.
                    val month = instance.get(Calendar.MONTH)
                    //每月几号？
                    val mday = Calendar.getInstance()
                    mday.time =startTime
                    val dayOfMonth = mday.get(Calendar.DAY_OF_MONTH)

                    return result.replace("FREQ=YEARLY","FREQ=YEARLY;BYMONTH=${month+1};BYMONTHDAY=${dayOfMonth}")
                }
            }
        }
        return result
    }

    private fun notifyEventsAdded(state: Int, errorInfo: String) {
        // Backslashes are escaped before quotes so the added backslashes are not doubled. This
        // keeps the payload a valid JavaScript string literal.
        webView?.executeScript("window.nativeBridge&&window.nativeBridge.onCalEventsAdded($state,\"${errorInfo.replace("\\", "\\\\").replace("\"","\\\"")}\")")
    }

    companion object {
        /**
         * The dots are not escaped, so each one matches any character.
         */
        private val addEventRegex = """^solvilix.native.app://calendar_event/add""".toRegex()
        /**
         * Shared by both request paths and the result callback to recognise calendar answers.
         */
        private const val REQUEST_CODE_CALENDAR = 136

        /**
         * 按 Calendar.DAY_OF_WEEK 顺序取值
         * */
        private val weekdayCodes = arrayOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")

    }

    /**
     * Cancelled in onPageDestroyed, which also stops inserts still running for this page.
     */
    private val scope = MainScope()

    /**
     * Lazy, so the activity is read only on first use; it is released in onPageDestroyed.
     */
    private val permissionHelper by lazy {
        PermissionHelper(webViewHost.activity)
    }

}
