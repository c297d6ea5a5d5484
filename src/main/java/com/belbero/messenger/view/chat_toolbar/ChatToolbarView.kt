/*
 * Draws the chat screen's top bar as a Compose view hosted inside the Android view hierarchy.
 * Callers push data in through the setters, or through the Binder2 extensions, which store click
 * callbacks and map a ViewState flow to the accessible flag. Each setter writes a Compose state,
 * so only the parts of Content that read that state recompose. Content chooses between a
 * pinned-messages layout, a thread layout and a plain chat layout. Every layout passes its title
 * content through renderIfAccessible, which swaps in a no-access label while accessible is false.
 */
package com.belbero.messenger.view.chat_toolbar

import bindings.Binder2
import kotlinx.coroutines.flow.Flow
import app.state.ViewState
import android.content.Context
import android.util.AttributeSet
import android.view.ViewOutlineProvider
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.Chat
import com.belbero.model.folder.FolderChat
import com.belbero.model.user.User
import app.message.task.MembersData
import app.message.task.PinnedData
import app.ui.modifiers.debouncedClickable
import app.compose.utils.IconButton
import app.resources.I18n
import app.resources.R
import app.phone.scaleByDensity
import ui.theme.AppTheme
import ui.theme.bodyNormal
import app.ui.compose.SimpleAppbar
import app.images.LoadingAvatar

fun Binder2<ChatToolbarView>.bindAccessible(
    chatState: Flow<out ViewState>,
) {

    // Only AccessDenied and Error switch the toolbar to its no-access look. Any other state sets
    // the flag back to true, so a later good state restores the normal content.
    bind(chatState) {
        view.setAccessible(
            it !is ViewState.AccessDenied && it !is ViewState.Error
        )
    }

}

/**
 * This binder and the ones below only assign a field on the view and observe nothing. Calling one
 * again replaces the earlier callback.
 */
fun Binder2<ChatToolbarView>.bindLongClick(
    block: () -> Unit,
) {
    view.onLongClick = block
}

fun Binder2<ChatToolbarView>.bindClick(
    block: () -> Unit,
) {
    view.onClick = block
}

fun Binder2<ChatToolbarView>.bindSpanClick(
    onClick: (span: Any, chatId: String) -> Unit,
    onLongClick: (span: Any, chatId: String) -> Unit,
) {
    view.onSpanClick = onClick
    view.onSpanLongClick = onLongClick
}

fun Binder2<ChatToolbarView>.bindParentMessageClick(
    block: () -> Unit,
) {
    view.onParentMessageClick = block
}

fun Binder2<ChatToolbarView>.bindPinbarClick(
    block: () -> Unit,
) {
    view.onPinbarClick = block
}

fun Binder2<ChatToolbarView>.bindPinsActionClick(
    block: () -> Unit,
) {
    view.onPinsActionClick = block
}

fun Binder2<ChatToolbarView>.bindBackClick(
    block: () -> Unit,
) {
    view.onBackClick = block
}

fun Binder2<ChatToolbarView>.bindInfoClick(
    block: () -> Unit,
) {
    view.onInfoClick = block
}

fun Binder2<ChatToolbarView>.bindAvatarClick(
    block: () -> Unit,
) {
    view.onAvatarClick = block
}

fun Binder2<ChatToolbarView>.bindCallClick(
    block: () -> Unit,
) {
    view.onCallClick = block
}

fun Binder2<ChatToolbarView>.bindThreadMembersClick(
    block: () -> Unit,
) {
    view.onThreadMembersClick = block
}

fun Binder2<ChatToolbarView>.bindChatHiddenClick(
    block: () -> Unit,
) {
    view.onChatHiddenClick = block
}

class ChatToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AbstractComposeView(context, attrs, defStyleAttr) {

