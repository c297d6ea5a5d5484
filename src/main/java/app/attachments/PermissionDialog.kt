/*
 * Shows an alert dialog whose title, message and button labels come from ExportMessages. Cancel
 * only dismisses the dialog. The positive button dismisses it first and then opens this app's page
 * in the system settings.
 */
package app.attachments

import actions2.DialogAction
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import storage.ExportMessages

object PermissionDialog : DialogAction(0, 0, 0) {
    private fun openAppSettings(context: Context, di: DialogInterface, which: Int) {
        di.dismiss()

        Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The package: scheme with this app's own package name selects its details page rather
            // than a general settings screen.
            data = Uri.parse("package:${context.packageName}")
            // Needed because startActivity may be called with a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also {
            context.startActivity(it)
        }
    }

    private fun onCancel(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    override fun show(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(ExportMessages.title)
            .setMessage(ExportMessages.message)
            .setNegativeButton(ExportMessages.cancel) { di, which -> onCancel(di, which) }
            .setPositiveButton(ExportMessages.openSettings) { di, which -> openAppSettings(context, di, which) }
            .show()
    }
}
