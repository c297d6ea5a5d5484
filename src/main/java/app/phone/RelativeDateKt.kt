/*
 * Turns Joda date-times, local dates and time zones into display text relative to the current
 * moment. Words such as today or yesterday come from string resources, and most patterns use a
 * fixed Russian locale. Each formatter measures the distance to now, picks a pattern from it, then
 * formats. Resource words are wrapped in single quotes so Joda prints them literally. The cron and
 * end-of-day helpers convert values without producing display text.
 */
package app.phone

import android.content.Context
import app.R
import kotlin.math.abs
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.Minutes
import org.joda.time.Years
import java.util.Locale

/**
 * This Russian locale is shared by the pattern formatting below and returned by getLocale.
 */
private val locale = Locale.forLanguageTag("ru")

fun DateTime.formatRelative(context: Context): String {
    val now = DateTime()
    // Each lazy value is computed only when a branch reaches it. Minutes and hours are absolute,
    // so past and future times are treated alike, while dayDifference keeps its sign (negative
    // means past).
    val minutesAgo = lazy { abs(Minutes.minutesBetween(now, this).minutes) }
    val hoursAgo = lazy { abs(Hours.hoursBetween(now, this).hours) }
    val dayDifference = lazy { Days.daysBetween(now.withTimeAtStartOfDay(), this.withTimeAtStartOfDay()).days }
    val sameYear = lazy { this.withTimeAtStartOfDay().year == now.withTimeAtStartOfDay().year }

    val dateFormat = when {
        // The first three branches produce finished text, not a pattern. For example, 130 minutes
        // away gives minutesAgo 130 and hoursAgo 2, so the hours string receives 2.
        minutesAgo.value < 1 -> context.getString(R.string.justNow)
        hoursAgo.value < 1 -> context.getString(R.string.minutesAgo, minutesAgo.value)
        hoursAgo.value < 5 -> context.getString(R.string.hoursAgo, hoursAgo.value)
        dayDifference.value == 0 -> "HH:mm"
        dayDifference.value == -1 -> "'${context.getString(R.string.yesterday)}', HH:mm"
        dayDifference.value == 1 -> "'${context.getString(R.string.tomorrow)}', HH:mm"
        // -2 downTo -6 is a descending range, so membership covers -6 through -2 days.
        dayDifference.value in -2 downTo -6 -> "EEE, HH:mm"
        dayDifference.value in 2..6 -> "EEE, HH:mm"
        sameYear.value -> "dd.MM"
        else -> "dd.MM.yyyy"
    }

    // Within five hours the text is already written out (just now, minutes or hours ago): no pattern.
    if (hoursAgo.value < 5) return dateFormat
    return this.toString(dateFormat, locale)
}

fun DateTime.formatWithSeparator(
    context: Context,
    withToday: Boolean = false,
    weekDays: Boolean = true,
    separator: Separator = Separator.COMMA,
): String {
    val now = DateTime()
    val stringSeparator = context.getString(separator.resId)
    // Counts whole calendar days between midnights, so 23:59 yesterday seen at 00:01 today gives
    // -1.
    val dayDifference = Days.daysBetween(now.withTimeAtStartOfDay(), this.withTimeAtStartOfDay()).days
    val sameYear = this.withTimeAtStartOfDay().year == now.withTimeAtStartOfDay().year

    val dateFormat = when {
        // The separator text sits inside the quoted literal just before the hours, so it prints
        // verbatim.
        dayDifference == 0 && withToday -> "'${context.getString(R.string.today)}$stringSeparator'HH:mm"
        dayDifference == 0 -> "HH:mm"
        dayDifference == -1 -> "'${context.getString(R.string.yesterday)}$stringSeparator'HH:mm"
        dayDifference == 1 -> "'${context.getString(R.string.tomorrow)}$stringSeparator'HH:mm"
        // Two to six days in either direction show the weekday name, or the day and month when
        // weekDays is false.
        dayDifference in -2 downTo -6 || dayDifference in 2..6 -> if (weekDays) "EEE'$stringSeparator'HH:mm" else "dd.MM'$stringSeparator'HH:mm"
        sameYear -> "dd.MM'$stringSeparator'HH:mm"
        else -> "dd.MM.yyyy'$stringSeparator'HH:mm"
    }

    return this.toString(dateFormat, locale)
}

