/*
 * Updates the stored state by combining it with a successful state request result through
 * mergeWith, so other settings fields stay unchanged.
 */
package notification.settings.repository

import com.belbero.notification.settings.model.request.StateRequest
import datapoint.Result

private class StateRequestCollector(
    private val repository: NotificationsSettingsRepository
) {

    suspend operator fun invoke(success: Result.Success<StateRequest.Data>) {
        val store = repository.store
        store.updateData {
            it.copy(
                state = it.state.mergeWith(success.value)
            )
        }
    }
}
