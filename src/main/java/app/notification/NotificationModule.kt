package app.notification

import org.koin.core.module.Module
import org.koin.dsl.module

val notificationModule = module {
    declareNotificationModule()
}

private fun Module.declareNotificationModule() {
    // One channel manager per container, and a new provider for each injection.
    single { NotificationChannelManager(get()) }
    factory { OneShotNotificationProvider(get()) }
}
