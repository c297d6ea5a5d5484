package app.notifications.api

import kotlinx.coroutines.CoroutineScope

/**
 * Turns push notifications on once the app may post them: at start when the permission is already
 * there, or after the user answers the permission request.
 */
interface NotificationsHelper {

    fun initialize(scope: CoroutineScope)

    fun onPermissionResult(scope: CoroutineScope, permissions: Array<String>, grantResults: IntArray)
}
