/*
 * Copies a successful snooze result into the settings store, leaving other fields unchanged; a
 * null value replaces any earlier time.
 */
package notification.settings.repository

import datapoint.Result
import org.joda.time.DateTime

private class SnoozeUpdateCollector(
    private val repository: NotificationsSettingsRepository
) {

    suspend operator fun invoke(success: Result.Success<DateTime?>) {
        val store = repository.store
        store.updateData {
            it.copy(snooze = success.value)
        }
    }
}
