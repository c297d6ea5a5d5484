/*
 * Suspends a coroutine until the user answers a Material alert dialog, returning true for the
 * positive button and false for the negative one. confirm and delete only forward to the matching
 * show function, and those two differ only in their string resources.
 */
package app.chat.ui

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.R
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal object ConfirmDialogs {

    suspend fun confirm(
        q: DialogArgs,
        context: Context,
    ): Boolean = showConfirmDialog(q, context)

    suspend fun delete(
        q: DialogArgs,
        context: Context,
    ): Boolean = showDeleteDialog(q, context)


    suspend fun showConfirmDialog(
        q: DialogArgs,
        context: Context,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.confirm_title)
            .setMessage(R.string.confirm_message)
            .setPositiveButton(R.string.confirm_positive) { _, _ ->
                continuation.resume(true)
            }
            .setNegativeButton(R.string.confirm_negative) { _, _ ->
                continuation.resume(false)
            }
            .setOnCancelListener {
                // Closing the dialog by back press or an outside tap resumes with a
                // CancellationException, so the caller ends as cancelled instead of receiving a
                // Boolean.
                continuation.resumeWithException(CancellationException())
            }
            .show()
        // If the waiting coroutine is cancelled first, the dialog is closed, so no button can
        // later try to resume the finished continuation.
        continuation.invokeOnCancellation {
            dialog.dismiss()
        }
    }

    suspend fun showDeleteDialog(
        q: DialogArgs,
        context: Context,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.delete_title)
            .setMessage(R.string.delete_message)
            .setPositiveButton(R.string.delete_positive) { _, _ ->
                continuation.resume(true)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                continuation.resume(false)
            }
            .setOnCancelListener {
                // As in the confirm dialog, dismissal without a button throws cancellation rather
                // than returning false.
                continuation.resumeWithException(CancellationException())
            }
            .show()
        continuation.invokeOnCancellation {
            dialog.dismiss()
        }
    }
}
