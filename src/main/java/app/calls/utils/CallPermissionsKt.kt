/*
 * Supports call permissions with a runtime grant check, a boolean preference per permission in
 * SimpleDataStore keyed KEY_CALL_ plus the permission name, and a Compose requester that reports
 * results from the system dialog. The stored flag only counts while the OS grant is present. So
 * getPermissionEnabled reads false for a revoked permission, whatever setPermissionEnabled wrote.
 */
package app.calls.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.app.ActivityCompat
import app.datastore2.SimpleDataStore
import app.datastore2.boolStore

fun Context.hasPermission(permission: CallPermission) = checkSelfPermission(
    permission.permission
) == PackageManager.PERMISSION_GRANTED

suspend fun SimpleDataStore.getPermissionEnabled(permission: CallPermission, context: Context) = if (
    context.hasPermission(permission)
) {
    // The default is false, so a granted permission still reads as disabled until
    // setPermissionEnabled stores true.
    boolStore("KEY_CALL_${permission.name}", defaultValue = false).awaitValue()
} else {
    false
}

@Composable
fun rememberCallPermissionState(
    onStateChange: (CallPermission, Boolean) -> Unit,
    onRationale: (CallPermission, Boolean) -> Unit
): PermissionRequester {
    val currentActivity = LocalActivity.current
    val onResult = { result: Map<String, Boolean> ->
        for ((permission, isGranted) in result) {
            // Rationale can only be shown when there is an activity; with no activity it counts as
            // false.
            val shouldShowRationale = currentActivity != null &&
                ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)

            when {
                // A grant goes to onStateChange only when no rationale would be shown. A denial,
                // or a grant while rationale applies, goes to onRationale, with true when the
                // system would not show rationale.
                !shouldShowRationale && isGranted -> {
                    onStateChange(CallPermission.fromPermission(permission), true)
                }
                else -> {
                    onRationale(CallPermission.fromPermission(permission), !shouldShowRationale)
                }
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult
    )
    // Built once per composition, so the requester keeps the first onStateChange it received.
    val permissionRequestState = remember {
        PermissionRequester(permissionLauncher, onStateChange)
    }

    return permissionRequestState
}

/**
 * Writes under the same key that getPermissionEnabled reads.
 */
suspend fun SimpleDataStore.setPermissionEnabled(permission: CallPermission, enabled: Boolean) {
    boolStore(
        "KEY_CALL_${permission.name}",
    ).set(enabled)
}
