/*
 * Decides whether and how to run a Play in-app update, using the Play Core update manager for
 * store state and a remote-config minimum version code to choose the flow. startUpdate fetches
 * update info and the minimum, picks an immediate flow when the minimum is above the built-in
 * constant and a flexible one otherwise, and launches it through an activity-result sender. A
 * flexible update is tracked by one stored install listener, which calls back once the download
 * finishes; installUpdate then applies it. completeUpdate relaunches an immediate update that is
 * already in progress.
 */
package app.firebase

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import messaging.InAppUpdater
import messaging.KeyValueStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class PlayAppUpdater : InAppUpdater, KoinComponent {
    private val context: Context by inject()
    private val remoteConfig: KeyValueStore by inject()
    /**
     * Built on first access from the injected context.
     */
    private val updateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(context)
    }

    /**
     * One contract instance is used by both launchers, and its toString value is the registry key
     * for each registration.
     */
    private val updateResultHandler = ActivityResultContracts.StartIntentSenderForResult()

    /**
     * The current flexible-update listener, kept so a later startUpdate can unregister it before
     * adding another; null when none is registered.
     */
    private var installListener: InstallStateUpdatedListener? = null

    override suspend fun startUpdate(
        activity: ComponentActivity,
        onCompleteFlexibleUpdate: () -> Unit
    ): InAppUpdater.UpdateAvailability {
        // Registered before any checks so the sender exists for either flow; flow results are
        // discarded.
        val intentSender = activity.activityResultRegistry.register(
            updateResultHandler.toString(),
            updateResultHandler,
            ::ignoreResult,
        )

        // A failed lookup yields null and is reported as no update; a timeout throws instead.
        val updateInfo = getUpdateInfo() ?: return InAppUpdater.UpdateAvailability.NO_UPDATES

        // Null when remote config gives no value, which forces the flexible path.
        val minVersionCode = getMinVersion()

        // 72659 is compared against the minimum version code from remote config
        val updateType = if (minVersionCode != null && 72659L < minVersionCode) {
            // Example: a minimum of 80000 gives IMMEDIATE, while a null minimum or one of 72659 or
            // less gives FLEXIBLE.
            AppUpdateType.IMMEDIATE
        } else {
            AppUpdateType.FLEXIBLE
        }

        when {
            // An immediate update that the store does not report as available and allowed returns
            // BLOCKING_ERROR instead of falling back to flexible.
            updateType == AppUpdateType.IMMEDIATE &&
                !isUpdateTypeAllowed(updateInfo, updateType) -> {
                Timber.d(IllegalStateException("Immediate update not available"))
                return InAppUpdater.UpdateAvailability.BLOCKING_ERROR
            }

            updateType == AppUpdateType.IMMEDIATE &&
                isUpdateTypeAllowed(updateInfo, updateType) -> {
                // Launches the immediate flow; BLOCKING is returned without waiting for the flow
                // to finish.
                updateManager.startUpdateFlowForResult(updateInfo, intentSender, AppUpdateOptions.defaultOptions(updateType))
                return InAppUpdater.UpdateAvailability.BLOCKING
            }

            // If flexible is not allowed either, the else branch reports no updates.
            updateType == AppUpdateType.FLEXIBLE &&
                isUpdateTypeAllowed(updateInfo, updateType) -> {
                // Drops the listener from an earlier flexible start so at most one stays
                // registered.
                installListener?.let { updateManager.unregisterListener(it) }
                val listener = object : InstallStateUpdatedListener {
                    override fun onStateUpdate(state: InstallState) {
                        when (state.installStatus()) {
                            // Terminal states unregister the listener; the identity check keeps a
                            // newer listener, stored by a later call, from being cleared.
                            InstallStatus.DOWNLOADED, InstallStatus.INSTALLED,
                            InstallStatus.FAILED, InstallStatus.CANCELED -> {
                                updateManager.unregisterListener(this)
                                if (installListener === this) installListener = null
                            }
                        }
                        // Every state, terminal ones included, is still forwarded.
                        onInstallStateUpdated(onCompleteFlexibleUpdate, state)
                    }
                }
                installListener = listener
                // Registered before launching the flow so state changes from the start of the
                // download reach it.
                updateManager.registerListener(listener)
                updateManager.startUpdateFlowForResult(updateInfo, intentSender, AppUpdateOptions.defaultOptions(updateType))
                return InAppUpdater.UpdateAvailability.BACKGROUND
            }

            else -> return InAppUpdater.UpdateAvailability.NO_UPDATES
        }
    }

    /**
     * Opens this app's store page, limited to the Play Store package so no other handler is
     * offered.
     */
    override fun getStoreIntent(): Intent {
        return Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
            .setPackage("com.android.vending")
    }

    /**
     * Acts only when the remote minimum is above the constant and the store reports an
     * app-triggered update in progress; it then relaunches the immediate flow, otherwise nothing
     * happens.
     */
    override suspend fun completeUpdate(activity: ComponentActivity) {
        val intentSender = activity.activityResultRegistry.register(
            updateResultHandler.toString(),
            updateResultHandler,
            ::ignoreInstallState,
        )
        val updateInfo = getUpdateInfo() ?: return
        val minVersionCode = getMinVersion()

        if (minVersionCode != null && 72659L < minVersionCode) {
            if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                updateManager.startUpdateFlowForResult(
                    updateInfo,
                    intentSender,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
                )
            }
        }
    }

    /**
     * Bridges the Play Core task to a coroutine, turning failure into null; the isActive checks
     * skip resuming after cancellation, and after 5 seconds withTimeout throws
     * TimeoutCancellationException.
     */
    private suspend fun getUpdateInfo(): AppUpdateInfo? = withTimeout(5000L) {
        suspendCancellableCoroutine<AppUpdateInfo?> { continuation ->
            updateManager.appUpdateInfo
                .addOnSuccessListener { updateInfo ->
                    if (continuation.isActive) {
                        continuation.resume(updateInfo)
                    }
                }
                .addOnFailureListener {
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
        }
    }

    /**
     * Bounded to 5 seconds, like the update lookup.
     */
    private suspend fun getMinVersion(): Long? = withTimeout(5000L) {
        remoteConfig.getLong("android_min_version_code")
    }

    /**
     * Requires both that an update is available now and that the store permits this type; an
     * update already in progress fails the first check.
     */
    private fun isUpdateTypeAllowed(updateInfo: AppUpdateInfo, updateType: Int): Boolean =
        updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            updateInfo.isUpdateTypeAllowed(updateType)

    /**
     * Only DOWNLOADED invokes the caller's callback; other states are ignored here.
     */
    private fun onInstallStateUpdated(
        onCompleteFlexibleUpdate: () -> Unit,
        state: InstallState,
    ) {
        // A flexible update has finished downloading
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            onCompleteFlexibleUpdate()
        }
    }

    /**
     * Update-flow results are unused; flexible progress arrives through the install listener
     * instead.
     */
    private fun ignoreResult(result: ActivityResult) {}

    private fun ignoreInstallState(result: ActivityResult) {}

    /**
     * Asks Play Core to install a downloaded flexible update; success and failure both resume
     * normally, so a failure is not reported to the caller.
     */
    override suspend fun installUpdate() {
        suspendCancellableCoroutine<Void?> { continuation ->
            updateManager.completeUpdate()
                .addOnSuccessListener {
                    if (continuation.isActive) {
                        continuation.resume(it)
                    }
                }
                .addOnFailureListener {
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
        }
    }

}
