/*
 * Builds the resource URI of the app's raw notification sound, shared by builders and channels.
 */
package app.notification

import android.content.Context
import android.net.Uri

internal object NotificationSound {

    fun getSoundUri(context: Context): Uri {
        return Uri.parse("android.resource://${context.packageName}/raw/stapler")
    }
}
