package notification

import android.app.NotificationManager
import android.content.Context
import bridge.Bridge
import bridge.BridgeCommand
import bridge.dispatchAsync
import bridge.dispatchSuspend
import bridge.findBridge
import logging.Logger
import messaging.ReceivedMessage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.phone.isAtLeastNougat
import app.notification.DataCommand
import app.notification.RawMessage

/**
 * Receives ReceivedMessage commands and routes their data to another bridge. Handling stops early
 * when the system reports notifications disabled. Otherwise the data is wrapped in a DataCommand
 * and handed to the bridge found for it. When no bridge is found, data with a category is
 * re-dispatched with category INFO, and data without one is dispatched as a RawMessage carrying
 * the raw message.
 */
class NotificationCommandHandler : Bridge, KoinComponent {

    override fun accepts(command: BridgeCommand): Boolean {
        return command is ReceivedMessage
    }

    private val context: Context by inject()

    /**
     * Resolved at construction, so the injected Context must already be available when this
     * handler is created.
     */
    private val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override suspend fun handle(command: BridgeCommand) {
        // handle rechecks the type itself, since accepts only filters and any other command is
        // ignored here.
        if (command !is ReceivedMessage) return
        // The enabled-state query is only made from Nougat on; on older versions handling always
        // continues.
        if (isAtLeastNougat() && !notificationManager.areNotificationsEnabled()) {
            Logger.e("Error handling cloud message: Notifications are not enabled")
            return
        }
        val message = DataCommand(command.data)
        val bridge = message.findBridge(getKoin())
        if (bridge != null) {
            bridge.handle(message)
        } else {
            val category = command.data["category"]
            if (category != null) {
                Logger.e("Unknown notification category: $category")
                // Unknown categories are shown as info notifications
                DataCommand(command.data.plus("category" to "INFO")).dispatchSuspend(getKoin())
            } else {
                RawMessage(command.rawMessage).dispatchAsync(getKoin())
            }
        }
    }
}
