/*
 * Starts and stops screen sharing. startCapture asks the user for screen-capture consent by
 * launching the MediaProjection intent, and the outcome is handled by whoever built the launcher.
 * stopSharing just runs the supplied callback.
 */
package app.calls.utils

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

class ScreenShareHelper(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val onStopSharing: () -> Unit,
) {
    fun startCapture() {
        val mediaProjectionManager =
            context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        val intent = mediaProjectionManager.createScreenCaptureIntent()
        // The consent result is not returned here; it arrives in the launcher's result callback.
        launcher.launch(intent)
    }

    fun stopSharing() = onStopSharing()
}
