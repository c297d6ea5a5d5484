/*
 * Exposes a screen's notification settings and the calls that change them. Three repository flows
 * (state, schedule, snooze) are shared eagerly, combined into one Settings value, and combined
 * again with the system permission flag. Each combined result is turned into list items and
 * emitted on pushed. Errors go to messages as a toast or snackbar. The update methods read the
 * latest Settings, write through the repository, and rely on the repository flows to push the new
 * values back.
 */
package notification.settings.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import app.navigation.BaseViewModel
import app.notifications.settings.NotificationSettingsBuilder
import app.notifications.settings.NotificationStrings
import app.listcontroller.DecoratedItem
import app.phone.isAtLeastOreo
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import coroutines.launchIn
import datapoint.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import notification.settings.repository.NotificationsSettingsRepository
import com.belbero.notification.settings.model.Settings
import com.belbero.notification.settings.model.request.StateRequest
import com.belbero.notification.settings.model.schedule.DaysOption
import com.belbero.notification.settings.model.schedule.Schedule
import com.belbero.notification.settings.model.state.State
import com.belbero.notification.settings.model.state.StateOption
import org.joda.time.LocalTime
import org.koin.core.component.get

class NotificationsSettingsViewModel : BaseViewModel() {

    private val settingsRepositoryLazy = lazy { get<NotificationsSettingsRepository>() }
    private val contextLazy = lazy { get<Context>() }
    /**
     * appContext is a getter over contextLazy, which is already initialised here, so using it
     * before its declaration is fine.
     */
    private val notificationManager = NotificationManagerCompat.from(appContext)
    private val stateMapper = NotificationSettingsBuilder()

    private val refreshEvents = MutableSharedFlow<Unit>()

    /**
     * Collection starts when the view model is built, and the last value is replayed, so later
     * collectors and first() get the newest result without another fetch.
     */
    private val stateFlow = settingsRepository.stateFlow()
        .shareIn(scope, SharingStarted.Eagerly, 1)

    private val scheduleFlow = settingsRepository.scheduleFlow()
        .shareIn(scope, SharingStarted.Eagerly, 1)

    private val dateTimeFlow = settingsRepository.snoozeFlow()
        .shareIn(scope, SharingStarted.Eagerly, 1)

    /**
     * Initial permission snapshot; after this it changes only through refreshPermission.
     */
    private val notificationsEnabled = MutableStateFlow(notificationManager.areNotificationsEnabled())

    /**
     * combine emits only after every source has emitted once. The onStart emission keeps
     * refreshEvents from blocking that first value. Later refresh events re-run the lambda with
     * the same data, so a fresh Settings is emitted.
     */
    private val settingsFlow = combine(
        stateFlow,
        scheduleFlow,
        dateTimeFlow,
        refreshEvents.onStart { emit(Unit) },
    ) { state, schedule, dateTime, _ ->
        Settings(
            state = state.data ?: State(),
            schedule = schedule.data ?: Schedule(),
            snooze = dateTime.data,
        )
    }.shareIn(scope, SharingStarted.Eagerly, 1)

    private val errorEvents = MutableSharedFlow<List<DecoratedItem<*>>>()
    private val messageEvents = MutableSharedFlow<UiAction>()

    val messages: MutableSharedFlow<UiAction> get() = messageEvents
    val pushed: MutableSharedFlow<List<DecoratedItem<*>>> get() = errorEvents

    private val appContext
        get() = contextLazy.value

    private val settingsRepository
        get() = settingsRepositoryLazy.value

    init {
        // take(1) means at most one toast is shown, whichever of the three sources fails first.
        merge(stateFlow, scheduleFlow, dateTimeFlow)
            .filter { it is Result.Error }
            .take(1)
            .launchIn(scope) { messages.emit(ToastAction(NotificationStrings.resx_Ybp)) }

        // Rebuilds the items whenever either the settings or the permission flag change.
        combine(
            settingsFlow,
            notificationsEnabled,
        ) { settings, enabled -> stateMapper.buildItems(appContext, settings, enabled) }
            .launchIn(scope) { pushed.emit(it) }
    }

