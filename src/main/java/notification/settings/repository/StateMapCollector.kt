package notification.settings.repository

import com.belbero.notification.settings.model.Settings
import com.belbero.notification.settings.model.state.State
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the state part of each emitted [Settings] to [collector]. */
class StateMapCollector(
    private val collector: FlowCollector<State>
) : FlowCollector<Settings> {
    /**
     * Suspends until the downstream collector has handled the state, so backpressure passes
     * straight through.
     */
    override suspend fun emit(value: Settings) =
        collector.emit(value.state)
}
