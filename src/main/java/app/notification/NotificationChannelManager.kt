/*
 * Registers notification channels with the system on Android Oreo and newer, and does nothing on
 * older versions, which have no channels. Each channel takes its title and description from string
 * resources, and gets the shared accent light color, the app's custom sound with notification
 * audio attributes, lights, vibration and a badge.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.phone.isAtLeastOreo

internal class NotificationChannelManager(private val context: Context) {

    /**
     * This can be null; in that case createChannel builds the channel but never registers it.
     */
    private val notificationManager: NotificationManager? =
                ContextCompat.getSystemService(context, NotificationManager::class.java)

    fun createChannel(
        id: String,
        @StringRes title: Int,
        @StringRes description: Int,
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT
    ) {
        // NotificationChannel exists only from API 26, so every use of it must stay inside this
        // check.
        if (isAtLeastOreo()) {
            val channel = NotificationChannel(
                id,
                context.getString(title),
                importance
            ).apply {
                setDescription(context.getString(description))
                setLightColor(ContextCompat.getColor(context, NotificationColors.accent))
                setSound(
                    NotificationSound.getSoundUri(context),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .build()
                )
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
            }

            // Calling this again with an existing id does not change that channel's sound, light
            // or vibration settings on the device.
            notificationManager?.createNotificationChannel(channel)
        }
    }

}
