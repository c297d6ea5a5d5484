package com.belbero.messenger.view.chat_toolbar

import bindings.Binder2
import kotlinx.coroutines.flow.Flow
import app.state.ViewState

fun Binder2<ChatToolbarView>.isAccessible(
    chatState: Flow<out ViewState>,
) {

    // Re-evaluated on every emission. Any state other than AccessDenied or Error makes the toolbar
    // accessible.
    bind(chatState) {
        view.setAccessible(
            it !is ViewState.AccessDenied && it !is ViewState.Error
        )
    }

}

/**
 * These binders assign a single handler, so a later bind replaces the earlier one.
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

/**
 * Both span handlers are set together, and each receives the span and its chat id.
 */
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
