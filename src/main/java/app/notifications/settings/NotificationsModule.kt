/*
 * Koin wiring for notification settings: the view models are built fresh on each request, while
 * the repository, the helper and the settings store are singletons.
 */
package app.notifications.settings

import app.datastore2.DataStoreRegistry
import app.notifications.api.NotificationsHelper
import notification.settings.repository.NotificationSettingsStore
import notification.settings.repository.NotificationsSettingsRepository
import notification.settings.screen.NotificationsSettingsViewModel
import app.snooze2.SnoozeNotificationsViewModel
import org.koin.dsl.module

val notificationsModule = module {
    factory { SnoozeNotificationsViewModel() }
    factory { NotificationsSettingsViewModel() }
    single { NotificationsSettingsRepository() }
    single<NotificationsHelper> { NotificationsHelperImpl() }
    single<NotificationSettingsStore> {
        // The store comes from DataStoreRegistry under the "notifications_settings" name, and the
        // lambda tells it how to build the store from the context, scope and json it supplies.
        get<DataStoreRegistry>().getOrCreate("notifications_settings") { context, scope, json ->
            NotificationSettingsStore(
                context,
                json,
                scope
            )
        }
    }
}
