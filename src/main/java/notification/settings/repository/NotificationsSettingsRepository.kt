package notification.settings.repository

import androidx.datastore.core.DataStore
import com.belbero.notification.settings.model.Settings
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.NotificationsSnoozeUpdateEvent
import datapoint.Result
import datapoint.networkBoundResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import pf.ApiClient

class NotificationsSettingsRepository(
    private val dataStore: DataStore<Settings>,
    notificationEvents: Flow<NotificationEvent>,
    coroutineScope: CoroutineScope
) : KoinComponent {

    private val api: ApiClient by inject()

    /**
     * Listening lasts as long as coroutineScope does; cancelling it stops these updates.
     */
    init {
        notificationEvents
            .onEach { event ->
                if (event is NotificationsSnoozeUpdateEvent) {
                    // Pushed snooze changes overwrite the stored end time and keep the other
                    // settings.
                    dataStore.updateData { it.copy(until = event.until) }
                }
            }
            .launchIn(coroutineScope)
    }

    suspend fun disableSnooze(): Result<Unit> {
        val result = api.disableSnooze()
        // Local snooze is cleared only after the server confirms, so a failed call leaves the
        // stored end time in place and hands the failure back to the caller.
        if (result is Result.Success) {
            dataStore.updateData { it.copy(until = null) }
        }
        return result
    }

    /**
     * Built once, on first access, then reused.
     */
    val snoozeFlow by lazy {
        networkBoundResource(
            // Only a snooze that ends in the future is reported.
            { dataStore.data.map { settings -> settings.until?.takeIf { it.isAfterNow } } },
            { result ->
                Result.Success(
                    result.value?.takeIf { it.isAfterNow },
                    result.code,
                    result.message?.takeIf { it.isNotBlank() }
                )
            },
            { result -> dataStore.updateData { it.copy(until = result.value) } }
        )
    }

    val scheduleFlow by lazy {
        networkBoundResource(
            { dataStore.data.map { it.schedule } },
            { result -> dataStore.updateData { it.copy(schedule = result.value) } }
        )
    }
}
