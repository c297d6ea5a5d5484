/*
 * Holds the snooze screen's choice of duration, custom date and custom time as state flows.
 * snooze() turns that choice into an end instant, saves it through the repository and reports the
 * outcome on events. Set duration before calling snooze(), and for CUSTOM also set customDate and
 * customTime. The fixed durations count from the moment snooze() runs, not from when the screen
 * was created.
 */
package app.snooze2

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import android.content.Context
import app.navigation.BaseViewModel
import app.notifications.settings.NotificationStrings
import app.phone.endOfDay
import app.phone.formatWithSeparator
import app.snooze.SnoozeDuration
import datapoint.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.koin.core.component.inject
import notification.settings.repository.NotificationsSettingsRepository
import java.util.Locale

class SnoozeNotificationsViewModel : BaseViewModel() {
    private val repository: NotificationsSettingsRepository by inject()
    private val context: Context by inject()

    /**
     * The selection starts at HALF_HOUR until the screen changes it.
     */
    val duration = MutableStateFlow(SnoozeDuration.HALF_HOUR)
    /**
     * This is computed once, when the view model is created, so the custom defaults stay fixed
     * while the screen is open.
     */
    private val defaultCustomDateTime = DateTime.now().plusHours(1)
    val customDate = MutableStateFlow(defaultCustomDateTime.toLocalDate())
    /**
     * Defaults to one hour from now. Date and time come from the same instant, so 23:30 plus one
     * hour gives 00:30 paired with the next day's date in customDate.
     */
    val customTime = MutableStateFlow(defaultCustomDateTime.toLocalTime())

    /**
     * The flow has no replay and no buffer, so an event emitted while no one is collecting is
     * dropped.
     */
    val events = MutableSharedFlow<UiAction>()

    /**
     * Runs on the view model's scope. A failed update emits only a snackbar; success emits a toast
     * followed by EmptyAction, in that order.
     */
    fun snooze() = scope.launch {
        // CUSTOM joins the two flows in the default time zone. A time already past is not rejected
        // here.
        val snoozeUntil = when (duration.value) {
            SnoozeDuration.HALF_HOUR -> DateTime.now().plusMinutes(30)
            SnoozeDuration.ONE_HOUR -> DateTime.now().plusHours(1)
            SnoozeDuration.TWO_HOURS -> DateTime.now().plusHours(2)
            SnoozeDuration.TILL_TOMORROW -> DateTime.now().endOfDay()
            SnoozeDuration.CUSTOM -> customDate.value.toDateTime(customTime.value)
        }

        when (repository.updateSnooze(snoozeUntil)) {
            is Result.Error -> events.emit(SnackbarAction())
            is Result.Success -> {
                // Lowercases only the first character so the text reads well in the middle of the
                // snoozedUntil string; for example, "Abc" becomes "abc". Null or empty text is
                // passed on unchanged.
                val dateTime = snoozeUntil.formatWithSeparator(context)
                    .let { dateTime ->
                        if (!dateTime.isNullOrEmpty()) {
                            // Locale.ROOT keeps the lowercasing free of locale-specific case
                            // rules.
                            dateTime[0].toString().lowercase(Locale.ROOT) + dateTime.substring(1)
                        } else {
                            dateTime
                        }
                    }
                events.emit(ToastAction(message = context.getString(NotificationStrings.snoozedUntil, dateTime)))
                events.emit(EmptyAction)
            }
            is Result.Loading -> Unit
        }
    }
}
