/*
 * Runs a voice and video call as an Android foreground service, driven by intents whose action
 * picks the operation. A start intent with no action fills sessionState once, shows the call
 * notification and launches connect, which builds a LiveKit room, publishes it through callState
 * and starts listening to room events. Later intents toggle the camera or microphone, refresh
 * audio routing or the foreground notification, or hang up, and these wait for a room to exist
 * before acting. Bound clients receive callState and the session's params, and disconnect or a
 * room Disconnected event removes the notification and stops the service.
 */
package com.belbero.calls.service

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ServiceInfo
import android.widget.Toast
import androidx.core.app.ServiceCompat
import androidx.core.content.getSystemService
import call.room.ConnectionState
import call.room.RoomInfo
import app.calls.service.CallNotification
import app.calls.service.CallServiceBinder
import app.calls.service.ProximitySensorController
import app.calls.service.ScreenOffReceiver
import app.calls.utils.AudioDeviceListeners
import app.calls.utils.awaitRoom
import app.calls.utils.callInfoFromIntent
import app.calls.utils.room
import app.common.completedOrNull
import app.company.employees.R
import app.store.IdTokenStore
import app.store.latestId
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.ScreenSharePresets
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoCodec
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.RtpParameters
import org.koin.android.ext.android.inject

/**
 * Owns one call per service instance; every coroutine runs on the main thread inside scope, so
 * callState, updateJob and connectJob are read and written from that thread only.
 */
class CallService : Service() {

