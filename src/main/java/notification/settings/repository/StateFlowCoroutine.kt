/*
 * Exposes the store's settings flow as a flow carrying only the state part of each emitted
 * settings value.
 */
package notification.settings.repository

import com.belbero.notification.settings.model.state.State
import kotlinx.coroutines.flow.Flow

private class StateFlowCoroutine(
    private val repository: NotificationsSettingsRepository
) {

    suspend operator fun invoke(): Flow<State> {
        val store = repository.store
        return StateFlowMapper(store.data)
    }
}
