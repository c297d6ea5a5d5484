/*
 * Turns chat, thread, owner, permissions and message-list signals into one ViewState for the chat
 * screen, with a smaller variant for the pinned-messages screen. Each producer combines its input
 * flows and passes every Result through pickLatestResult against the value it kept from the
 * previous run, held in local vars captured by the combine lambda. Those vars belong to one
 * returned StateFlow and persist across its emissions. A state is then chosen by priority: access
 * denied, other errors, loading, and finally the concrete screen kind. Both producers share their
 * result eagerly in the given scope, starting from Loading.
 */
package app.messenger.component

import app.state.ViewState
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.chat.isPlainChat
import com.belbero.model.chat.isThreadChat
import com.belbero.model.thread.Thread
import com.belbero.model.user.User
import datapoint.Result
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import logging.LogLevel
import logging.LogTags
import logging.LoggerHolder
import ui.list.ListState

/**
 * On-demand thread chats get their state from the message list alone, while all other chats go
 * through the error, loading and membership checks. Each final non-loading branch awaits
 * draftsInitialized, which suspends the transform so that state is not emitted until drafts are
 * ready.
 */
internal fun produceChatState(
    scope: CoroutineScope,
    chatParameters: ChatParameters,
    draftsInitialized: Deferred<Unit?>,
    chatResultFlow: Flow<Result<Chat>>,
    threadResultFlow: Flow<Result<Thread?>>,
    userResultFlow: Flow<Result<User>>,
    permissionsFlow: Flow<Result<ChatPermissions>>,
    messagesStateFlow: Flow<ListState>,
): StateFlow<ViewState> {
    // Each var holds the last result picked for its flow and is null before the first combine run,
    // so pickLatestResult passes the first value through unchanged.
    var previousChat: Result<Chat>? = null
    var previousThread: Result<Thread?>? = null
    var previousOwner: Result<User>? = null
    var previousPermissions: Result<ChatPermissions>? = null

    // Set on the first combine run and read afterwards by filterNot; filterNot sees only emitted
    // values, and those come after the transform has set it.
    var isOnDemandThreadChat: Boolean? = null

    // combine emits only after all five flows have emitted at least once. The chat, permissions
    // and owner flows start with Loading: for an on-demand thread chat they wait for a chat id
    // that its first comment makes, and only the message list decides its state.
    return combine(
        chatResultFlow.onStart { emit(Result.Loading()) },
        threadResultFlow,
        permissionsFlow.onStart { emit(Result.Loading()) },
        messagesStateFlow,
        userResultFlow.onStart { emit(Result.Loading()) }
    ) { chat, thread, permissions, listState, owner ->

        if (isOnDemandThreadChat == null) {
            isOnDemandThreadChat = chatParameters.isOnDemandThreadChat()
        }

        val currentChat = pickLatestResult(chat, previousChat)
        previousChat = currentChat

        val currentThread = pickLatestResult(thread, previousThread)
        previousThread = currentThread

        val currentOwner = pickLatestResult(owner, previousOwner)
        previousOwner = currentOwner

        val currentPermissions = pickLatestResult(permissions, previousPermissions)
        previousPermissions = currentPermissions

        // The lazy delegates postpone the !! until a branch reads them; those branches come only
        // after the Loading check has confirmed that chat and permissions data exist, and that
        // owner data exists for a personal chat.
        val chat by lazy { currentChat.data!! }
        val owner by lazy { currentOwner.data!! }
        val permissions by lazy { currentPermissions.data!! }

        // Write access depends on the chat kind from chatParameters: plain chats need
        // writeMessages, thread chats need writeThreadMessages, and any other kind yields false.
        val canWriteMessages by lazy {
            (permissions.writeMessages && chatParameters.isPlainChat())
                    || (permissions.writeThreadMessages && chatParameters.isThreadChat())
        }

        // Branch order matters because the first match wins; the on-demand checks come first, so
        // errors on the other flows never affect such a chat.
        val state = when {
            chatParameters.isOnDemandThreadChat() && listState == ListState.LOADING -> {
                ViewState.Loading
            }

            chatParameters.isOnDemandThreadChat() && listState == ListState.ERROR -> {
                ViewState.Error
            }

            chatParameters.isOnDemandThreadChat() -> {
                // The flag is true only when the list is EMPTY; LOADING and ERROR were taken by
                // the two branches above.
                ViewState.MemberOrEditor(listState == ListState.EMPTY)
            }

            else -> {
                val isThreadFlowHasErrorFlag = currentThread is Result.Error
                val isChatFlowHasErrorFlag = currentChat is Result.Error
                val isOwnerFlowHasErrorFlag = currentOwner is Result.Error
                val isPermissionsFlowHasErrorFlag = currentPermissions is Result.Error

                // A 403 ResponseException on any of the four results counts as access denied. This
                // is checked before generic errors, so a chat Error with 403 together with a list
                // ERROR gives AccessDenied, not Error.
                val isAccessDenied =
                    currentThread is Result.Error && (currentThread.error as? ResponseException)?.response?.status == HttpStatusCode.Forbidden
                            || currentChat is Result.Error && (currentChat.error as? ResponseException)?.response?.status == HttpStatusCode.Forbidden
                            || currentOwner is Result.Error && (currentOwner.error as? ResponseException)?.response?.status == HttpStatusCode.Forbidden
                            || currentPermissions is Result.Error && (currentPermissions.error as? ResponseException)?.response?.status == HttpStatusCode.Forbidden

                if (isAccessDenied) {
                    ViewState.AccessDenied
                } else {
                    // Any other error on the four results, or a failed message list, gives Error.
                    if (isThreadFlowHasErrorFlag
                        || isChatFlowHasErrorFlag
                        || isOwnerFlowHasErrorFlag
                        || isPermissionsFlowHasErrorFlag
                        || listState == ListState.ERROR
                    ) {
                        ViewState.Error
                    } else {
                        // Because the chat and permissions flows start with Loading, their data is
                        // null until they load. A personal chat also waits for its owner, since
                        // the next branch reads owner.isActive().
                        if (currentChat.data == null
                            || currentPermissions.data == null
                            || listState == ListState.LOADING
                            || (chat.personal && currentOwner.data == null)
                        ) {
                            ViewState.Loading
                        } else {
                            when {
                                // Archived comes first, so an archived chat, or a personal chat
                                // whose owner is inactive, shows as archived even when the user
                                // could write.
                                chat.archived || (chat.personal && !owner.isActive()) -> {
                                    ViewState.Archived(listState == ListState.EMPTY)
                                        .also { draftsInitialized.await() }
                                }

                                // A thread chat with write rights gets the editor before
                                // membership is checked, so a non-member can still post in a
                                // thread.
                                chat.isThreadChat && canWriteMessages -> {
                                    ViewState.MemberOrEditor(listState == ListState.EMPTY)
                                        .also { draftsInitialized.await() }
                                }

                                // Non-members are split by channel versus other chat.
                                !chat.isMember && chat.isChannel -> {
                                    ViewState.ChannelNotMember(listState == ListState.EMPTY)
                                        .also { draftsInitialized.await() }
                                }

                                !chat.isMember && !chat.isChannel -> {
                                    ViewState.ChatNotMember(listState == ListState.EMPTY)
                                        .also { draftsInitialized.await() }
                                }

                                chat.isMember && canWriteMessages -> {
                                    ViewState.MemberOrEditor(listState == ListState.EMPTY)
                                        .also { draftsInitialized.await() }
                                }

                                !chat.isMember || canWriteMessages -> {
                                    val logLevel = LogLevel.DEBUG
                                    val logTag = LogTags.tagOf(Unit)
                                    if (LoggerHolder.filter.isLoggable(logLevel, logTag)) {
                                        LoggerHolder.logger.log(
                                            logLevel,
                                            logTag,
                                            "Не получилось подобрать стейт для входных данных: $currentChat, $currentThread, $listState $currentPermissions $chatParameters"
                                        )
                                    }

                                    ViewState.Loading
                                }

                                else -> {
                                    // Members without write rights reach this branch; the view
                                    // carries the chat's muted flag.
                                    ViewState.ChatOnlyView(
                                        chat.muted,
                                        listState == ListState.EMPTY
                                    ).also { draftsInitialized.await() }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The value of the when is what combine emits for this run.
        state
    }
        // Loading states are not emitted for on-demand thread chats
        .filterNot { isOnDemandThreadChat == true && it is ViewState.Loading }
        .stateIn(scope, SharingStarted.Eagerly, ViewState.Loading)
}

/**
 * Gives the pinned-messages screen its state from chat, permissions and the message list, without
 * thread or owner data. Unlike produceChatState, Loading is checked before errors here, and the
 * final state carries whether pinning is allowed.
 */
internal fun produceChatStateForPinnedScreen(
    scope: CoroutineScope,
    chatResultFlow: Flow<Result<Chat>>,
    permissionsFlow: Flow<Result<ChatPermissions>>,
    messagesStateFlow: Flow<ListState>,
): StateFlow<ViewState> {
    // They play the same role as in produceChatState: null before the first run, then the last
    // picked result.
    var previousChat: Result<Chat>? = null
    var previousPermissions: Result<ChatPermissions>? = null

    return combine(
        chatResultFlow,
        permissionsFlow,
        messagesStateFlow
    ) { chat, permissions, listState ->
        val currentChat = pickLatestResult(chat, previousChat)
        previousChat = currentChat

        val currentPermissions = pickLatestResult(permissions, previousPermissions)
        previousPermissions = currentPermissions

        // Read only in the PinsView branch, after Loading and Error have been ruled out for the
        // permissions.
        val pinMessages by lazy { currentPermissions.data!!.pinMessages }

        // Loading wins over errors here: if the chat is still Loading and permissions failed with
        // 403, the state stays Loading until the chat settles.
        if (currentChat is Result.Loading
            || currentPermissions is Result.Loading || listState == ListState.LOADING) {
            ViewState.Loading
        } else {
            val isChatFlowHasErrorFlag = currentChat is Result.Error
            val isPermissionsFlowHasErrorFlag = currentPermissions is Result.Error

            // A 403 on either result gives AccessDenied ahead of generic errors.
            val isAccessDenied =
                currentChat is Result.Error
                        && (currentChat.error as? ResponseException)?.response?.status == HttpStatusCode.Forbidden
                        || currentPermissions is Result.Error
                        && (currentPermissions.error as? ResponseException)?.response
                    ?.status == HttpStatusCode.Forbidden

            if (isAccessDenied) {
                ViewState.AccessDenied
            } else {
                // A failed list counts as an error here just as a failed chat or permissions
                // result does.
                if (isChatFlowHasErrorFlag || isPermissionsFlowHasErrorFlag || listState == ListState.ERROR) {
                    ViewState.Error
                } else {
                    ViewState.PinsView(pinMessages, listState == ListState.EMPTY)
                }
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, ViewState.Loading)
}

// Keeps the previous result when a new error arrives and data was already loaded, except for access errors
private fun <T> pickLatestResult(
    current: Result<T>,
    previous: Result<T>?
): Result<T> {
    return if (previous == null) {
        current
    } else {
        // The cases in order: after an Error the new value is always taken; a new 403 error always
        // replaces the previous value; any other error keeps a previous result that has data. For
        // example, previous Success(chat) with current Error(IOException) keeps Success(chat),
        // while previous Loading (no data) with the same error returns the error.
        when {
            previous is Result.Error -> current
            current is Result.Error && current.error is ResponseException && current.error.response.status == HttpStatusCode.Forbidden -> current
            current is Result.Error && previous.data != null -> previous
            else -> current
        }
    }
}
