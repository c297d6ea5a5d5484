/*
 * Shows a searchable list of the people in a chat's call, plus a button that copies the call's
 * link. The view model comes from a Koin scope keyed by the chat id, so other screens attached to
 * the same call share it. The toolbar writes the search query into that view model, and the
 * filtered participant list comes back out of it. composeOn shows the content only once the
 * connection state is Connected, and passes that room down through RoomLocal. If this screen
 * created the scope, it closes the scope after the controller is destroyed.
 */
package app.calls.users

import android.os.Bundle
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import com.belbero.model.chat.Chat
import app.R
import app.calls.screen.CallViewModel
import app.extensions.android.copyToClipboard
import app.navigation.ComposableScreen
import app.parcel.UserKeyParcel
import app.ui.buttons.FilledButton
import app.ui.modifiers.debouncedClickable
import call.room.ConnectionState
import com.bluelinelabs.conductor.Controller
import io.livekit.android.compose.local.RoomLocal
import ui.theme.AppTheme
import users.components.ParticipantItem
import users.components.SearchableToolbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Both ids go into the bundle so that the Bundle constructor can rebuild the screen after the
 * controller is restored.
 */
class CallParticipantsScreen(
    private val chatId: Long,
    private val roomId: Long,
) : ComposableScreen(
    bundleOf(
        "ARG_CHAT_ID" to chatId,
        "ARG_ROOM_ID" to roomId
    )
) {
    /**
     * getLong gives 0 for a key that is missing, so a bundle without these entries yields ids of
     * zero.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_CHAT_ID"), bundle.getLong("ARG_ROOM_ID"))

    @Composable
    override fun ComposeContent() {
        // The same state is read here and written back by onQueryChange, so the toolbar and the
        // view model stay in sync.
        val query by viewModelOf.highlightsQuery.collectAsState()
        // Until the flow first emits, the list is empty, so the empty state can show for a moment.
        val participants by viewModelOf.filteredParticipants.collectAsState(emptyList())

        Column {
            // The subtitle counts the filtered list, not all participants, so it changes while a
            // search is typed.
            SearchableToolbar(
                title = stringResource(R.string.add_members),
                subtitle = pluralStringResource(R.plurals.recipients, participants.size, participants.size),
                hint = stringResource(R.string.members_search),
                query = query,
                onQueryChange = {
                    viewModelOf.highlightsQuery.value = it
                },
                onBack = { router.handleBack() },
            )
            // contentKey only distinguishes empty from non-empty. The crossfade therefore runs
            // only when switching between the list and the empty state, while changes inside the
            // list are animated per row by animateItem.
            AnimatedContent(
                targetState = participants to query,
                modifier = Modifier.weight(1f).windowInsetsPadding(WindowInsets.ime),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                contentKey = { (participants, _) -> participants.isEmpty() }
            ) { (participants, showQuery) ->
                if (participants.isNotEmpty()) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by userId so animateItem can follow them, and LazyColumn
                        // requires these keys to be unique.
                        items(
                            participants,
                            key = { it.userId },
                        ) { participant ->
                            ParticipantItem(
                                userTask = participant,
                                modifier = Modifier.animateItem().debouncedClickable {
                                    navigate(UserKeyParcel(participant.userId))
                                },
                            )
                        }
                    }
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // A null query is shown as an empty string inside the clear-search
                        // message.
                        EmptyOrErrorState(
                            R.drawable.icon,
                            R.string.nothing_found_sample,
                            description = stringResource(R.string.clear_search_results, showQuery ?: ""),
                            contentColor = Color.White,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
            }
            Divider(color = MaterialTheme.colorScheme.outline)
            Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                // The navigation-bar inset is applied inside the padding, so the button stays
                // above the system bar.
                FilledButton(
                    textRes = R.string.show_call_link,
                    iconRes = R.drawable.copy_link,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .windowInsetsPadding(WindowInsets.navigationBars),
                    onClick = { copyCallLink() },
                )
            }
        }
    }

    // Copies the link to this chat's call to the clipboard.
    private fun copyCallLink(): Job = mainScope.launch {
        // If the view is already detached, the coroutine returns without copying anything.
        val context = view?.context ?: return@launch
        // This suspends until chatState has a value. For a chat id of 42, the copied text is the
        // prefix string followed by "chat/42/call".
        val chat = viewModelOf.chatState.awaitFirst()
        context.copyToClipboard(
            "${context.getString(R.string.show_participants_prefix)}chat/${chat.id}/call",
            R.string.call_link_copied,
        )
    }

    override fun composeOn(view: ComposeView) {
        view.setContent {
            AppTheme {
                // Until the flow emits, the state starts as Connecting, so nothing but the
                // background is drawn.
                val connectionState by viewModelOf.connectionState.collectAsState(ConnectionState.Connecting)
                // The content is composed only while connected, because it needs RoomLocal.
                // Otherwise only the surface background shows.
                Box(modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
                    (connectionState as? ConnectionState.Connected)?.let { connected ->
                        CompositionLocalProvider(RoomLocal provides connected.room) {
                            ComposeContent()
                        }
                    }
                }
            }
        }
    }

    // The view model lives in a scope shared by everything attached to this chat's call.
    private fun getOrCallViewModel(): CallViewModel {
        // One scope per chat, so chat 7 gives "call:7" and every screen for that chat reaches the
        // same scope.
        val scopeId = "call:$chatId"
        // The cleanup listener is added only when this screen is about to create the scope. A
        // screen that reuses an existing scope never closes it.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(CallControllerCleanup(scopeId))
        }
        val scope = getKoin().getOrCreateScope(
            scopeId,
            named(CallViewModel::class.java.name)
        )
        // chatId and roomId are passed as parameters for building the CallViewModel inside this
        // scope.
        return scope.get(
            CallViewModel::class,
            qualifier = null,
            parameters = { parametersOf(chatId, roomId) },
        )
    }

    /**
     * It is an inner class so it can reach getKoin from the enclosing screen.
     */
    private inner class CallControllerCleanup(private val scopeId: String) : Controller.LifecycleListener() {
        override fun postDestroy(controller: Controller) {
            // getScopeOrNull makes this do nothing if the scope has already been closed.
            getKoin().getScopeOrNull(scopeId)?.close()
        }
    }

    /**
     * The lazy has no synchronization. The first read, which may also register the cleanup
     * listener, happens in composition or in the mainScope coroutine.
     */
    private val viewModelOf by lazy(LazyThreadSafetyMode.NONE) { getOrCallViewModel() }

    companion object
}
