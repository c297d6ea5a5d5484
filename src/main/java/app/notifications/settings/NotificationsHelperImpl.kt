/*
 * Turns push notification settings on once notification permission is available, either at startup
 * or after the runtime permission dialog. Both paths launch the same coroutine in the caller's
 * scope. That coroutine first dispatches ClearAllCommand and then marks the push token provider
 * enabled, always in that order.
 */
package app.notifications.settings

import app.notifications.api.NotificationsHelper
import bridge.dispatchAsync
import app.notification.ClearAllCommand
import app.phone.isAtLeastTiramisu
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import messaging.PushTokenProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationsHelperImpl : NotificationsHelper, KoinComponent {

    private val context: Context by inject()
    private val settingsStore: PushTokenProvider by inject()

    private fun Context.hasNotificationPermission(): Boolean {
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun enableSettingsAsync(scope: CoroutineScope) {
        scope.launch {
            ClearAllCommand.dispatchAsync(getKoin())
            settingsStore.setEnabled(true)
        }
    }

    override fun initialize(scope: CoroutineScope) {
        // On platform levels that need the runtime POST_NOTIFICATIONS grant, startup does nothing
        // until onPermissionResult reports the grant.
        if (isAtLeastTiramisu() && !context.hasNotificationPermission()) {
            return
        }
        enableSettingsAsync(scope)
    }

    override fun onPermissionResult(
        scope: CoroutineScope,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val index = permissions.indexOf(Manifest.permission.POST_NOTIFICATIONS)
        // getOrElse guards against a results array shorter than the permissions array and treats a
        // missing result as not granted.
        if (index != -1 && grantResults.getOrElse(index) { -1 } == PackageManager.PERMISSION_GRANTED) {
            enableSettingsAsync(scope)
        }
    }
}
