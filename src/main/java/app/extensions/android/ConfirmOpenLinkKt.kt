package app.extensions.android

import android.content.Context
import app.R

/** Asks whether to open [url] (shown in the dialog); true once the user confirms. */
suspend fun Context.confirmOpenLink(url: String): Boolean =
    confirmActionWithDialog(getString(R.string.open_link_title), url, getString(R.string.open_link_action))
