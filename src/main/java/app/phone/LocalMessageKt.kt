package app.phone

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** A message that exists only on this device (still being sent) has no server id yet: -1. */
fun isLocalId(id: Long): Boolean = id <= 0L

/** Opens [uri] in the app that handles it (the browser for web links); nothing when none does. */
fun openUri(uri: Uri, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No app can show it.
    }
}