    /**
     * Source of the latest id passed to callInfoFromIntent when a call starts.
     */
    private val settings by inject<IdTokenStore>()
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings; onDestroy
     * cancels it, ending every job launched on scope.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob)
    /**
     * Builds the notification from the session and the current room; its channel is created in
     * startCall before the first startForeground.
     */
    private val notifications = CallNotification(this)
    /**
     * Turning the screen off switches the camera off but leaves the microphone alone.
     */
    private val screenOffReceiver = ScreenOffReceiver {
        setVideo(false)
    }
    /**
     * Built on first use; when the proximity sensor reports something close, the camera is turned
     * off, the same as when the screen goes off.
     */
    private val audioHandler by lazy {
        ProximitySensorController(this) { close ->
            if (close) {
                setVideo(false)
            }
        }
    }
    /**
     * Completed once by startCall; every later start intent is ignored, and startForeground,
     * updateNotification and connect suspend on it until then.
     */
    private val sessionState = CompletableDeferred<RoomInfo>()
    /**
     * Moves from Connecting to Connected(room) once connect succeeds, and to Failed on hang-up or
     * when the room reports Disconnected.
     */
    private val callState = MutableStateFlow<ConnectionState>(ConnectionState.Connecting)
    /**
     * Collects the current room's events; replaced on each connect and cancelled in disconnect.
     */
    private var updateJob: Job? = null
    /**
     * The running connect attempt, kept so a hang-up during connection can cancel it.
     */
    private var connectJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    override fun onDestroy() {
        // Releases listeners and the room before cancelling the jobs, then lets Service finish its
        // own teardown.
        unregisterReceiver(screenOffReceiver)
        audioHandler.release()
        callState.room?.release()
        supervisorJob.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky service restarted by the system gets a null intent with no call data, so it
        // stops rather than keep running without a call.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // An action not listed here does nothing, but the service still reports START_STICKY.
        when (intent.action) {
            null ->
                startCall(intent)

            "com.belbero.calls.ACTION_VIDEO_ON" ->
                setVideo(true)

            "com.belbero.calls.ACTION_VIDEO_OFF" ->
                setVideo(false)

            "com.belbero.calls.ACTION_AUDIO_ON" ->
                setAudio(true)

            "com.belbero.calls.ACTION_AUDIO_OFF" ->
                setAudio(false)

            "com.belbero.calls.ACTION_UPDATE_AUDIO" ->
                updateAudio()

            "com.belbero.calls.ACTION_UPDATE_SERVICE" ->
                startForeground()

            "com.belbero.calls.ACTION_HANG_UP" ->
                disconnect()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): CallServiceBinder {
        // Before a call has started, the params lambda returns null because sessionState is not
        // yet completed.
        return CallServiceBinder(callState) {
            sessionState.completedOrNull()?.toParams()
        }
    }

    private fun startCall(intent: Intent) {
        // A second start intent while a call exists is dropped, so the first call's info wins.
        if (sessionState.isCompleted) {
            return
        }
        try {
            // If callInfoFromIntent throws, the catch below ends the call before any room is
            // created.
            sessionState.complete(intent.callInfoFromIntent(settings.latestId()))
            notifications.createChannel()
            startForeground()
            connectJob = scope.launch {
                // connect throws when the room can't be joined: that ends the call too.
                if (runCatching { connect() }.onFailure { it.printStackTrace() }.getOrDefault(false)) {
                    // Redraws the notification now that a room exists, since startForeground may
                    // have drawn it before connection.
                    updateNotification()
                } else {
                    disconnect()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            disconnect()
        }
    }

    /**
     * Permissions are checked again on every call, so an ACTION_UPDATE_SERVICE intent after a
     * permission grant re-posts the foreground notification with the new service types.
     */
    private fun startForeground() = scope.launch {
        val type = computeServiceTypes()
        val session = sessionState.await()
        val state = callState.room
        val builder = notifications.buildNotification(session, state)
        // The call notification always uses the id Int.MAX_VALUE - 100
        ServiceCompat.startForeground(
            this@CallService,
            2147483547,
            builder,
            type
        )
    }

    private fun updateAudio() = scope.launch {
        // The cast holds because connect installs an AudioSwitchHandler as the room's audio
        // handler; with no selected device nothing changes.
        val room = callState.awaitRoom()
        val device = (room.audioHandler as AudioSwitchHandler).selectedAudioDevice
            ?: return@launch
        // The proximity sensor is active only while the selected device is the earpiece.
        audioHandler.setActive(device is AudioDevice.Earpiece)
    }

    private fun removeForegroundAndStop() {
        // STOP_FOREGROUND_REMOVE also removes the call notification, so nothing stays in the shade
        // after the call.
        ServiceCompat.stopForeground(this@CallService, STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Errors come back as a failure instead of being thrown, so an event collector calling this
     * keeps running; a missing NotificationManager gives success(null).
     */
    private suspend fun updateNotification(): Result<Unit?> {
        try {
            val session = sessionState.await()
            val state = callState.room
            val builder = notifications.buildNotification(session, state)
            val manager = getSystemService<NotificationManager>()
            return Result.success(manager?.notify(2147483547, builder))
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    /**
     * Media playback is always included; for example, with microphone granted and camera denied
     * the result is MEDIA_PLAYBACK or MICROPHONE.
     */
    private fun computeServiceTypes(): Int {
        var result = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        val recordAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                PERMISSION_GRANTED
        if (recordAudio) {
            result = result or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        val recordCamera = checkSelfPermission(Manifest.permission.CAMERA) ==
                PERMISSION_GRANTED
        if (recordCamera) {
            result = result or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        return result
    }

    /**
     * Returns true after a successful join and throws otherwise, which startCall treats as a
     * failed call.
     */
    private suspend fun connect(): Boolean {
        val session = sessionState.await()
        val token = session.token
        val context = applicationContext
        // Camera capture and top encoding use the 1280x720 preset at 800 kbps, with the 320x180
        // and 640x360 presets as lower simulcast layers; screen share uses H720_FPS30 with FPS5
        // and FPS15 layers, and both send H264 with a VP8 backup.
        val room = LiveKit.create(
            context,
            RoomOptions(
                adaptiveStream = true,
                dynacast = true,
                e2eeOptions = null,
                videoTrackCaptureDefaults = LocalVideoTrackOptions(
                    captureParams = VideoPresets.last().capture,
                ),
                videoTrackPublishDefaults = VideoTrackPublishDefaults(
                    videoEncoding = VideoPresets.last().encoding,
                    simulcast = true,
                    videoCodec = VideoCodec.H264.codecName,
                    backupCodec = BackupVideoCodec(
                        codec = VideoCodec.VP8.codecName,
                        encoding = VideoPresets.last().encoding,
                        simulcast = true,
                    ),
                    degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
                    simulcastLayers = VideoPresets.take(2),
                ),
                screenShareTrackCaptureDefaults = LocalVideoTrackOptions(
                    isScreencast = true,
                    captureParams = ScreenPresets.last().capture,
                ),
                screenShareTrackPublishDefaults = VideoTrackPublishDefaults(
                    videoEncoding = ScreenPresets.last().encoding,
                    simulcast = true,
                    videoCodec = VideoCodec.H264.codecName,
                    backupCodec = BackupVideoCodec(
                        codec = VideoCodec.VP8.codecName,
                        encoding = ScreenPresets.last().encoding,
                        simulcast = true,
                    ),
                    degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
                    simulcastLayers = ScreenPresets.take(2),
                ),
            ),
            LiveKitOverrides(
                audioOptions = AudioOptions(
                    audioHandler = AudioSwitchHandler(this@CallService).also {
                        // Hooks device changes on the handler that updateAudio later reads the
                        // selected device from.
                        it.audioDeviceChangeListener = AudioDeviceListeners()
                    },
                ),
            ),
        )
        // The media server address is a setting (call_server_url).
        room.connect(getString(R.string.call_server_url), token)
        // Publishing the room resumes any setAudio, setVideo or updateAudio coroutine waiting on
        // awaitRoom.
        callState.value = ConnectionState.Connected(room)
        // Cancels a previous collector so events from an older room never drive this service.
        updateJob?.cancel()
        updateJob = room.listenForEvents()
        return true
    }

    private fun disconnect() = scope.launch {
        // The event collector is cancelled first, so the room's own Disconnected event cannot
        // overwrite the state set below.
        updateJob?.cancel()
        updateJob = null
        // A call still connecting has no room yet: its connecting stops and it ends all the same.
        connectJob?.cancel()
        // Uses the room held in callState, if any; a call still connecting has none yet.
        callState.room?.disconnect()
        // Bound clients see a client-initiated end even when the hang-up came from a failed
        // connect.
        callState.value = ConnectionState.Failed(DisconnectReason.CLIENT_INITIATED)
        removeForegroundAndStop()
    }

    /**
     * Collects on scope, so it stops with the service; mute changes by remote participants leave
     * the notification unchanged.
     */
    private fun Room.listenForEvents() = scope.launch {
        events.collect {
            when {
                it is RoomEvent.Reconnected -> {
                    updateNotification()
                }

                it is RoomEvent.TrackMuted && it.participant == localParticipant -> {
                    updateNotification()
                }

                it is RoomEvent.TrackUnmuted && it.participant == localParticipant -> {
                    updateNotification()
                }

                it is RoomEvent.Disconnected -> {
                    callState.value = ConnectionState.Failed(it.reason)
                    // A server-side or network end stops the service without going through
                    // disconnect.
                    removeForegroundAndStop()
                }

                it is RoomEvent.Reconnecting -> {
                    Toast.makeText(this@CallService, R.string.call_connection_error, Toast.LENGTH_SHORT).show()
                }

                it is RoomEvent.FailedToConnect -> {
                    Toast.makeText(this@CallService, R.string.call_token_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setAudio(on: Boolean) = scope.launch {
        // An audio intent arriving before the connection completes waits and is applied once the
        // room exists.
        val room = callState.awaitRoom()
        room.localParticipant.setMicrophoneEnabled(on)
    }

    private fun setVideo(on: Boolean) = scope.launch {
        val room = callState.awaitRoom()
        room.localParticipant.setCameraEnabled(on)
    }

    companion object {

        /**
         * Ordered from lowest to highest quality: connect uses the last entry as the main layer
         * and the first two as simulcast layers.
         */
        private val VideoPresets: List<VideoPreset> = listOf(
            CustomVideoPreset(
                VideoCaptureParameter(320, 180, 20),
                VideoEncoding(160_000, 20),
            ),
            CustomVideoPreset(
                VideoCaptureParameter(640, 360, 20),
                VideoEncoding(400_000, 20),
            ),
            CustomVideoPreset(
                VideoCaptureParameter(1280, 720, 20),
                VideoEncoding(800_000, 20),
            ),
        )

        /**
         * Same order as VideoPresets: 5, 15 and 30 fps at 720p.
         */
        private val ScreenPresets: List<VideoPreset> = listOf(
            ScreenSharePresets.H720_FPS5,
            ScreenSharePresets.H720_FPS15,
            ScreenSharePresets.H720_FPS30,
        )

    }

}