    fun refreshPermission() {
        val enabled = notificationManager.areNotificationsEnabled()

        // With expect = !enabled, the swap succeeds only when the value flips. For example, stored
        // true and read false gives CAS(true, false), which succeeds and triggers a refresh. An
        // unchanged value fails the swap and emits nothing.
        if (notificationsEnabled.compareAndSet(expect = !enabled, update = enabled)) {
            refreshEvents.tryEmit(Unit)
        }
    }

    /**
     * Returns the launched Job; only a failure is reported, as a snackbar.
     */
    fun disableSnooze() = scope.launch {
        val result = settingsRepository.disableSnooze()

        if (result is Result.Error) {
            messages.emit(SnackbarAction(NotificationStrings.resx_d7a, result.message))
        }
    }

    fun openNotificationSettings(context: Context) {
        val intent = Intent()
            .also {
                // From Oreo the app's own notification screen exists; older versions fall back to
                // the app details screen.
                it.action = when (isAtLeastOreo()) {
                    true -> android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    else -> android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                }
            }
            .apply {
                // The key for the package name differs by version to match each target screen.
                putExtra(
                    when (isAtLeastOreo()) {
                        true -> android.provider.Settings.EXTRA_APP_PACKAGE
                        else -> "package"
                    },
                    context.packageName,
                )
                // The app details screen is matched by a package data URI.
                if (!isAtLeastOreo()) data = Uri.fromParts("package", context.packageName, null)
                // Needed when the given context is not an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

        context.startActivity(intent)
    }

    /**
     * Suspends until every shared source has produced a value, then returns the latest schedule.
     */
    suspend fun schedule(): Schedule = settingsFlow.first().schedule

    suspend fun state(): State = settingsFlow.first().state

    fun updateScheduleDays(days: DaysOption) = scope.launch {
        // Copies the latest schedule so only the days change.
        val updated = schedule().copy(days = days)
        val result = settingsRepository.updateSchedule(updated)

        if (result is Result.Error) {
            messages.emit(SnackbarAction(NotificationStrings.resx_d7a, result.message))
        }
    }

    fun updateScheduleTime(timeStart: LocalTime? = null, timeEnd: LocalTime? = null) =
        scope.launch {
            // Calling this with no arguments sets both bounds to null.
            val current = schedule()
            // A missing bound keeps its current value only when the other bound is given.
            val updated = current.copy(
                timeStart = timeStart ?: timeEnd?.let { current.timeStart },
                timeEnd = timeEnd ?: timeStart?.let { current.timeEnd },
            )

            val result = settingsRepository.updateSchedule(updated)

            if (result is Result.Error) {
                messages.emit(SnackbarAction(NotificationStrings.resx_d7a, result.message))
            }
        }

    fun updateStates(
        chats: StateOption? = null,
        dialogs: StateOption? = null,
        threads: StateOption? = null,
        reactions: StateOption? = null,
        tasks: StateOption? = null,
        videoCalls: StateOption? = null,
    ) = scope.launch {
        // Categories not passed stay null in the request.
        val updateRequest = StateRequest.Data(
            chats, dialogs, threads, reactions, tasks, videoCalls,
        )

        val current = state()

        // Skips the repository call when merging the request into the current state changes
        // nothing.
        if (current == current.mergeWith(updateRequest)) return@launch

        val result = settingsRepository.updateState(updateRequest)

        if (result is Result.Error) {
            // On failure, pushes items rebuilt from the latest stored settings so the list shows
            // those settings again.
            pushed.emit(stateMapper.buildItems(appContext, settingsFlow.first()))

            messages.emit(SnackbarAction(NotificationStrings.resx_d7a, result.message))
        }
    }

}
