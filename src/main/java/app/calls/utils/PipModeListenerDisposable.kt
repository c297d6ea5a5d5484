/*
 * Serves as the cleanup handle returned from a DisposableEffect. Disposing unregisters the
 * PiP-mode observer from the activity it was added to, so the state holder stops getting updates.
 */
package app.calls.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

internal class PipModeListenerDisposable(
    private val activity: AppCompatActivity,
    private val listener: Consumer<PictureInPictureModeChangedInfo>
) : DisposableEffectResult {
    override fun dispose() {
        activity.removeOnPictureInPictureModeChangedListener(listener)
    }
}
