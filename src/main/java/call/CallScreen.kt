/*
 * Shows a live call as a navigation screen. The composed view waits for the view model's
 * connection to reach Connected, then wraps the call UI in a room scope so it can read the room
 * and the local participant. The call UI keeps a layout mode that is empty until the room
 * connects, then starts as grid and moves between grid, speaker focus and pinned focus through
 * toolbar and tile callbacks; speaker focus hides both bars and goes full screen. Attach and
 * detach flip a visibility flow that gates the back handler, and they set the window's status bar
 * look and its keep-screen-on flag. Bottom sheets offer audio outputs and call options, including
 * a debug overlay switch that reaches the UI through a composition local.
 */
package call

import ui.bottomsheet.BottomSheetActions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import audio.AudioDeviceRow
import call.room.ConnectionState
import call.room.LayoutMode
import calls.R
import app.calls.utils.CallPermission
import app.calls.utils.SetActivityFullScreen
import app.calls.utils.enterPipMode
import app.calls.utils.findOrCreateParticipantState
import app.calls.utils.rememberIsInPipMode
import app.calls.utils.pipOnLeave
import app.calls.utils.rememberCallPermissionState
import app.calls.utils.rememberScreenSharingHelper
import screen.call.components.CallToolbar
import callui.ParticipantsLayout
import com.bluelinelabs.conductor.Controller
import com.twilio.audioswitch.AudioDevice
import app.call.controls.CallControls
import app.call.stats.DebugEnabled
import kotlinx.coroutines.flow.first
import app.compose.utils.collectAsNullableState
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.compose.local.RoomLocal
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import app.calls.users.CallParticipantsScreen
import calls.screen.alerts.PermissionAlert
import app.calls.layout.PipLayout
import app.calls.livekit.RoomScope
import app.calls.livekit.localParticipant as rememberLocalParticipant
import roomui.rememberParticipantTiles
import app.navigation.ComposableScreen
import app.navigation.pushController
import ui.bottomsheet.actions.SheetSection
import ui.theme.AppTheme
import deeplink.ThreadChatDeeplink
import loaders.chat.UserTask
import app.calls.screen.CallViewModel

/**
 * The ids are also written to the arguments bundle under the companion keys, so the bundle
 * constructor can rebuild the same screen.
 */
