/*
 * Replaces the stored state wholesale with a successful state result; unlike the state request
 * path, nothing is merged and other fields stay untouched.
 */
package notification.settings.repository

import com.belbero.notification.settings.model.state.State
import datapoint.Result

private class StateUpdateCollector(
    private val repository: NotificationsSettingsRepository
) {

    suspend operator fun invoke(success: Result.Success<State>) {
        val store = repository.store
        store.updateData {
            it.copy(state = success.value)
        }
    }
}
