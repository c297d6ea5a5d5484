/*
 * Puts plain text on the system clipboard with a labelled clip and may confirm with a toast.
 */
package app.extensions.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.extensions.android.R
import app.phone.isAtLeastS32

fun Context.copyToClipboard(text: String, @StringRes messageRes: Int = R.string.copied_to_clipboard, @StringRes labelRes: Int = R.string.clipboard_label) {
    // If the clipboard service is unavailable, nothing is copied and no toast appears.
    ContextCompat.getSystemService(this, ClipboardManager::class.java)?.apply {
        setPrimaryClip(ClipData.newPlainText(this@copyToClipboard.getText(labelRes), text))
        // The toast is shown only when isAtLeastS32() is false.
        if (!isAtLeastS32()) {
            Toast.makeText(this@copyToClipboard, this@copyToClipboard.getString(messageRes), Toast.LENGTH_SHORT).show()
        }
    }
}
