/*
 * Shows a bottom sheet where the user picks a date and a time, then hands the chosen DateTime to a
 * suspended caller. The init block builds three rows: a date field, a time field and a confirm
 * button. The two fields launch pickers and write results back into the shared dateTime state, and
 * the button completes the deferred. Callers open the sheet, then await awaitDateTime, which
 * resumes with the chosen value on confirm or with null on dismissal.
 */
package datetimepicker

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.phone.formatDate
import app.ui.buttons.FilledButton
import com.belbero.model.user.timezone.TimeZone
import coroutines.throwCancellation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import resources.ScheduledPickerStrings
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection

/**
 * Only the first complete call on the deferred takes effect, so confirming and then dismissing
 * still yields the confirmed DateTime, not null.
 */
internal class ScheduledDateTimePickerImpl(
    context: Context,
    isEditing: Boolean,
    initial: DateTime,
    timeZone: TimeZone,
    private val deferred: CompletableDeferred<DateTime?> = CompletableDeferred()
) : BottomSheetActions(
    // Cancelling the sheet resolves the pending result with null
    context, onDismiss = { deferred.complete(null) }, SheetSection.ACTIONS
), ScheduledDateTimePicker {

    // Despite its name, this flag only enables the confirm button; it is set to false after
    // confirming or by disableConfirm and is never set back to true here.
    private var showing by mutableStateOf(true)
    // Compose state, so both fields recompose when a picker result is written back.
    private var dateTime by mutableStateOf(initial)

    init {
        title(if (isEditing) ScheduledPickerStrings.titleEditing else ScheduledPickerStrings.titleNew)

        // Date selection row
        customAction {
            val onDateClick: () -> Unit = {
                lifecycleScope.launch {
                    // A null pick goes to throwCancellation rather than into withDate.
                    val date = pickDate(context) ?: throwCancellation()
                    // withDate keeps the hour and minute and replaces only the calendar date.
                    dateTime = dateTime.withDate(date)
                }
            }

            Box(
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
            ) {
                FakeInputField(
                    placeholder = stringResource(ScheduledPickerStrings.dateLabel),
                    value = remember(dateTime) { dateTime.formatDate(context) },
                    onClick = onDateClick
                )
            }
        }

        // Time selection row
        customAction {
            val onTimeClick: () -> Unit = {
                lifecycleScope.launch {
                    val time = pickTime(context) ?: throwCancellation()
                    // withTime replaces the time of day and keeps the date.
                    dateTime = dateTime.withTime(time)
                }
            }

            Box(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 0.dp)
            ) {
                FakeInputField(
                    placeholder = stringResource(ScheduledPickerStrings.timeLabel),
                    value = remember(dateTime) { dateTime.toString("HH:mm") },
                    supportingText = stringResource(ScheduledPickerStrings.timeZoneNote, timeZone.label),
                    onClick = onTimeClick
                )
            }
        }

        customAction {
            FilledButton(
                text = stringResource(if (isEditing) ScheduledPickerStrings.confirmEditing else ScheduledPickerStrings.confirmNew),
                onClick = {
                    deferred.complete(dateTime)
                    showing = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                enabled = showing
            )
        }
    }

    override fun close() {
        dismiss()
    }

    override fun disableConfirm() {
        showing = false
    }

    override fun open() {
        show()
    }

    // Suspends until confirm or dismiss first completes the deferred.
    override suspend fun awaitDateTime(): DateTime? = deferred.await()
}
