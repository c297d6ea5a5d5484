package app.notification

import bridge.Bridge
import bridge.BridgeCommand
import org.koin.core.component.KoinComponent

/**
 * Implementations decide which categories are enabled and what processData posts.
 */
interface NotificationHandler : KoinComponent, Bridge {

    fun clearAll()

    fun isCategoryEnabled(category: String): Boolean

    suspend fun processData(data: Map<String, String>)

    override fun accepts(command: BridgeCommand): Boolean = shouldHandle(command)

    override suspend fun handle(command: BridgeCommand) = dispatchCommand(command)

    companion object
}
