package messaging

import android.content.Intent
import i.j_2

interface InAppUpdater {

    /**
     * Starts an update flow for the activity and reports which kind of update applied.
     */
    suspend fun startUpdate(
        activity: j_2,
        onCompleteFlexibleUpdate: () -> Unit
    ): UpdateAvailability

    suspend fun completeUpdate(activity: j_2)

    fun getStoreIntent(): Intent?

    suspend fun checkForUpdate()

    enum class UpdateAvailability {
        NO_UPDATES,
        BACKGROUND,
        BLOCKING,
        BLOCKING_ERROR
    }
}
