/*
 * Provides a click-only date field and a factory for scheduling pickers. FakeInputField draws an
 * outlined text field's decoration around plain text and sends each click, through the debounced
 * modifier, to the caller. createDateTimePicker picks a start time, using the given value or else
 * the next five-minute mark. It pairs that time with the device's default time zone and builds a
 * ScheduledDateTimePickerImpl.
 */
package datetimepicker

import android.content.Context
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.VisualTransformation
import app.phone.getLocale
import app.ui.modifiers.debouncedClickable
import com.belbero.model.user.timezone.TimeZone
import com.belbero.model.user.timezone.getStoredTimeZones
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime

// A read-only field that looks like an outlined text field and only reacts to clicks.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FakeInputField(
    placeholder: String,
    value: String,
    supportingText: String? = null,
    onClick: () -> Unit
) {
    // The container and the decoration box share one interaction source, so the clicks and presses
    // the container receives also drive the outline's visual state.
    val interactionSource = remember { MutableInteractionSource() }

    // The inner text field is plain Text with no editable input, so the value changes only through
    // the caller's onClick handler.
    OutlinedTextFieldDefaults.DecorationBox(
        value = value,
        innerTextField = {
            Text(
                text = value,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = interactionSource,
        label = {
            Text(
                text = placeholder,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        },
        trailingIcon = {
            Icon(
                imageVector = Icons.Default.DateRange,
                contentDescription = null,
            )
        },
        supportingText = {
            if (supportingText != null) {
                // When supportingText is null the slot is left empty, so no helper line is shown.
                Text(
                    text = supportingText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        container = {
            OutlinedTextFieldDefaults.Container(
                enabled = true,
                isError = false,
                interactionSource = interactionSource,
                modifier = Modifier
                    .clip(OutlinedTextFieldDefaults.shape)
                    .debouncedClickable(
                        interactionSource = interactionSource,
                        onClick = onClick,
                    ),
            )
        },
    )
}

/**
 * Editing mode is on exactly when initialDateTime is non-null.
 */
fun createDateTimePicker(
    context: Context,
    initialDateTime: DateTime?,
): ScheduledDateTimePicker {
    val fiveMinutesLater = if (initialDateTime == null) {
        val localDateTime = LocalDateTime.now()
        val minute = localDateTime.minuteOfHour
        // Rounds strictly upward: minute 7 gives 7 + (5 - 2) = 10, and minute 10 gives 15 rather
        // than 10. Minutes 55 to 59 all give 60.
        val fiveMinutes = minute + (5 - minute % 5)
        if (fiveMinutes < 60)
            localDateTime.withMinuteOfHour(fiveMinutes).toDateTime()
        else if (localDateTime.hourOfDay == 23)
            // This branch runs only when fiveMinutes is 60, so fiveMinutes % 60 is 0. For example,
            // 23:57 becomes 00:00 on the next day.
            localDateTime.plusDays(1).withHourOfDay(0).withMinuteOfHour(fiveMinutes % 60)
                .toDateTime()
        else
            localDateTime.withHourOfDay(localDateTime.hourOfDay + 1)
                .withMinuteOfHour(fiveMinutes % 60).toDateTime()
    } else
        initialDateTime

    val defaultDateTimeZone = DateTimeZone.getDefault()
    // Reuses the stored entry whose id matches the default zone. Otherwise it builds an entry
    // named for the current instant in the user's locale.
    val zones = context.getStoredTimeZones().find { it.id == defaultDateTimeZone.id }
        ?: TimeZone(
            defaultDateTimeZone.id,
            defaultDateTimeZone.getName(
                System.currentTimeMillis(),
                getLocale()
            )
        )

    return ScheduledDateTimePickerImpl(
        context = context,
        isEditing = initialDateTime != null,
        initial = fiveMinutesLater,
        timeZone = zones,
    )
}
