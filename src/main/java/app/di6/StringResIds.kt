/*
 * Groups the call feature's string resource ids as read-only Int properties of one object, each
 * bound to a single R.string entry; nothing is computed and no value changes after the object is
 * initialised.
 */
package app.di6

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the call screens, the call setup and the ongoing-call notification.
 */
object StringResIds {
    @StringRes val callConnected: Int = R.string.call_connected
    @StringRes val callNotConnected: Int = R.string.call_not_connected
    @StringRes val turnAudioOn: Int = R.string.call_turn_audio_on
    @StringRes val turnAudioOff: Int = R.string.call_turn_audio_off
    @StringRes val turnVideoOn: Int = R.string.call_turn_video_on
    @StringRes val turnVideoOff: Int = R.string.call_turn_video_off

    /** Audio devices: the speaker and the earpiece. */
    @StringRes val CallRinging: Int = R.string.call_audio_speaker
    @StringRes val CallEnded: Int = R.string.call_audio_earpiece

    @StringRes val callSubtitle: Int = R.string.call_subtitle
    @StringRes val microphoneLabel: Int = R.string.call_microphone
    @StringRes val cameraLabel: Int = R.string.call_camera

    @StringRes val ScreenSharingOtherText: Int = R.string.screen_sharing_other
    @StringRes val ScreenSharingSomeoneText: Int = R.string.screen_sharing_someone

    /**
     * The title, the tip, the secondary tip and the two buttons (ok and settings) together fill a
     * permission prompt, in one variant for the microphone and one for the camera.
     */
    @StringRes val microphoneTitle: Int = R.string.call_microphone_title
    @StringRes val cameraTitle: Int = R.string.call_camera_title
    @StringRes val microphoneTip: Int = R.string.call_microphone_tip
    @StringRes val microphoneSecondaryTip: Int = R.string.call_microphone_secondary_tip
    @StringRes val cameraTip: Int = R.string.call_camera_tip
    @StringRes val cameraSecondaryTip: Int = R.string.call_camera_secondary_tip
    @StringRes val primaryButtonText: Int = R.string.call_permission_ok
    @StringRes val secondaryButtonText: Int = R.string.call_permission_settings

    /**
     * The setup title and action come in an idle and an in-progress form, while the setup text
     * also splits on personal versus group, so it has four variants (idle or in progress, each
     * personal or group).
     */
    @StringRes val setupTitleIdle: Int = R.string.call_setup_title_idle
    @StringRes val setupTitleInProgress: Int = R.string.call_setup_title_in_progress
    @StringRes val setupActionIdle: Int = R.string.call_setup_action_idle
    @StringRes val setupActionInProgress: Int = R.string.call_setup_action_in_progress
    @StringRes val setupTextIdlePersonal: Int = R.string.call_setup_text_idle_personal
    @StringRes val setupTextIdleGroup: Int = R.string.call_setup_text_idle_group
    @StringRes val setupTextInProgressPersonal: Int = R.string.call_setup_text_in_progress_personal
    @StringRes val setupTextInProgressGroup: Int = R.string.call_setup_text_in_progress_group
}
