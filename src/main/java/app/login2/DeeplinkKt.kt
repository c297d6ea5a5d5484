/*
 * Decides whether a deeplink is returned unchanged or wrapped in DeeplinkWrapper.
 */
package app.login2

import android.content.Context
import app.deeplink.Deeplink
import app.deeplink.parcel.DeeplinkWrapper
import app.model.InitialRoute
import androidx.core.app.NotificationManagerCompat
import intent.IntentParcel
import app.links.UrlDeeplink

fun Deeplink.wrapIfUnsupported(context: Context): Deeplink = if (requiresFallback(this, context)) {
    DeeplinkWrapper(this)
} else {
    this
}

fun requiresFallback(deeplink: Deeplink, context: Context): Boolean {
    val manager = NotificationManagerCompat.from(context)
    // Wraps only URL, intent-parcel and initial-route deeplinks, and only while the app's
    // notifications are disabled. For example, a UrlDeeplink with notifications off is wrapped;
    // the same link with notifications on, or any other deeplink type, is returned as is.
    return (deeplink is UrlDeeplink || deeplink is IntentParcel || deeplink is InitialRoute) && !manager.areNotificationsEnabled()
}
