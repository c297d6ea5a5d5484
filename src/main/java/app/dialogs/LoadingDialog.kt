/*
 * Shows a non-cancelable loading dialog while a suspending block runs, and dismisses it in finally
 * so it closes even if the block throws or is cancelled.
 */
package app.dialogs

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.ui.views.LayoutRes

object LoadingDialog {

    suspend fun withLoading(context: Context, block: suspend () -> Unit) {
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(LayoutRes.loadingDialog)
            .setCancelable(false)
            .create()

        try {
            dialog.show()
            block()
        } finally {
            dialog.dismiss()
        }
    }
}
