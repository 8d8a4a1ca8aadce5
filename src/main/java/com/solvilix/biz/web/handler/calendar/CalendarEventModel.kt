/*
 * Turns one page request into a calendar event row plus an optional reminder row through the
 * ContentResolver. insert fills the event values, asking calendarId for a target calendar first,
 * then adds the reminder keyed by the new event's id. calendarId returns the first calendar the
 * query finds at contributor access or above, and otherwise inserts a local calendar as a sync
 * adapter and returns that one's id.
 */
package com.solvilix.biz.web.handler.calendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import java.security.InvalidParameterException
import java.util.Date
import java.util.TimeZone

/**
 * One event the page asks to add, written through CalendarContract into the first calendar the
 * user can write to (a local one is made when there is none). A repeating event carries its rule
 * and a duration in seconds; a single one its end time. Reminders go in when [isOnAlert] is set,
 * as alarms when [isOnNotify] is set.
 */
class CalendarEventModel(
    val title: String,
    val beginDt: Date?,
    val endDt: Date?,
    val desc: String,
    val rule: String,
    val rdate: String,
    val duration: String,
    val longUrl: String,
    val isOnNotify: Boolean,
    val isOnAlert: Boolean,
    val alertAdvanceMin: Int,
) {

    /**
     * @return the new event's id
     */
    fun insert(context: Context): Long {
        // The start falls back to endDt when beginDt is null; only when both are null does the
        // insert stop with an exception.
        val begin = beginDt ?: endDt ?: throw InvalidParameterException("startTime 参数为空")
        val resolver = context.contentResolver
        val values = ContentValues()
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId(context))
        values.put(CalendarContract.Events.TITLE, title)
        // Joins text and link: desc "Meet" with longUrl "x" gives "Meet", a newline, then "x";
        // when either is empty the other stands alone.
        values.put(CalendarContract.Events.DESCRIPTION,
            if (longUrl.isEmpty()) desc else if (desc.isEmpty()) longUrl else "$desc\n$longUrl")
        values.put(CalendarContract.Events.DTSTART, begin.time)
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        values.put(CalendarContract.Events.HAS_ALARM, if (isOnAlert) 1 else 0)
        if (rule.isNotEmpty() || rdate.isNotEmpty()) {
            if (rule.isNotEmpty()) values.put(CalendarContract.Events.RRULE, rule)
            if (rdate.isNotEmpty()) values.put(CalendarContract.Events.RDATE, rdate)
            // The duration becomes a period in seconds: duration "3600" gives "P3600S", one hour.
            // endDt is not read on this path.
            values.put(CalendarContract.Events.DURATION, "P${duration}S")
        } else {
            // A single event needs an end; with a null endDt it throws here, after calendarId has
            // already run.
            val end = endDt ?: throw InvalidParameterException("endTime 参数为空")
            values.put(CalendarContract.Events.DTEND, end.time)
        }
        if (longUrl.isNotEmpty()) {
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
            values.put(CalendarContract.Events.CUSTOM_APP_URI, longUrl)
        }
        // A refused insert returns -1 and no reminder is written.
        val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return -1L
        val eventId = ContentUris.parseId(uri)
        if (isOnAlert) {
            val reminder = ContentValues()
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId)
            // MINUTES counts back from the start: alertAdvanceMin 15 fires fifteen minutes before
            // DTSTART.
            reminder.put(CalendarContract.Reminders.MINUTES, alertAdvanceMin)
            reminder.put(CalendarContract.Reminders.METHOD,
                if (isOnNotify) CalendarContract.Reminders.METHOD_ALARM
                else CalendarContract.Reminders.METHOD_ALERT)
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder)
        }
        return eventId
    }

    private fun calendarId(context: Context): Long {
        val resolver = context.contentResolver
        // No sort order is given, so the first writable calendar is whichever the provider lists
        // first.
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        val values = ContentValues()
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        values.put(CalendarContract.Calendars.NAME, LOCAL_ACCOUNT)
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, LOCAL_ACCOUNT)
        // Owner access puts the new calendar above the contributor threshold, so the next query
        // finds it instead of making another.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT)
        values.put(CalendarContract.Calendars.VISIBLE, 1)
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        // The provider takes new calendars only from a sync adapter, so the URI carries
        // CALLER_IS_SYNCADAPTER with the same account name and type as the row.
        val uri: Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // If the provider refuses the calendar, this exception ends insert before any event is
        // written.
        val created = resolver.insert(uri, values)
            ?: throw IllegalStateException("无法创建日历")
        return ContentUris.parseId(created)
    }

    private companion object {
        const val LOCAL_ACCOUNT = "goods"
    }
}
