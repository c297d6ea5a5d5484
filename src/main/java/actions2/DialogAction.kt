/*
 * Builds and shows a Material alert dialog from string resources, with a title, an optional
 * message and one positive button whose click dismisses it; subclasses may override show.
 */
package actions2

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Streams notification dialog.
 *
 */
open class DialogAction(
    @param:StringRes private val titleRes: Int,
    @param:StringRes private val messageRes: Int,
    @param:StringRes private val buttonRes: Int,
    private val message: String? = null
) : ActionMarker {

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    open fun show(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(titleRes).apply {
                message?.let { setMessage(it) }
                // A literal message takes precedence, and a messageRes of 0 is skipped, so the
                // dialog then has no message.
                if (message == null && messageRes != 0) {
                    setMessage(messageRes)
                }
            }
            .setPositiveButton(buttonRes, this::dismissDialog)
            .show()
    }
}
