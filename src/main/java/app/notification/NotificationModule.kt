package app.notification

import bridge.Bridge
import notification.NotificationCommandHandler
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val notificationModule = module {
    declareNotificationModule()
}

private fun Module.declareNotificationModule() {
    // One channel manager per container, and a new provider for each injection.
    single { NotificationChannelManager(get()) }
    factory { OneShotNotificationProvider(get()) }
    // Turns each received push into a command for the bridge of its category.
    single<Bridge>(named("push")) { NotificationCommandHandler() }
}
