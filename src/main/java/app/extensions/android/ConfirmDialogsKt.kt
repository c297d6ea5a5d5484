package app.extensions.android

import android.content.Context
import androidx.annotation.StringRes
import app.extensions.android.R
import app.phone.isHttpUrl
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Shows a confirmation dialog with [titleRes] and [messageRes]
 * and returns `true` if the user confirmed the action
 * or `false` if the user cancelled the action.
 */
suspend fun confirmActionWithDialog(context: Context, @StringRes titleRes: Int, @StringRes messageRes: Int, @StringRes positiveButtonRes: Int): Boolean = withContext(Dispatchers.Main) {
	// Dialogs must be built and shown on the main thread, hence the switch to Dispatchers.Main
	// above. The coroutine resumes exactly once, because dismiss() does not fire the cancel
	// listener.
	suspendCancellableCoroutine { cont ->
		val alert = MaterialAlertDialogBuilder(context)
			.setTitle(titleRes)
			.setMessage(messageRes)
			.setPositiveButton(positiveButtonRes) { dialog, _ ->
				dialog.dismiss()
				cont.resume(true)
			}
			.setNegativeButton(R.string.cancel) { dialog, _ ->
				dialog.dismiss()
				cont.resume(false)
			}
			.setOnCancelListener {
				// Back press or touching outside counts as a refusal.
				cont.resume(false)
			}
			.show()
		// If the caller is cancelled, the dialog is closed so it does not outlive the coroutine.
		cont.invokeOnCancellation {
			alert.dismiss()
		}
	}
}

/**
 * Shows a confirmation dialog with [title] and [message]
 * and returns `true` if the user confirmed the action
 * or `false` if the user cancelled the action.
 */
suspend fun Context.confirmActionWithDialog(title: String, message: String, positiveButton: String = getString(R.string.confirm)): Boolean = withContext(Dispatchers.Main) {
	suspendCancellableCoroutine { cont ->
		val alert = MaterialAlertDialogBuilder(this@confirmActionWithDialog)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveButton) { dialog, _ ->
				dialog.dismiss()
				// Same single-resume rule as the resource-based overload. The button dismisses the
				// dialog, which does not trigger the cancel listener.
				cont.resume(true)
			}
			.setNegativeButton(R.string.cancel) { dialog, _ ->
				dialog.dismiss()
				cont.resume(false)
			}
			.setOnCancelListener {
				cont.resume(false)
			}
			.show()
		cont.invokeOnCancellation {
			alert.dismiss()
		}
	}
}

/**
 * Shows a confirm dialog for [text]
 * and returns `true` if the user confirmed the opening
 * or `false` if the user cancelled the opening.
 */
suspend fun confirmLinkWithDialog(context: Context, text: String): Boolean = withContext(Dispatchers.Main) {
	// Both branches resume at most once. Cancelling the caller dismisses whichever dialog was
	// shown.
	suspendCancellableCoroutine { cont ->
		val alert = if (isHttpUrl(text)) {
			MaterialAlertDialogBuilder(context)
				.setTitle(R.string.confirm_browse_title)
				.setMessage(context.getString(R.string.confirm_browse, text))
				.setOnCancelListener {
					cont.resume(false)
				}
				.setPositiveButton(R.string.open) { dialog, _ ->
					dialog.dismiss()
					cont.resume(true)
				}
				.setNegativeButton(R.string.copy_link) { dialog, _ ->
					dialog.dismiss()
					context.copyToClipboard(text)
					// Copy link copies the text here and also returns false.
					cont.resume(false)
				}
				.show()
		} else {
			// For text that is not an HTTP URL this always returns false. Its only button,
			// copy_raw, resumes false.
			MaterialAlertDialogBuilder(context)
				.setTitle(R.string.confirm_open_title)
				.setMessage(context.getString(R.string.confirm_open, text))
				.setOnCancelListener {
					cont.resume(false)
				}
				.setPositiveButton(R.string.copy_raw) { dialog, _ ->
					dialog.dismiss()
					context.copyToClipboard(text)
					cont.resume(false)
				}
				.show()
		}
		cont.invokeOnCancellation {
			alert.dismiss()
		}
	}
}
