package notification.settings.repository

import com.belbero.notification.settings.model.Settings

private class DataStoreFetchCoroutine(
    private val repository: NotificationsSettingsRepository
) {
    // The given settings are not used; the result comes from the store.
    suspend operator fun invoke(settings: Settings): Settings {
        // No result is kept here; every call asks the store again.
        return repository.store.firstValue()
    }
}
