package datetimepicker

import android.content.Context
import android.widget.GridView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import extensions.findAppCompatActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import phone.currentMillis
import resources.PickerColors
import resources.PickerIds
import resources.PickerStyles
import resources.ScheduledPickerStrings

suspend fun pickDate(
    context: Context,
    initialDateTime: DateTime? = null
): LocalDate? = suspendCancellableCoroutine { continuation ->
    val fragmentActivity = context.findAppCompatActivity()
    val fragmentManager = fragmentActivity?.h0()
    // Without a fragment manager this resumes with null instead of throwing, so a context without
    // an activity yields null.
    if (fragmentManager == null) {
        continuation.resume(null)
        return@suspendCancellableCoroutine
    }

    // The builder receives the millis of initialDateTime, or the current millis when it is null.
    val picker = MaterialDatePicker.Builder.c()
        .h(PickerStyles.datePicker)
        .i(ScheduledPickerStrings.dateTitle)
        .f(ScheduledPickerStrings.primaryButton)
        .e(ScheduledPickerStrings.secondaryButton)
        .g(initialDateTime?.millis ?: currentMillis())
        .a()

    val color = context.getColor(PickerColors.calendarText)
    picker.X()?.apply {
        findViewById<GridView>(PickerIds.calendarGrid)?.apply {
            children.forEach {
                if (it is TextView) {
                    it.setTextColor(color)
                }
            }
        }
    }

    // Cancelling, rather than resuming with null, makes the awaiting caller get a
    // CancellationException.
    picker.g2 { continuation.cancel() }

    picker.i2 { millis ->
        picker.O1() // Dismiss
        continuation.resume(LocalDate(millis!!))
    }

    picker.h2 {
        picker.O1() // Dismiss
        continuation.cancel()
    }

    picker.a2(fragmentManager, "date picker")
}

suspend fun pickTime(
    context: Context
): LocalTime? = suspendCancellableCoroutine { continuation ->
    val fragmentActivity = context.findAppCompatActivity()
    val fragmentManager = fragmentActivity?.h0()
    if (fragmentManager == null) {
        continuation.resume(null)
        return@suspendCancellableCoroutine
    }

    val now = LocalDateTime.now()
    // The builder gets the current local hour and minute, since pickTime takes no initial value.
    val picker = MaterialTimePicker.Builder()
        .p(PickerStyles.timePicker)
        .r(ScheduledPickerStrings.timeTitle)
        .o(ScheduledPickerStrings.primaryButton)
        .n(ScheduledPickerStrings.secondaryButton)
        .q(1)
        .l(0)
        .k(now.hourOfDay)
        .m(now.minuteOfHour)
        .j()

    picker.j2 { continuation.cancel() }

    picker.l2 {
        // Seconds are always 0.
        continuation.resume(LocalTime(picker.n2(), picker.o2(), 0))
    }

    picker.k2 {
        picker.O1() // Dismiss
        continuation.cancel()
    }

    picker.a2(fragmentManager, "time picker")
}

suspend fun pickDateTime(
    context: Context,
    initialDateTime: DateTime? = null
): DateTime? {
    // A cancelled picker cancels this whole call, so the end-of-day fallback applies only when
    // pickTime returns null.
    val date = pickDate(context, initialDateTime)
    // Without a picked time the end of the day is used
    val time = pickTime(context) ?: LocalTime(23,59,59,999)
    // A null date gives null whatever time was picked, and toDateTime uses the default time zone.
    return date?.toDateTime(time)
}