fun DateTime.formatDate(context: Context): String {
    val localDate = LocalDate(this)
    val now = LocalDate.now()

    val dayDifference = Days.daysBetween(now, localDate).days

    // Если время меньше 00:00 следующего дня, но больше 00:00 текущего, то ставим слово "сегодня", или вчера,т.д.
    val datePattern = when {
        dayDifference == 0 -> "'${context.getString(R.string.today)}'"
        dayDifference == -1 -> "'${context.getString(R.string.yesterday)}'"
        dayDifference == 1 -> "'${context.getString(R.string.tomorrow)}'"

        // yearsBetween counts whole years, so the year appears only when the dates are at least a
        // full year apart, not merely in different calendar years.
        Years.yearsBetween(now, localDate).years != 0 -> "dd.MM.yyyy, EEEE"
        else -> "d MMMM, EEEE"
    }
    val formattedDate = localDate.toString(datePattern, locale)
    // The first character is title-cased in the Russian locale, so a word printed in lower case
    // starts with a capital, while a leading digit stays unchanged.
    return formattedDate
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
}

fun LocalDate.formatLocalDate(context: Context): String {
    val now = LocalDate.now()

    val dayDifference = Days.daysBetween(now, this).days

    // Если время меньше 00:00 следующего дня, но больше 00:00 текущего, то ставим слово "сегодня", или вчера,т.д.
    val datePattern = when {
        dayDifference == 0 -> "'${context.getString(R.string.today)}'"
        dayDifference == -1 -> "'${context.getString(R.string.yesterday)}'"
        dayDifference == 1 -> "'${context.getString(R.string.tomorrow)}'"

        // Makes the same choice as formatDate, but dates a year or more away omit the weekday.
        Years.yearsBetween(now, this).years != 0 -> "dd.MM.yyyy"
        else -> "d MMMM, EEEE"
    }
    val formattedDate = this.toString(datePattern, locale)
    return formattedDate
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
}

fun DateTime.formatFull(): String {
    // No locale is passed, so month names follow the JVM default locale rather than the Russian
    // one used elsewhere.
    return this.toString("d MMMM yyyy, H:mm")
}

fun DateTimeZone.formatZoned(context: Context): String {
    val dateFormat =
        LocalDateTime.now(this)
    val currentDate = LocalDateTime.now()

    val prettyDate = when {
        // Only the calendar date of this zone's local time is compared with the device zone's.
        currentDate.toLocalDate() > dateFormat.toLocalDate() -> "'${
            context.getString(
                R.string.yesterday
            )
        }', HH:mm"

        // The same calendar date gives the time only. Otherwise this zone's date is later than the
        // device's, and the day and month name are shown.
        currentDate.toLocalDate() == dateFormat.toLocalDate() -> "HH:mm"
        else -> "d MMMM, HH:mm"
    }

    // Formats this zone's current local time with the default locale.
    return dateFormat.toString(prettyDate)
}

fun getLocale() = locale

fun currentMillis() = DateTime.now().millis

fun DateTime.toCronString(): String {
    val utc = this.withZone(DateTimeZone.UTC)

    // Builds five cron fields from the UTC time: minute, hour, day of month, month, and any
    // weekday. For example, 14:05 UTC on day 3 of month 7 gives "5 14 3 7 *".
    val cron = "${utc.minuteOfHour} ${utc.hourOfDay} ${utc.dayOfMonth} ${utc.monthOfYear} *"

    return cron
}

fun DateTime.endOfDay(): DateTime {
    // Keeps the date and zone and sets the last millisecond of that day.
    return this.withTime(23, 59, 59, 999)
}
