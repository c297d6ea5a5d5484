package notification.settings.repository

import com.belbero.notification.settings.model.Settings
import com.belbero.notification.settings.model.state.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of the states of the settings emitted by [source]. */
class StateFlowMapper(
    private val source: Flow<Settings>
) : Flow<State> {
    /**
     * Every collection starts a new collection of source; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<State>) =
        source.collect(StateMapCollector(collector))
}
