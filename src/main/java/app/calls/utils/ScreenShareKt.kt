/*
 * Builds a ScreenShareHelper for Compose. The launcher delivers the user's capture-consent result
 * to the caller, and the helper is kept across recompositions while context and launcher stay the
 * same.
 */
package app.calls.utils

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberScreenSharingHelper(
    onStateChange: (screenData: Intent?) -> Unit,
): ScreenShareHelper {
    val context = LocalContext.current
    // Holds the newest callback so the remembered helper's stop action never calls an outdated
    // lambda.
    val currentOnStateChange = rememberUpdatedState(onStateChange)

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { activityResult: ActivityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK && activityResult.data != null) {
                // Only granted consent that carries data is reported; a cancelled dialog reports
                // nothing at all.
                onStateChange(activityResult.data)
            }
        },
    )

    // Rebuilt only when context or launcher changes, so callers keep one helper instance across
    // recompositions.
    return remember(context, launcher) {
        // Stopping reports null through the same callback, so a null Intent means there is no
        // screen data to share.
        ScreenShareHelper(
            context = context,
            launcher = launcher,
            onStopSharing = { currentOnStateChange.value(null) },
        )
    }
}
