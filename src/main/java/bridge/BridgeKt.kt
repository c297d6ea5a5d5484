/*
 * Routes a BridgeCommand to bridges in the BridgeRegistry from Koin. dispatchSuspend runs only the
 * first accepting bridge, while dispatchAsync and send run every accepting bridge at once.
 */
package bridge

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.koin.core.Koin

fun BridgeCommand.findBridge(koin: Koin): Bridge? {
    return koin.get<BridgeRegistry>().find(this)
}

fun BridgeCommand.findBridges(koin: Koin): List<Bridge> {
    return koin.get<BridgeRegistry>().findAll(this)
}

suspend fun BridgeCommand.dispatchSuspend(koin: Koin) {
    findBridge(koin)?.handle(this)
}

suspend fun BridgeCommand.dispatchAsync(koin: Koin) =
    handleAsync(findBridges(koin), this)

suspend fun handleAsync(bridges: List<Bridge>, command: BridgeCommand) =
    coroutineScope {
        // coroutineScope returns only after all launched handlers finish, and a failure in one
        // cancels the others and is rethrown.
        bridges.map { launch { it.handle(command) } }.joinAll()
    }

suspend fun send(command: BridgeCommand, koin: Koin) = command.dispatchAsync(koin)
