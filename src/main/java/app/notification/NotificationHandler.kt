/*
 * Connects notification handling to the bridge. A ClearAllCommand is always accepted and runs
 * clearAll. A DataCommand is accepted only when its "category" entry names an enabled category,
 * and its map goes to processData.
 */
package app.notification

import bridge.Bridge
import bridge.BridgeCommand
import org.koin.core.component.KoinComponent

interface NotificationHandler : KoinComponent, Bridge {

    fun clearAll()

    fun isCategoryEnabled(category: String): Boolean

    suspend fun processData(data: Map<String, String>)

    fun shouldHandle(command: BridgeCommand): Boolean {
        // A DataCommand with no category key is rejected.
        return command is ClearAllCommand ||
                (command is DataCommand && command.data["category"]?.let { isCategoryEnabled(it) } == true)
    }

    suspend fun dispatchCommand(command: BridgeCommand) = handleCommand(command)

    suspend fun handleCommand(command: BridgeCommand) {
        // Any other command type does nothing.
        when (command) {
            is ClearAllCommand -> clearAll()
            is DataCommand -> processData(command.data)
        }
    }

    // The bridge registry reaches every handler through these.
    override fun accepts(command: BridgeCommand): Boolean = shouldHandle(command)

    override suspend fun handle(command: BridgeCommand) = handleCommand(command)

    companion object
}
