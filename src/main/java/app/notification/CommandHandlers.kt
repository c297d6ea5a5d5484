package app.notification

import bridge.BridgeCommand

/**
 * A DataCommand passes only if its "category" entry exists and is enabled.
 */
internal fun NotificationHandler.shouldHandle(command: BridgeCommand): Boolean {
    return command is ClearAllCommand ||
            (command is DataCommand && command.data["category"]?.let { isCategoryEnabled(it) } == true)
}

internal suspend fun NotificationHandler.dispatchCommand(command: BridgeCommand) = handleCommand(command)

/**
 * Other command types fall through without effect.
 */
internal suspend fun NotificationHandler.handleCommand(command: BridgeCommand) {
    when (command) {
        is ClearAllCommand -> clearAll()
        is DataCommand -> processData(command.data)
    }
}
