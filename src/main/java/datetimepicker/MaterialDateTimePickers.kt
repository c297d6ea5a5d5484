/*
 * Shows a Material date or time dialog while the coroutine waits, and turns its button clicks into
 * a resumed value or a cancellation. pickDate and pickTime each wrap one dialog in
 * suspendCancellableCoroutine and return null only when the context yields no AppCompat activity
 * with a fragment manager. pickDateTime calls them in turn and joins the date and time into a
 * DateTime.
 */
package datetimepicker

import android.content.Context
import android.widget.GridView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import app.extensions.android.findAppCompatActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import app.phone.currentMillis
import resources.PickerColors
import resources.PickerIds
import resources.PickerStyles
import resources.ScheduledPickerStrings

suspend fun pickDate(
    context: Context,
    initialDateTime: DateTime? = null
): LocalDate? = suspendCancellableCoroutine { continuation ->
    val fragmentActivity = context.findAppCompatActivity()
    val fragmentManager = fragmentActivity?.supportFragmentManager
    // Without a fragment manager no dialog can be shown, so the caller gets null at once.
    if (fragmentManager == null) {
        continuation.resume(null)
        return@suspendCancellableCoroutine
    }

    // The calendar opens on the given instant, or on the current time when none is given.
    val picker = MaterialDatePicker.Builder.datePicker()
        .setTheme(PickerStyles.datePicker)
        .setTitleText(ScheduledPickerStrings.dateTitle)
        .setPositiveButtonText(ScheduledPickerStrings.primaryButton)
        .setNegativeButtonText(ScheduledPickerStrings.secondaryButton)
        .setSelection(initialDateTime?.millis ?: currentMillis())
        .build()

    val color = context.getColor(PickerColors.calendarText)
    // Once the dialog's view exists, the recolouring is posted so it runs after layout, tinting
    // every TextView directly under the calendar grid.
    picker.viewLifecycleOwnerLiveData.observeForever { owner ->
        if (owner != null) picker.requireView().post {
            picker.view?.apply {
                findViewById<GridView>(PickerIds.calendarGrid)?.apply {
                    children.forEach {
                        if (it is TextView) {
                            it.setTextColor(color)
                        }
                    }
                }
            }
        }
    }

    // Cancelling the continuation makes the waiting call throw CancellationException instead of
    // returning null.
    picker.addOnCancelListener { continuation.cancel() }

    picker.addOnPositiveButtonClickListener { millis ->
        picker.dismiss() // Dismiss
        // The calendar's selection is the day's midnight in UTC, whatever the device's zone.
        continuation.resume(LocalDate(millis!!, DateTimeZone.UTC))
    }

    picker.addOnNegativeButtonClickListener {
        picker.dismiss() // Dismiss
        continuation.cancel()
    }

    picker.show(fragmentManager, "date picker")
}

suspend fun pickTime(
    context: Context
): LocalTime? = suspendCancellableCoroutine { continuation ->
    val fragmentActivity = context.findAppCompatActivity()
    val fragmentManager = fragmentActivity?.supportFragmentManager
    if (fragmentManager == null) {
        continuation.resume(null)
        return@suspendCancellableCoroutine
    }

    val now = LocalDateTime.now()
    // Opens on the current local hour and minute; format 1 and input mode 0 select the library's
    // 24-hour clock face.
    val picker = MaterialTimePicker.Builder()
        .setTheme(PickerStyles.timePicker)
        .setTitleText(ScheduledPickerStrings.timeTitle)
        .setPositiveButtonText(ScheduledPickerStrings.primaryButton)
        .setNegativeButtonText(ScheduledPickerStrings.secondaryButton)
        .setTimeFormat(1)
        .setInputMode(0)
        .setHour(now.hourOfDay)
        .setMinute(now.minuteOfHour)
        .build()

    picker.addOnCancelListener { continuation.cancel() }

    picker.addOnPositiveButtonClickListener {
        // Seconds are fixed at zero, so picking 9:05 gives 09:05:00.
        continuation.resume(LocalTime(picker.hour, picker.minute, 0))
    }

    picker.addOnNegativeButtonClickListener {
        picker.dismiss() // Dismiss
        continuation.cancel()
    }

    picker.show(fragmentManager, "time picker")
}

suspend fun pickDateTime(
    context: Context,
    initialDateTime: DateTime? = null
): DateTime? {
    // A cancelled date dialog throws here, so the time dialog is never shown.
    val date = pickDate(context, initialDateTime)
    // Without a picked time the end of the day is used
    val time = pickTime(context) ?: LocalTime(23,59,59,999)
    // toDateTime places the local date and time in the default zone; a null date gives null
    // whatever time was chosen.
    return date?.toDateTime(time)
}
