package app.di6

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import app.R

/**
 * Icons of the call screens (audio device, microphone, camera, toolbar) and the colour of the
 * ongoing-call notification.
 */
object ColorTokens {
    /** Audio devices: a headset, the speaker, the earpiece. */
    @DrawableRes val Neutral: Int = R.drawable.ic_call_audio_headset
    @DrawableRes val Warning: Int = R.drawable.ic_call_audio_speaker
    @DrawableRes val Error: Int = R.drawable.ic_call_audio_earpiece

    /** Picture-in-picture actions show the state they switch to. */
    @DrawableRes val audioOnIcon: Int = R.drawable.ic_mic_on
    @DrawableRes val audioOffIcon: Int = R.drawable.ic_mic_off
    @DrawableRes val videoOnIcon: Int = R.drawable.ic_videocam_on
    @DrawableRes val videoOffIcon: Int = R.drawable.ic_videocam_off

    /** Call setup toggles show the current state. */
    @DrawableRes val micOnIcon: Int = R.drawable.ic_mic_on
    @DrawableRes val micOffIcon: Int = R.drawable.ic_mic_off
    @DrawableRes val cameraOnIcon: Int = R.drawable.ic_videocam_on
    @DrawableRes val cameraOffIcon: Int = R.drawable.ic_videocam_off

    @DrawableRes val iconRes: Int = R.drawable.ic_screen_share

    @DrawableRes val navigationBack: Int = R.drawable.ic_arrow_back
    @DrawableRes val navigationFocus: Int = R.drawable.ic_call_focus
    @DrawableRes val fullScreen: Int = R.drawable.ic_call_fullscreen
    @DrawableRes val thread: Int = R.drawable.ic_call_thread
    @DrawableRes val actions: Int = R.drawable.ic_call_actions

    @DrawableRes val search: Int = R.drawable.ic_toolbar_search
    @DrawableRes val close: Int = R.drawable.ic_clear

    @ColorInt val callNotification: Int = 0xFF2E7D32.toInt()
}
