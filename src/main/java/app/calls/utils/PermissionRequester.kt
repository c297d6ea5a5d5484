/*
 * Turns a feature toggle into a permission flow: disabling reports false at once, and enabling
 * asks the system through the launcher.
 */
package app.calls.utils

import androidx.activity.compose.ManagedActivityResultLauncher

class PermissionRequester(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val onStateChange: (CallPermission, Boolean) -> Unit,
) {
    fun requestPermission(permission: CallPermission, enabled: Boolean) {
        if (!enabled) {
            onStateChange(permission, false)
            return
        }

        // The grant result arrives in the launcher's own callback; onStateChange is not called on
        // this path.
        launcher.launch(arrayOf(permission.permission))
    }
}