class CallScreen(private val chatId: Long, private val roomId: Long) :
    ComposableScreen(bundleOf(ARG_CHAT_ID to chatId, ARG_ROOM_ID to roomId)) {

    /**
     * Bundle.getLong gives 0 for an absent key, so a bundle without these keys yields ids of 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong(ARG_CHAT_ID), bundle.getLong(ARG_ROOM_ID))

    /**
     * True only between onAttach and onDetach; ComposeContent reads it to enable the back handler
     * only while the view is attached.
     */
    private val isVisible = MutableStateFlow(false)

    /**
     * Flipped by the call options sheet and collected in composeOn, where it becomes the
     * DebugEnabled value; getIsToggleOn exposes the same flow, so outside writes also switch the
     * overlay.
     */
    private val isToggleOn = MutableStateFlow(false)

    // The view model lives in a Koin scope tied to this call; the scope is closed once the screen is destroyed
    private val viewModel: CallViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The scope id holds only chatId, so two screens for the same chat with different roomId
        // values share one scope.
        val scopeId = "call:$chatId"
        // The close listener is added only by the controller that finds no scope yet; a screen
        // that reuses an existing scope leaves closing it to the first one.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // The scope is named after the CallViewModel class, and chatId and roomId are passed as
        // definition parameters.
        getKoin().getOrCreateScope(scopeId, named(CallViewModel::class.java.name))
            .get(CallViewModel::class, null) { parametersOf(chatId, roomId) }
    }

    fun getIsToggleOn(): MutableStateFlow<Boolean> = isToggleOn

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val room = RoomLocal.current
        // Starts as an empty list, so tiles and the options sheet see no participants until the
        // first emission.
        val participants by viewModel.participants.collectAsState(initial = emptyList())
        val chat by viewModel.chat.collectAsNullableState()
        val videoRoom by viewModel.videoRoom.collectAsNullableState()
        val participantCount by viewModel.participantCount.collectAsState()
        val isAppVisible by isVisible.collectAsState()

        val coroutineScope = rememberCoroutineScope()
        val localParticipant = rememberLocalParticipant()
        val tiles = rememberParticipantTiles(participants)

        // The early return skips the remembered state below while in picture-in-picture, so that
        // state is dropped; on return, layout is rebuilt (grid if the room is connected) and any
        // pending alert is gone.
        if (rememberIsInPipMode()) {
            PipLayout(tiles, Modifier.fillMaxSize())
            return
        }

        // Holds the permission and the wanted on/off state when the requester cannot simply grant;
        // non-null shows PermissionAlert at the end.
        var pendingPermission by remember { mutableStateOf<Pair<CallPermission, Boolean>?>(null) }

        // Runs once the permission is available: it applies the wanted state, then tells the view
        // model so its Bluetooth handling can follow.
        fun requestMicOrCamera(permission: CallPermission, unmute: Boolean) {
            coroutineScope.launch {
                when (permission) {
                    CallPermission.MICROPHONE -> localParticipant.setMicrophoneEnabled(unmute)
                    CallPermission.CAMERA -> localParticipant.setCameraEnabled(unmute)
                }
                viewModel.onBluetoothPermissionGranted()
            }
        }

        // The first callback applies the change; the second only stores the pair, which triggers
        // the alert.
        val permissionRequester = rememberCallPermissionState(
            ::requestMicOrCamera,
            { permission, value -> pendingPermission = permission to value },
        )

        // A null intent turns sharing off with no params; a non-null one turns it on with capture
        // params built from that intent.
        fun launchScreenShare(projectionResult: Intent?) {
            coroutineScope.launch {
                localParticipant.setScreenShareEnabled(
                    projectionResult != null,
                    projectionResult?.let { ScreenCaptureParams(it) },
                )
            }
        }

        val screenShareHelper = rememberScreenSharingHelper(::launchScreenShare)

        // Keyed on room, so a new room resets it. It is null until connected; the toolbar then
        // shows GridLayout as a fallback and its back action does nothing.
        var layout by remember(room) {
            mutableStateOf<LayoutMode?>(if (room.state == Room.State.CONNECTED) LayoutMode.GridLayout else null)
        }
        // Speaker focus gives false, which hides toolbar and controls; grid, pinned focus and null
        // give true.
        val controlsVisible by remember(layout) {
            derivedStateOf { layout !is LayoutMode.SpeakerFocus }
        }

        // Catches rooms that connect after the first composition. If the room was already
        // connected, layout started as grid and this keeps waiting for a later Connected event.
        LaunchedEffect(Unit) {
            room.events.events.filterIsInstance<RoomEvent.Connected>().first()
            layout = LayoutMode.GridLayout
        }

        // Back enters picture-in-picture only while the view is attached; otherwise the default
        // back handling applies.
        BackHandler(isAppVisible) { enterPipMode(context) }
        SetActivityFullScreen(layout is LayoutMode.SpeakerFocus)

        Column(modifier = Modifier.pipOnLeave()) {
            AnimatedVisibility(
                visible = controlsVisible,
                enter = fadeIn() + expandVertically(expandFrom = Alignment.Top),
                exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Top),
            ) {
                CallToolbar(
                    layout ?: LayoutMode.GridLayout,
                    chat?.name ?: "",
                    videoRoom?.startedAt,
                    participantCount,
                    {
                        // Grid leaves to picture-in-picture; speaker focus steps back to pinned
                        // focus on the same participant; pinned focus returns to grid.
                        when (val current = layout) {
                            LayoutMode.GridLayout -> enterPipMode(context)
                            is LayoutMode.SpeakerFocus -> layout = LayoutMode.PinnedFocus(current.focused)
                            is LayoutMode.PinnedFocus -> layout = LayoutMode.GridLayout
                            null -> Unit
                        }
                    },
                    { openThread() },
                    {
                        // The sheet's choice starts capture, whose result arrives in
                        // launchScreenShare, or stops sharing.
                        showCallOptions(
                            context,
                            participants.findOrCreateParticipantState(localParticipant),
                            localParticipant.isScreenShareEnabled,
                        ) { enabled ->
                            if (enabled) {
                                screenShareHelper.startCapture()
                            } else {
                                screenShareHelper.stopSharing()
                            }
                        }
                    },
                    {
                        (layout as? LayoutMode.FocusLayout)?.let {
                            // Acts only when the current layout is a FocusLayout; in grid or
                            // before connect the tap does nothing.
                            layout = LayoutMode.SpeakerFocus(it.focused)
                        }
                    },
                )
            }

            // The participant layout can replace the mode through its callback, and it takes all
            // height the two bars leave.
            ParticipantsLayout(layout, { layout = it }, tiles, Modifier.weight(1f))

            AnimatedVisibility(
                visible = controlsVisible,
                enter = fadeIn() + expandVertically(expandFrom = Alignment.Bottom),
                exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Bottom),
            ) {
                // The handler is read when the controls compose, and the audio sheet uses that
                // instance.
                val audioHandler = RoomLocal.current.audioHandler as AudioSwitchHandler
                // The controls pass the state at the tap: the request is for the other one.
                CallControls(
                    { enabled -> permissionRequester.requestPermission(CallPermission.MICROPHONE, !enabled) },
                    { enabled -> permissionRequester.requestPermission(CallPermission.CAMERA, !enabled) },
                    {
                        // After a device is chosen, the view model is told so it can react to the
                        // new output.
                        audioDevices(
                            context,
                            audioHandler.selectedAudioDevice,
                            audioHandler.availableAudioDevices,
                        ) { device ->
                            audioHandler.selectDevice(device)
                            viewModel.onAudioDeviceChanged()
                        }
                    },
                    { viewModel.leave() },
                    Modifier.fillMaxWidth(),
                )
            }
        }

        // Dismissing the alert clears the pair, which removes it on the next composition.
        pendingPermission?.let { (permission, enabled) ->
            PermissionAlert(permission, enabled, { pendingPermission = null })
        }
    }

    override fun composeOn(view: ComposeView) {
        view.setContent {
            AppTheme(true) {
                // Until the flow reports Connected, only the background box is drawn and
                // ComposeContent is never called.
                val connection by viewModel.connection.collectAsState(initial = ConnectionState.Connecting)
                val audioEnabled by viewModel.audioEnabled.collectAsState()
                val videoEnabled by viewModel.videoEnabled.collectAsState()
                val debugOverlay by isToggleOn.collectAsState()

                CompositionLocalProvider(DebugEnabled provides debugOverlay) {
                    Box(Modifier.background(MaterialTheme.colorScheme.background)) {
                        (connection as? ConnectionState.Connected)?.let { connected ->
                            RoomScope(connected.room, audioEnabled, videoEnabled) { ComposeContent() }
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Enables the picture-in-picture back handler in ComposeContent.
        isVisible.value = true

        val activity = activity
        if (activity != null) {
            // False here and true in onDetach, so leaving the call always restores light status
            // bars whatever the prior setting.
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .isAppearanceLightStatusBars = false
            // Keeps the display on while the call view is attached; onDetach clears the flag.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        isVisible.value = false

        val activity = activity
        if (activity != null) {
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .isAppearanceLightStatusBars = true
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Builds a new sheet on each call, one row per device, marking the row equal to selected; a
     * tap dismisses the sheet before onSelect runs.
     */
    fun audioDevices(
        context: Context,
        selected: AudioDevice?,
        devices: List<AudioDevice>,
        onSelect: (AudioDevice) -> Unit,
    ) {
        val sheet = BottomSheetActions(context, {}, SheetSection.NONE, true)
        sheet.title(R.string.audio_output)
        devices.forEachIndexed { _, device ->
            sheet.customAction {
                AudioDeviceRow(device, device == selected, {
                    sheet.dismiss()
                    onSelect(device)
                })
            }
        }
        // The sheet is created just above, so it is shown unless its constructor already showed
        // it.
        if (!sheet.isShowing) {
            sheet.show()
        }
    }

    fun showCallOptions(
        context: Context,
        user: UserTask,
        isSharingScreen: Boolean,
        onScreenShare: (Boolean) -> Unit,
    ) {
        val sheet = BottomSheetActions(context, {}, SheetSection.NONE, true)
        sheet.title(R.string.call_options)
        // Opens the participant list for the same chat and room on this screen's router.
        sheet.action(R.drawable.ic_participants, R.string.participants, onClick = {
            router.pushController(CallParticipantsScreen(chatId, roomId))
        })
        if (isSharingScreen) {
            sheet.action(R.drawable.ic_stop_screen_share, R.string.stop_screen_sharing, onClick = {
                onScreenShare(false)
            })
        } else {
            sheet.action(R.drawable.ic_screen_share, R.string.share_screen, onClick = {
                onScreenShare(true)
            })
        }
        // The debug overlay toggle is offered in builds with debug tools or to members of one specific company
        if (context.resources.getBoolean(R.bool.debug_tools) || user.replayCache.lastOrNull()?.companyId == 16019L) {
            // Flips isToggleOn, which composeOn collects. The check above reads only the latest
            // cached user value, so with an empty cache only the debug_tools flag shows this
            // entry.
            sheet.action(R.drawable.ic_debug, R.string.debug_overlay, onClick = {
                isToggleOn.value = !isToggleOn.value
            })
        }
        if (!sheet.isShowing) {
            sheet.show()
        }
    }

    fun openThread() {
        // Any missing room or thread field ends the call silently; this chat's id goes last in the
        // deeplink.
        val room = viewModel.videoRoom.value ?: return
        val threadId = room.threadId ?: return
        val threadMessageId = room.threadMessageId ?: return
        val threadChatId = room.threadChatId ?: return
        navigate(ThreadChatDeeplink(threadId, threadMessageId, threadChatId, chatId))
    }

    companion object {
        /**
         * The primary constructor writes these keys and the bundle constructor reads them, so both
         * must keep the same names.
         */
        private const val ARG_CHAT_ID = "ARG_CHAT_ID"
        private const val ARG_ROOM_ID = "ARG_ROOM_ID"
    }
}
