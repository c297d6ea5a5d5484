/*
 * Declares an in-app update contract. startUpdate reports an UpdateAvailability and takes a
 * callback for finished flexible updates; getStoreIntent may return null.
 */
package messaging

import android.content.Intent
import androidx.activity.ComponentActivity

interface InAppUpdater {

    suspend fun startUpdate(
        activity: ComponentActivity,
        onCompleteFlexibleUpdate: () -> Unit
    ): UpdateAvailability

    suspend fun completeUpdate(activity: ComponentActivity)

    fun getStoreIntent(): Intent?

    suspend fun installUpdate()

    enum class UpdateAvailability {
        NO_UPDATES,
        BACKGROUND,
        BLOCKING,
        BLOCKING_ERROR
    }
}
