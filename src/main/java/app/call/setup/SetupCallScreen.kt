/*
 * Shows a bottom sheet that previews a call for one chat, lets the user toggle microphone and
 * camera, and starts connecting. Content waits until the view model has both the room and the
 * chat, then swaps a progress placeholder for the setup panel. The panel's toggles go through a
 * permission state, which either writes the result into the view model's enabled flags or records
 * a pending alert. createBinding hosts the Compose tree inside a layout view. onContextAvailable
 * waits for a connected state and a room token, then opens the call activity and pops this sheet.
 */
package app.call.setup

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import app.calls.utils.CallPermission
import app.calls.utils.rememberCallPermissionState
import app.compose.utils.collectAsNullableState
import app.di6.ColorTokens
import app.resources.LayoutIds
import app.di6.StringResIds
import app.resources.ViewIds
import app.images.LoadingAvatar
import app.navigation.BindableScreen
import app.navigation.BottomSheetScreen
import org.koin.core.component.inject
import app.phone.collectFirst
import app.ui.buttons.FilledButton
import app.ui.chips.DelayedProgressIndicator
import app.ui.components.FakeSheetHandle
import app.ui.components.ToggleButton
import calls.screen.alerts.PermissionAlert
import calls.setup.model.setupAction
import calls.setup.model.setupText
import calls.setup.model.setupTitle
import call.room.ConnectionState
import com.belbero.calls.CallActivity
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.Chat
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import org.koin.core.parameter.parametersOf
import ui.theme.AppTheme

class SetupCallScreen(private val chatId: Long) : BottomSheetScreen(bundleOf(ARG_CHAT_ID to chatId)) {

    /**
     * The view model is resolved lazily from Koin with chatId as its parameter, so each screen
     * instance gets one bound to its own chat.
     */
    private val viewModel by inject<SetupCallViewModel> {
        parametersOf(chatId)
    }

