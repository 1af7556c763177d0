/*
 * Gives day-level date math in the device's default time zone. resetTimeOfDay truncates a calendar
 * to midnight and forces the recompute; getTodayMillis and daysBetween build on it.
 */
package app.storage

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object CalendarUtils {

    // Reading the time makes the calendar recompute it after its fields were set.
    fun recomputeTime(calendar: Calendar) {
        calendar.timeInMillis
    }

    fun getTodayMillis(): Long {
        val calendar = Calendar.getInstance()
        resetTimeOfDay(calendar)
        return calendar.timeInMillis
    }

    fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        // Copies in the default zone keep the caller's calendars unchanged. E.g. 22:00 one day and
        // 01:00 the next both drop to midnight, giving 1.
        val localStartDate = calendarFromMillis(startDate.timeInMillis)
        val localEndDate = calendarFromMillis(endDate.timeInMillis)
        resetTimeOfDay(localStartDate)
        resetTimeOfDay(localEndDate)
        // Get the represented date in milliseconds
        val endTime = localEndDate.timeInMillis
        val startTime = localStartDate.timeInMillis
        val diff = endTime - startTime
        // Rounded, so a day made 23 or 25 hours long by a daylight-saving change still counts one.
        return Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1))
    }

    fun calendarFromMillis(date: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        return calendar
    }

    fun getHourOffsetFromIndia(): Int {
        val todayMillis = getTodayMillis()
        val indiaTimeZone = TimeZone.getTimeZone("Asia/Kolkata")
        val deviceTimeZone = TimeZone.getDefault()
        // Offsets are taken at today's midnight, and integer division truncates toward zero, so a
        // UTC device gives (0 - 19800000) / 3600000 = -5, which the wrap below turns into 19.
        val offset =
            (deviceTimeZone.getOffset(todayMillis) - indiaTimeZone.getOffset(todayMillis)) / (1000 * 60 * 60)
        return if (offset < 0) {
            24 + offset
        } else {
            offset
        }
    }

    fun resetTimeOfDay(cal: Calendar) {
        // For these fields getMinimum is 0, so the time becomes 00:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY))
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE))
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND))
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND))
        recomputeTime(cal)
    }

}
