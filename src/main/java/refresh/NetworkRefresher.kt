package refresh

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the refresh actions registered with it, in registration order, when the device's default
 * network becomes active again (NetworkConnectivity calls [refresh]).
 */
class NetworkRefresher {
    private val actions = CopyOnWriteArrayList<suspend () -> Unit>()

    fun register(action: suspend () -> Unit) {
        actions += action
    }

    suspend fun refresh() {
        actions.forEach { it() }
    }
}