    /**
     * Rebuilds the screen from its saved arguments. Bundle.getLong returns 0 when ARG_CHAT_ID is
     * absent, so a bundle missing that key yields chat id 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong(ARG_CHAT_ID))

    @Composable
    fun Content() {
        // Both states start as null until their flows emit. The panel is shown only once neither
        // is null.
        val roomState = viewModel.roomState.collectAsNullableState()
        val chatState = viewModel.chatState.collectAsNullableState()

        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            FakeSheetHandle()
            AnimatedContent(
                targetState = roomState.value to chatState.value,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                // Re-animate only when the panel switches between loading and ready
                contentKey = { it.first != null && it.second != null }
            ) { (room, chat) ->
                if (room != null && chat != null) {
                    SetupCallPanel(room, chat)
                } else {
                    // The placeholder keeps a fixed 128dp height, which gives the sheet a stable
                    // size while data loads.
                    DelayedProgressIndicator(500, Modifier.fillMaxWidth().height(128.dp))
                }
            }
        }
    }

    @Composable
    private fun SetupCallPanel(room: VideoRoom, chat: Chat) {
        val participantsState = viewModel.participants.collectAsNullableState()
        val microphoneState = viewModel.microphoneEnabled.collectAsState()
        val cameraState = viewModel.cameraEnabled.collectAsState()
        // Holds the permission alert waiting to be shown, as the permission plus the status that
        // was requested. Null means no alert is showing.
        val permissionRequestState = remember { mutableStateOf<Pair<CallPermission, Boolean>?>(null) }

        // The first callback stores a permission outcome directly in the matching view-model flag.
        // The second only fills permissionRequestState, which makes the PermissionAlert below
        // appear.
        val permissionState = rememberCallPermissionState(
            { callPermission, status ->
                when (callPermission) {
                    CallPermission.MICROPHONE -> viewModel.microphoneEnabled.value = status
                    CallPermission.CAMERA -> viewModel.cameraEnabled.value = status
                }
            },
            { callPermission, status ->
                permissionRequestState.value = callPermission to status
            }
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Hides the participant avatar when that participant's id equals the chat's
                // interlocutor, so the same person does not appear twice next to the chat avatar.
                // While participants are still null the condition holds, so an avatar with a null
                // image is shown.
                if (chat.interlocutorId != participantsState.value?.id) {
                    LoadingAvatar(
                        image = participantsState.value?.avatarImage(),
                        size = 64.dp,
                        false,
                    )
                }
                LoadingAvatar(
                    image = chat.avatarImage(),
                    size = 64.dp,
                    false,
                )
            }
            // Groups the title and description with the shared SPACING_DP gap, tighter than the
            // 24dp between sections.
            Column(
                verticalArrangement = Arrangement.spacedBy(SPACING_DP.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = room.setupTitle(),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = room.setupText(chat),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SPACING_DP.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggling does not flip microphoneEnabled itself. It asks permissionState,
                    // whose callback writes the flag, so checked always mirrors the view model's
                    // value rather than the tap.
                    ToggleButton(
                        icon = if (microphoneState.value) {
                            ColorTokens.micOnIcon
                        } else {
                            ColorTokens.micOffIcon
                        },
                        text = stringResource(StringResIds.microphoneLabel),
                        checked = microphoneState.value,
                        modifier = Modifier.weight(1f),
                        onCheckedChange = { state ->
                            permissionState.requestPermission(CallPermission.MICROPHONE, state)
                        }
                    )
                    // Works the same way as the microphone toggle, but routes through
                    // CallPermission.CAMERA and cameraEnabled.
                    ToggleButton(
                        icon = if (cameraState.value) {
                            ColorTokens.cameraOnIcon
                        } else {
                            ColorTokens.cameraOffIcon
                        },
                        text = stringResource(StringResIds.cameraLabel),
                        checked = cameraState.value,
                        modifier = Modifier.weight(1f),
                        onCheckedChange = { state ->
                            permissionState.requestPermission(CallPermission.CAMERA, state)
                        }
                    )
                }
                // Pressing the button only starts the connection. Leaving this sheet and opening
                // the call is handled by the collector in onContextAvailable, once the state
                // reaches Connected.
                FilledButton(
                    text = room.setupAction(),
                    modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars),
                    onClick = { viewModel.connect() }
                )
            }
        }
        // Composed after the main column, so the alert appears whenever a request pair is stored.
        // Dismissing it resets the state to null, which removes the alert on the next
        // recomposition.
        permissionRequestState.value?.let { (permission, status) ->
            PermissionAlert(permission, status) {
                permissionRequestState.value = null
            }
        }
    }

    override fun createBinding(): BindableScreen.ScreenBinding {
        return bindLayout(layoutRes = LayoutIds.setupCall) {
            bindView<ComposeView>(viewId = ViewIds.composeView) {
                // The Compose content is placed inside the ComposeView from the setupCall layout
                // and wrapped in AppTheme, so MaterialTheme colors and typography resolve.
                view.setContent {
                    AppTheme {
                        Content()
                    }
                }
                requestHide()
            }
        }
    }

    override fun onContextAvailable(context: Context) {
        mainScope.launch {
            // Suspends until the first Connected value appears in the state flow. The token is
            // read only after that, so the call is never launched before a connection exists.
            viewModel.state.filterIsInstance<ConnectionState.Connected>().collectFirst()
            val roomToken = viewModel.roomTokenState.collectFirst()
            // Passes the chat id together with the roomId taken from the token to the call
            // activity.
            CallActivity.start(context, chatId, roomToken.roomId)
            // Removes this sheet from the router once the call activity has been started.
            router.popController(this@SetupCallScreen)
        }
    }

    private companion object {
        private const val ARG_CHAT_ID = "ARG_CHAT_ID"
        /**
         * An 8dp gap shared by the title and description column and by the row of toggle buttons.
         */
        private const val SPACING_DP = 8
    }
}
