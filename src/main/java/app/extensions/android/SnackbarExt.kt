/*
 * Extension entry points that let any View show a snackbar through SnackbarQueue, from either a
 * string resource or plain text, with a long duration by default.
 */
package app.extensions.android

import android.view.View
import com.google.android.material.snackbar.Snackbar

fun View.showSnackbar(
    textRes: Int,
    duration: Int = Snackbar.LENGTH_LONG,
    block: ((snackbar: Snackbar) -> Unit)? = null
) {
    SnackbarQueue.showResource(this, textRes, duration, block)
}

fun View.showSnackbarText(
    text: String,
    duration: Int = Snackbar.LENGTH_LONG,
    block: ((snackbar: Snackbar) -> Unit)? = null
) {
    SnackbarQueue.showText(this, text, duration, block)
}
