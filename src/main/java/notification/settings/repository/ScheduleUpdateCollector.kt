/*
 * Writes a successfully fetched schedule into the settings store, replacing only the schedule
 * field and keeping every other settings field.
 */
package notification.settings.repository

import com.belbero.notification.settings.model.schedule.Schedule
import datapoint.Result

private class ScheduleUpdateCollector(
    private val repository: NotificationsSettingsRepository
) {

    suspend operator fun invoke(success: Result.Success<Schedule>) {
        val store = repository.store
        store.updateData {
            it.copy(schedule = success.value)
        }
    }
}