    /**
     * Every field here is a Compose state, so a write through its setter recomposes whatever part
     * of Content read it.
     */
    private val _typers = mutableStateOf(listOf<String>())
    /**
     * Used as a string resource id by ThreadChatSubtitle. In the thread layout, null falls back to
     * the default thread subtitle.
     */
    private val _networkState = mutableStateOf<Int?>(null)
    private val _chat = mutableStateOf<Chat?>(null)
    private val _folderChat = mutableStateOf<FolderChat?>(null)
    private val _videoRoom = mutableStateOf<VideoRoom?>(null)
    private val _membersCount = mutableStateOf<Int?>(null)
    private val _user = mutableStateOf<User?>(null)
    private val _online = mutableStateOf<Boolean?>(null)
    private val _pinnedData = mutableStateOf<PinnedData?>(null)
    /**
     * The subtitle is recomputed only when one of the six states it reads changes, and
     * ToolbarSubtitle.create decides its content. Folder chat, video room and pinned data never
     * affect it.
     */
    private val _subtitle: State<ToolbarSubtitle> = derivedStateOf {
        ToolbarSubtitle.create(
            chat = _chat.value,
            user = _user.value,
            online = _online.value,
            membersCount = _membersCount.value,
            typers = _typers.value,
            networkState = _networkState.value
        )
    }

    /**
     * In the thread layout, true hides the members indicator.
     */
    private val _showingThreadMembers = mutableStateOf(false)
    private val _threadMembers = mutableStateOf<MembersData?>(null)
    /**
     * _thread and _pinned together choose the layout in Content.
     */
    private val _thread = mutableStateOf(false)
    private val _pinned = mutableStateOf(false)
    /**
     * Starts as true, so real content shows before any ViewState arrives.
     */
    private val _accessible = mutableStateOf(true)
    /**
     * Each callback defaults to a no-op, so clicks made before binding do nothing. All the
     * composables call these fields through wrapping lambdas, which means a later assignment takes
     * effect without recomposition.
     */
    internal var onBackClick: () -> Unit = { }
    internal var onAvatarClick: () -> Unit = { }
    internal var onInfoClick: () -> Unit = { }
    internal var onCallClick: () -> Unit = { }
    internal var onThreadMembersClick: () -> Unit = { }
    internal var onParentMessageClick: () -> Unit = { }

    internal var onClick: () -> Unit = { }
    internal var onLongClick: () -> Unit = { }
    internal var onChatHiddenClick: () -> Unit = { }
    internal var onPinsActionClick: () -> Unit = { }
    internal var onPinbarClick: () -> Unit = { }
    /**
     * Receives the span object and the String that the Pinbar reports for a tapped or long-pressed
     * span.
     */
    internal var onSpanClick: (span: Any, text: String) -> Unit = { _, _ -> }
    internal var onSpanLongClick: (span: Any, text: String) -> Unit = { _, _ -> }

    fun isAccessible(): Boolean = _accessible.value
    fun isShowingThreadMembers(): Boolean = _showingThreadMembers.value
    fun isThread(): Boolean = _thread.value
    fun isPinned(): Boolean = _pinned.value

    fun setAccessible(value: Boolean) {
        _accessible.value = value
    }

    fun setThread(value: Boolean) {
        _thread.value = value
    }

    fun setPinned(value: Boolean) {
        _pinned.value = value
    }

    fun setTypers(list: List<String>) {
        _typers.value = list
    }

    fun setNetworkState(state: Int?) {
        _networkState.value = state
    }

    fun setChat(chat: Chat?) {
        _chat.value = chat
    }

    fun setFolderChat(chat: FolderChat?) {
        _folderChat.value = chat
    }

    fun getVideoRoom(): VideoRoom? = _videoRoom.value

    fun setVideoRoom(room: VideoRoom?) {
        _videoRoom.value = room
    }

    fun getUser(): User? = _user.value

    fun setUser(user: User?) {
        _user.value = user
    }

    fun getChat(): Chat? = _chat.value

    fun getFolderChat(): FolderChat? = _folderChat.value

    fun getMembersCount(): Int? = _membersCount.value

    fun setMembersCount(count: Int?) {
        _membersCount.value = count
    }

    fun getNetworkState(): Int? = _networkState.value

    fun getTypers(): List<String> = _typers.value

    fun getOnline(): Boolean? = _online.value

    fun setOnline(online: Boolean?) {
        _online.value = online
    }

