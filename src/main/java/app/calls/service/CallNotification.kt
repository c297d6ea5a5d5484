package app.calls.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.calls.utils.CallPermission
import app.calls.utils.createServicePendingIntent
import app.calls.utils.hasPermission
import app.di6.ColorTokens
import app.di6.StringResIds
import app.extensions.android.immutableFlag
import app.image.ImageLoader
import call.room.RoomInfo
import com.belbero.calls.CallActivity
import io.livekit.android.room.Room

/**
 * Helper class for managing call notifications.
 * This class handles the creation of notification channels, building notifications,
 * and providing actions for call control (mute, unmute, camera on/off).
 *
 * @param context The context
 */
class CallNotification(private val context: Context) {
    /**
     * Creates the notification channel for call notifications.
     * Only does something on Android 8.0+ (API level 26+).
     */
    fun createChannel() {
        // NotificationChannel exists only from API 26, so older versions return without creating
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Returns without creating a channel if the system service is unavailable.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Calling this again with the same id does not create a second channel. The id must match
        // the one buildNotification passes to the builder.
        nm.createNotificationChannel(
            NotificationChannel("INFO_CHANNEL_2", "Info", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /**
     * Builds a call notification with microphone and camera actions based on granted permissions.
     *
     * @param callData Information about the current call
     * @param room The Livekit Room instance, or null if not connected
     * @return A configured Notification ready to be displayed
     */
    suspend fun buildNotification(
        callData: RoomInfo,
        room: Room?,
    ): Notification {
        // Title and text both reflect whether [room] is present; a null room is shown as not
        // connected.
        val title =
            context.getString(if (room != null) StringResIds.callConnected else StringResIds.callNotConnected)

        var builder =
            NotificationCompat
                .Builder(context, "INFO_CHANNEL_2")
                .setContentTitle(title)
                .setContentText(title)
                .setColor(ColorTokens.callNotification)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setDefaults(6)
                .setColorized(true)
                .setContentIntent(createCallIntent(callData.chatId, callData.roomId))
                .setStyle(buildCallStyle(callData))

        // The microphone and camera actions are each added only with a non-null room and the
        // matching permission. Without a room, neither is added.
        if (context.hasPermission(CallPermission.MICROPHONE) && room != null) {
            builder = builder.addAction(buildMicAction(room))
        }

        if (context.hasPermission(CallPermission.CAMERA) && room != null) {
            builder = builder.addAction(buildCameraAction(room))
        }

        return builder.build()
    }

    /**
     * Creates the call style for the notification, which provides a more detailed
     * and interactive notification specifically for calls.
     *
     * @param callData Information about the call
     * @return A configured CallStyle object
     */
    private suspend fun buildCallStyle(callData: RoomInfo): NotificationCompat.CallStyle {
        // The chat serves as the person, keyed by its id as text.
        val person =
            Person
                .Builder()
                .setKey(callData.chatId.toString())
                .setName(callData.chatName)
                .setIcon(ImageLoader.fetchIconCompat(callData.chatAvatarImage, 1000))
                .build()

        // Same action string that ActiveCallHelper.sync sends to the service.
        val hangUpIntent =
            createServicePendingIntent(
                context,
                "com.belbero.calls.ACTION_HANG_UP",
            )
        return NotificationCompat.CallStyle.forOngoingCall(person, hangUpIntent).setIsVideo(true)
    }

    /**
     * Creates the intent that will be launched when the notification is tapped.
     *
     * @param chatId The ID of the chat associated with this call
     * @param roomId The ID of the Livekit room for this call
     * @return A PendingIntent for the call activity
     */
    private fun createCallIntent(
        chatId: Long,
        roomId: Long,
    ): PendingIntent {
        val intent =
            CallActivity.createIntent(
                context,
                chatId,
                roomId,
            )
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            immutableFlag,
        )
    }

    /**
     * Builds an action to mute or unmute the microphone.
     *
     * @param room The Livekit Room instance
     * @return A notification action for toggling microphone state
     */
    private fun buildMicAction(room: Room): NotificationCompat.Action {
        // Offers the opposite of the current state: while enabled, the title and action turn audio
        // off.
        val enabled = room.localParticipant.isMicrophoneEnabled
        val title = context.getString(if (enabled) StringResIds.turnAudioOff else StringResIds.turnAudioOn)
        val action = if (enabled) "com.belbero.calls.ACTION_AUDIO_OFF" else "com.belbero.calls.ACTION_AUDIO_ON"

        return NotificationCompat.Action(0, title, createServicePendingIntent(context, action))
    }

    /**
     * Builds an action to enable or disable the camera.
     *
     * @param room The Livekit Room instance
     * @return A notification action for toggling camera state
     */
    private fun buildCameraAction(room: Room): NotificationCompat.Action {
        // Offers the opposite of the current state: while enabled, the title and action turn video
        // off.
        val enabled = room.localParticipant.isCameraEnabled
        val title = context.getString(if (enabled) StringResIds.turnVideoOff else StringResIds.turnVideoOn)
        val action = if (enabled) "com.belbero.calls.ACTION_VIDEO_OFF" else "com.belbero.calls.ACTION_VIDEO_ON"

        return NotificationCompat.Action(0, title, createServicePendingIntent(context, action))
    }
}