    fun getPinnedData(): PinnedData? = _pinnedData.value

    fun setPinnedData(data: PinnedData?) {
        _pinnedData.value = data
    }

    fun getThreadMembers(): MembersData? = _threadMembers.value

    fun setThreadMembers(members: MembersData?) {
        _threadMembers.value = members
    }

    fun setShowingThreadMembers(value: Boolean) {
        _showingThreadMembers.value = value
    }

    /**
     * Gives the view a small elevation, 1 scaled by display density, with a rectangular outline
     * from its bounds, so the platform casts a shadow. With clipToOutline off, children are not
     * clipped to that outline.
     */
    init {
        elevation = 1F.scaleByDensity(resources.displayMetrics.density)
        clipToOutline = false
        outlineProvider = ViewOutlineProvider.BOUNDS
    }

    /**
     * The composition is not created on attach, so AbstractComposeView defers it until the view is
     * measured or createComposition is called.
     */
    override val shouldCreateCompositionOnAttachedToWindow: Boolean = false

    @Composable
    override fun Content() {
        AppTheme {
            // The order of these branches decides precedence: when both pinned and thread are
            // true, the pinned layout is shown.
            when {
                _pinned.value -> renderPinnedToolbar()
                _thread.value -> renderThreadChatToolbar()
                else -> renderPlainChatToolbar()
            }
        }
    }

    /**
     * The content key is only the accessible flag. A change to value alone therefore updates the
     * content in place with no transition, and only a flip of accessibility animates to or from
     * the no-access label. For example, value going from A to B while accessible stays true swaps
     * instantly, while accessible going from true to false runs the transition.
     */
    @Composable
    fun <T> renderIfAccessible(
        value: T,
        content: @Composable (T) -> Unit,
    ) {
        AnimatedContent(
            targetState = value to _accessible.value,
            contentKey = { it.second }
        ) {
            // The pair is destructured from the lambda parameter rather than read from
            // _accessible. This lets outgoing content keep rendering its own old pair while the
            // transition runs.
            val (target, accessible) = it
            when {
                accessible -> content(target)
                else -> {
                    Text(
                        text = stringResource(I18n.toolbar_no_access),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyNormal
                    )
                }
            }
        }
    }

    @Composable
    fun renderPinnedToolbar() {
        // This layout shows the pinned count as its title and has no actions. Back is its only
        // click.
        SimpleAppbar(
            content = {
                renderIfAccessible(_pinnedData.value) { pinned ->
                    ChatToolbarComposables.titleContent(pinned)
                }
            }, onNavigationClick = {
                onBackClick()
            },
            modifier = Modifier
        )
    }

    @Composable
    fun renderPlainChatToolbar() {
        Column {
            SimpleAppbar(content = {
                renderIfAccessible(_chat.value to _folderChat.value) { (chat, folderChat) ->
                    Column {
                        Row {
                            // The first non-null avatarImage() among user, chat and folder chat is
                            // used, and the image is null when none of them has one. _user is read
                            // directly rather than from the animated pair, so a change of user
                            // updates the avatar without a transition.
                            LoadingAvatar(
                                image = (_user.value?.avatarImage() ?: chat?.avatarImage()
                                ?: folderChat?.avatarImage()),
                                size = 36.dp,
                                modifier = Modifier.debouncedClickable(onClick = { onAvatarClick() })
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Column {
                                PlainChatTitle(chat, folderChat)
                                Spacer(modifier = Modifier.height(2.dp))
                                // Reading _subtitle.value here subscribes this spot to the derived
                                // state, so it recomposes only when the computed subtitle changes.
                                PlainChatSubtitle(_subtitle.value)
                            }
                        }
                    }
                }
            }, actions = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The call button stays visible for archived chats only while a call is running
                    AnimatedVisibility(
                        visible = (_chat.value == null || _chat.value?.archived == false ||
                                _videoRoom.value?.isInProgress == true) && _accessible.value,
                        modifier = Modifier.align(Alignment.CenterVertically)
                    ) {
                        // With no video room, the button gets false and a null member count.
                        CallButton(
                            callInProgress = _videoRoom.value?.isInProgress ?: false,
                            amountInCall = _videoRoom.value?.currentMembersCount,
                            onClick = { onCallClick() }
                        )
                    }
                    // The info action hides together with the rest of the content when access is
                    // lost.
                    AnimatedVisibility(visible = _accessible.value) {
                        // Like the wrapping lambdas used elsewhere, this always calls the current
                        // onInfoClick value, so a later reassignment takes effect at once.
                        IconButton(
                            icon = R.drawable.ic_info,
                            onClick = { onInfoClick() }
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                }
            }, onNavigationClick = {
                onBackClick()
            }, modifier = Modifier.debouncedClickable(
                onLongClick = { onLongClick() },
                onClick = { onClick() }
            ))

            // The banner slides in from above when the chat's hidden flag turns true, and a null
            // chat counts as not hidden. The full-width Spacer is composed in both states, so the
            // not-hidden state is an empty strip.
            AnimatedContent(
                targetState = _chat.value?.hidden ?: false,
                transitionSpec = {
                    slideInVertically { -it } togetherWith slideOutVertically { -it }
                }
            ) { hidden ->
                if (hidden) {
                    ChatHiddenBanner(onClick = { onChatHiddenClick() })
                }
                Spacer(modifier = Modifier.fillMaxWidth())
            }
            // The divider shows only when the pinbar below can show and the chat is not hidden.
            // For example, with accessible true, pinnedData set and chat null, it is visible,
            // because null != true holds.
            AnimatedVisibility(
                visible = _accessible.value && _pinnedData.value != null && _chat.value?.hidden != true
            ) {
                HorizontalDivider()
            }
            // contentKey reduces the pair to whether a pinbar is shown. A new pinnedData arriving
            // while the pinbar is already shown updates it in place, and only showing or hiding
            // runs the 80 ms slide.
            AnimatedContent(
                targetState = _pinnedData.value to _accessible.value,
                transitionSpec = {
                    slideInVertically(tween(80)) { -it } togetherWith slideOutVertically(tween(80)) { -it }
                },
                contentKey = { it.first != null && it.second }
            ) { (pinned, accessible) ->
                if (pinned != null && accessible) {
                    // Each callback is wrapped in a lambda so that the current field value is
                    // called at click time.
                    Pinbar(
                        pinnedData = pinned,
                        onPinbarClick = { onPinbarClick() },
                        onActionClick = { onPinsActionClick() },
                        onSpanClick = { s, t -> onSpanClick(s, t) },
                        onSpanLongClick = { s, t -> onSpanLongClick(s, t) }
                    )
                }
                Spacer(modifier = Modifier.fillMaxWidth())
            }
        }
    }

    @Composable
    fun renderThreadChatToolbar() {
        // Passing Unit as the value means only a change in accessibility animates the title block.
        SimpleAppbar(
            content = {
                renderIfAccessible(Unit) {
                    Column(
                        modifier = Modifier.padding(start = 24.dp)
                    ) {
                        Text(
                            text = stringResource(I18n.toolbar_thread_title),
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyNormal
                        )
                        // The network state doubles as the subtitle's string resource id.
                        ThreadChatSubtitle(
                            typers = _typers.value,
                            subtitleRes = _networkState.value
                        )
                    }
                }
            },

            onNavigationClick = {
                onBackClick()
            }, actions = {
                AnimatedVisibility(visible = _accessible.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Keyed on the showing flag only, so new member data updates the indicator
                        // in place. The indicator animates away while the members list is showing.
                        AnimatedContent(
                            targetState = _threadMembers.value to _showingThreadMembers.value,
                            contentKey = { (_, showing) -> showing }
                        ) {
                            val (members, showing) = it
                            if (!showing) {
                                MembersIndicator(members, { onThreadMembersClick() })
                            }
                        }
                        IconButton(
                            icon = R.drawable.ic_chat_list,
                            onClick = { onParentMessageClick() }
                        )
                        IconButton(
                            icon = R.drawable.ic_info,
                            onClick = { onInfoClick() }
                        )
                    }
                }
            },
            modifier = Modifier
        )
    }
}
