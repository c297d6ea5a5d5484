/*
 * Turns message tasks into the ordered rows a chat list shows. createMessageItems sorts a page of
 * tasks newest first, gets each message's rows from createMessageItem, and places date and
 * new-messages rows between them. createThreadParentItem builds the rows for one thread parent,
 * starting from its own fixed initial flags. Both per-message builders compute flags once with
 * buildTaskFlags and hold them in a MessageItemList. They queue one lambda per row, which receives
 * flg and dec, while the private create* functions only pick the item class. createMessageItem
 * reverses its rows so a message's bottom row comes first, and the two View extensions pick top
 * spacing from the same flag mask that gates the indicators row.
 */
package app.chat.tasks

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.attachment.AttachTask
import app.emoji.picker.EmojiHelper
import app.emoji.picker.EmojiLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.message.task.ForwardTask
import app.message.task.MessageTask
import app.message.task.ThreadSource
import app.message.thread.isFullyLoaded
import app.phone.dpToPx
import co.quateto.messenger.item.NewMessageItem
import co.quateto.messenger.item.SystemMessageItem
import co.quateto.messenger.item.message.MessageDateItem
import co.quateto.messenger.item.message.MessageEditIndicatorItem
import co.quateto.messenger.item.message.MessageIndicatorsItem
import co.quateto.messenger.item.message.attach.MessageFileAttachItem
import co.quateto.messenger.item.message.attach.MessageImageAttachItem
import co.quateto.messenger.item.message.buttons.MessageIntegrationButtonsItem
import co.quateto.messenger.item.message.forward.ForwardAuthorItem
import co.quateto.messenger.item.message.forward.ForwardSourceItem
import co.quateto.messenger.item.message.labels.MessageLabelsItem
import co.quateto.messenger.item.message.user.MessageLinkPreviewItem
import co.quateto.messenger.item.message.user.MessageOnlyEmojiItem
import co.quateto.messenger.item.message.user.MessageReplyItem
import co.quateto.messenger.item.message.user.MessageTextItem
import co.quateto.messenger.item.message.user.MessageUserHeaderItem
import co.quateto.messenger.item.message.videocall.MessageVideoCallItem
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.MessageKind

/**
 * Creates a list of decorated list items for the provided message tasks.
 */
suspend fun createMessageItems(
    context: Context,
    emojiLoader: EmojiLoader,
    messageTasks: List<MessageTask>,
    currentUserId: Long,
    lastReadMessageId: Long = -1L,
    previousMessageTask: MessageTask? = null,
    additionalFlags: Int = 0
): List<DecoratedItem<*>> {
    val items = mutableListOf<DecoratedItem<*>>()
    // Newest first. Equal timestamps fall back to the larger id first, so the order stays fixed
    // even when two messages share createdAt. Because of this order, index i + 1 holds the message
    // just before task in time.
    val sorted = messageTasks.sortedWith(
        compareByDescending<MessageTask> { it.message.createdAt }
            .thenByDescending { it.message.id }
    )
    sorted.forEachIndexed { i, task ->
        val prev = sorted.getOrNull(i + 1) ?: previousMessageTask
        // No previous message counts as a different day, so the oldest message with no
        // previousMessageTask always gets a date row.
        val sameDay = prev?.let { task.message.createdAt.toLocalDate() == it.message.createdAt.toLocalDate() } ?: false
        // The marker goes on the first message after the last read one. With lastReadMessageId 5
        // and tasks with ids 5 and 6, task 6 has prev id 5 and gets it. The second branch fires
        // only for the exact value -9223372036854775807L, and only on the task with no previous
        // message.
        val newMessages = lastReadMessageId > 0L && prev?.message?.id == lastReadMessageId ||
            lastReadMessageId == -9223372036854775807L && prev == null

        // The previous task is passed only when it is on the same day and no new-messages row sits
        // between the two. Otherwise null is passed, so buildTaskFlags sees no previous message
        // across a date or new-messages break.
        items += createMessageItem(
            context,
            emojiLoader,
            task,
            currentUserId,
            if (!newMessages && sameDay) prev else null,
            additionalFlags
        )

        // These rows are appended after the message's rows, which createMessageItem returns bottom
        // row first. Example: tasks at 10:00 (id 5) and 11:00 (id 6) on one day, with
        // lastReadMessageId 5, give rows for id 6, a NewMessageItem, rows for id 5, then a
        // MessageDateItem.
        if (!sameDay) {
            items += MessageDateItem(task.message.createdAt)
        }
        if (newMessages) {
            items += NewMessageItem()
        }
    }
    // Only the final entry gets its decorations copied with bottomOffsetsDp 8. That entry is the
    // oldest message's last row, or the date or new-messages row after it. Non-Decorated items and
    // an empty result are left unchanged.
    if (items.isNotEmpty()) {
        val lastItem = items.last()
        if (lastItem is Decorated) {
            lastItem.applyDecorations(
                lastItem.decorations.copy(
                    bottomOffsetsDp = 8f
                )
            )
        }
    }
    return items
}

/**
 * Creates decorated items for a thread parent message.
 */
suspend fun createThreadParentItem(
    context: Context,
    messageTask: MessageTask,
    currentUserId: Long
): List<DecoratedItem<*>> {
    val message = messageTask.message
    // No previous task is given. The initial flags nest addFlag over 32, 4096, 1024, 32768 and
    // 65536. createMessageItem drops thread and reaction labels when 32768 or 65536 is set, and
    // this builder adds no labels row at all.
    val flags = buildTaskFlags(
        task = messageTask,
        previousTask = null,
        initialFlags = addFlag(
            addFlag(
                addFlag(
                    addFlag(32, 4096),
                    1024
                ),
                32768
            ),
            65536
        )
    )
    val list = MessageItemList(context, flags)
    // A video call with a videoRoomTask becomes a single row and returns early. Without one, it
    // falls through and is built like a user message.
    if (message.kind.isVideoCall) {
        val videoTask = messageTask.videoRoomTask
        if (videoTask != null) {
            list.addItem { flg, dec ->
                createThreadVideoCallItem(messageTask, videoTask, flg, dec)
            }
            return list
        }
    }
    // The header row is added for every parent that reaches here, with no 2048 flag or kind check,
    // unlike createMessageItem.
    list.addItem { flg, dec ->
        createThreadUserHeaderItem(messageTask, flg, dec)
    }
    val hasText = !message.text.isNullOrBlank()
    // The !! is reached only when hasText is true, because && stops early, so text is non-null
    // there. onlyEmoji also needs empty markup, so text with markup never takes the emoji path.
    val onlyEmoji = hasText && message.markup.isEmpty() &&
        EmojiHelper.isAllEmojiAndLessThanSix(message.text!!)

    // A deleted message always gets a text row, even with blank text, but gets no emoji or
    // attachment rows. A message gets a text row or an only-emoji row, never both.
    if ((hasText && !onlyEmoji) || message.deletedAt != null) {
        list.addItem(headerAdditionalOffsetDp = -4f) { flg, dec ->
            createThreadTextItem(messageTask, currentUserId, flg, dec)
        }
    }
    if (hasText && onlyEmoji && message.deletedAt == null) {
        list.addItem(headerAdditionalOffsetDp = -4f) { flg, dec ->
            createThreadOnlyEmojiItem(messageTask, flg, dec)
        }
    }
    if (messageTask.attachTasks.isNotEmpty() && message.deletedAt == null) {
        // Rows not shown as files come first, because false sorts before true. Ties are ordered by
        // attach createdAt, then updatedAt, and a null attach gives null keys, which compareBy
        // puts first.
        messageTask.attachTasks.sortedWith(
            compareBy<AttachTask> { it.isShouldShowAsFile() }
                .thenBy { it.attach?.createdAt }
                .thenBy { it.attach?.updatedAt }
        ).forEach { task ->
            list.addItem { flg, dec ->
                createThreadAttachItem(task, messageTask, flg, dec)
            }
        }
    }
    // Nothing in this function sets autoPadding, so this check reads whatever value the
    // MessageItemList holds on its own.
    if (hasFlag(list.flags, 512) &&
        !hasFlag(list.flags, 8192) &&
        !list.autoPadding
    ) {
        list.addItem { flg, dec ->
            createThreadEditIndicatorItem(messageTask, flg, dec)
        }
    }
    // Returned in build order with the header on top, not reversed like createMessageItem.
    return list
}

/**
 * Creates a list of decorated items for a specific message task.
 */
suspend fun createMessageItem(
    context: Context,
    emojiLoader: EmojiLoader,
    messageTask: MessageTask,
    currentUserId: Long = -1L,
    previousMessageTask: MessageTask? = null,
    additionalFlags: Int = 0
): List<DecoratedItem<*>> {
    val message = messageTask.message
    // Flags are computed once and read through list.flags by every check below. currentUserId is
    // handed to buildTaskFlags as well.
    val list = MessageItemList(
        context, buildTaskFlags(
            task = messageTask,
            previousTask = previousMessageTask,
            initialFlags = additionalFlags,
            currentUserId = currentUserId
        )
    )
    // System messages become one row and skip every later check.
    if (message.kind.isSystem) {
        list.addItem { flg, dec ->
            createSystemItem(messageTask, currentUserId, flg, dec)
        }
        return list
    } else if (message.kind.isVideoCall) {
        // A video call without a videoRoomTask gets no call row but can still get the labels row.
        messageTask.videoRoomTask?.let { videoCall ->
            list.addItem { flg, dec ->
                createVideoCallItem(messageTask, videoCall, flg, dec)
            }
        }
        if (!hasFlag(list.flags, 32768) &&
            messageTask.threadTask.isFullyLoaded()
        ) {
            // On this path the labels row depends only on the thread state; reactions are not
            // checked.
            list.addItem(consumeFlags = false) { flg, dec ->
                createSecondaryLabelsItem(messageTask, emojiLoader, flg, dec)
            }
        }
        return list.reversed()
    }
    // The indicators row uses the same mask as applyTopMarginDp and applyTopPaddingDp, and is
    // skipped for deleted messages.
    if (hasAnyFlag(list.flags, 464) &&
        message.deletedAt == null) {
        list.addItem(false, false) { flg, dec ->
            createIndicatorsItem(messageTask, flg, dec)
        }
    }
    // The sender header needs flag 2048 and a USER or INTEGRATED kind.
    if (hasFlag(list.flags, 2048) &&
        (message.kind == MessageKind.USER ||
            message.kind == MessageKind.INTEGRATED)) {
        list.addItem { flg, dec ->
            createUserHeaderItem(messageTask, flg, dec)
        }
    }

    if (message.deletedAt == null) {
        // One forwardTask gives two rows: this author row above the body, and the source row added
        // further down.
        messageTask.forwardTask?.let { forwardTask ->
            list.addItem { flg, dec ->
                createForwardAuthorItem(messageTask, forwardTask, flg, dec)
            }
        }
        messageTask.parentMessageTask?.let { replyTask ->
            list.addItem { flg, dec ->
                createReplyItem(messageTask, replyTask, flg, dec)
            }
        }
    }

    val hasText = !message.text.isNullOrBlank()
    val onlyEmoji = hasText && message.markup.isEmpty() &&
        EmojiHelper.isAllEmojiAndLessThanSix(message.text!!)
    if ((hasText && !onlyEmoji) || message.deletedAt != null) {
        list.addItem(headerAdditionalOffsetDp = -4f) { flg, dec ->
            createTextItem(messageTask, currentUserId, flg, dec)
        }
        // This must be set before the edit indicator check below. When the text does not end with
        // a block style, autoPadding becomes true and no separate edit indicator row is added.
        list.autoPadding = !message.endsWithBlockStyle()
    }
    if (hasText && onlyEmoji && message.deletedAt == null) {
        list.addItem(headerAdditionalOffsetDp = -4f) { flg, dec ->
            createOnlyEmojiItem(messageTask, flg, dec)
        }
    }
    if (messageTask.attachTasks.isNotEmpty() && message.deletedAt == null) {
        // sortedWith is stable, so non-file attachments keep their given order ahead of files, and
        // files keep theirs.
        messageTask.attachTasks.sortedWith(
            compareBy { it.isShouldShowAsFile() }
        ).forEach { task ->
            list.addItem { flg, dec ->
                createAttachItem(task, messageTask, flg, dec)
            }
        }
    }

    // Link previews
    if (message.deletedAt == null &&
        message.forwarding == null) {
        // One row per link preview, in list order. Forwarded messages get none here.
        message.linkPreviews.forEach { linkPreview ->
            list.addItem { flg, dec ->
                createLinkPreviewItem(
                    messageTask,
                    linkPreview,
                    flg,
                    dec
                )
            }
        }
    }

    // Forwarded message
    if (message.deletedAt == null) {
        // Added after the previews, so it sits below them in the message.
        messageTask.forwardTask?.let { forwardTask ->
            list.addItem { flg, dec ->
                createForwardSourceItem(messageTask, forwardTask, flg, dec)
            }
        }
    }

    // Integration buttons
    if (hasFlag(list.flags, 16384) &&
        messageTask.buttonsTask.hasButtons() &&
        message.deletedAt == null &&
        message.forwarding == null
    ) {
        // Needs flag 16384, buttons on the task, and a message that is neither deleted nor
        // forwarded.
        list.addItem { flg, dec ->
            createIntegrationButtonsItem(messageTask, flg, dec)
        }
    }

    // Edit indicator
    if (hasFlag(list.flags, 512) &&
        !hasFlag(list.flags, 8192) &&
        !list.autoPadding
    ) {
        list.addItem { flg, dec ->
            createEditIndicatorItem(messageTask, flg, dec)
        }
    }

    // Reactions/threads
    val showReactions = !hasFlag(list.flags, 65536) &&
        messageTask.reactionsTask.hasReactions()
    val showThreads = !hasFlag(list.flags, 32768) &&
        messageTask.threadTask.isFullyLoaded()

    // One labels row covers both kinds of label. It is added when there are reactions (unless
    // 65536 is set) or a fully loaded thread (unless 32768 is set), and never for a deleted
    // message.
    if ((showReactions || showThreads) && message.deletedAt == null) {
        list.addItem(consumeFlags = false) { flg, dec ->
            createLabelsItem(messageTask, emojiLoader, flg, dec)
        }
    }
    // The rows are built top-down; the message lists lay out bottom-up, so the bottom row goes first.
    return list.reversed()
}

/**
 * Builds the single system row. currentUserId is passed by name, and decor is not handed to the
 * item.
 */
private fun createSystemItem(
    messageTask: MessageTask,
    currentUserId: Long,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return SystemMessageItem(messageTask, flags, currentUserId = currentUserId)
}

/**
 * Builds the same MessageVideoCallItem as createVideoCallItem.
 */
private fun createThreadVideoCallItem(
    messageTask: MessageTask,
    videoRoomTask: app.message.task.VideoRoomTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageVideoCallItem(messageTask, videoRoomTask, flags, decor)
}

private fun createVideoCallItem(
    messageTask: MessageTask,
    videoRoomTask: app.message.task.VideoRoomTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageVideoCallItem(messageTask, videoRoomTask, flags, decor)
}

/**
 * Builds the header from messageTask and flags only. Unlike createUserHeaderItem, the decorations
 * are not passed.
 */
private fun createThreadUserHeaderItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageUserHeaderItem(messageTask, flags)
}

/**
 * Same construction as createTextItem.
 */
private fun createThreadTextItem(
    messageTask: MessageTask,
    currentUserId: Long,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageTextItem(messageTask, flags, decor, currentUserId)
}

private fun createTextItem(
    messageTask: MessageTask,
    currentUserId: Long,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageTextItem(messageTask, flags, decor, currentUserId)
}

/**
 * Same construction as createOnlyEmojiItem.
 */
private fun createThreadOnlyEmojiItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageOnlyEmojiItem(messageTask, flags, decor)
}

private fun createOnlyEmojiItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageOnlyEmojiItem(messageTask, flags, decor)
}

/**
 * Picks the item class with the same isShouldShowAsFile test that sorted the attachments, so file
 * rows follow image rows.
 */
private fun createThreadAttachItem(
    attachTask: AttachTask,
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return if (attachTask.isShouldShowAsFile()) {
        MessageFileAttachItem(messageTask, attachTask, flags, decor)
    } else {
        MessageImageAttachItem(messageTask, attachTask, flags, decor)
    }
}

/**
 * Makes the same choice as createThreadAttachItem.
 */
private fun createAttachItem(
    attachTask: AttachTask,
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return if (attachTask.isShouldShowAsFile()) {
        MessageFileAttachItem(messageTask, attachTask, flags, decor)
    } else {
        MessageImageAttachItem(messageTask, attachTask, flags, decor)
    }
}

private fun createLinkPreviewItem(
    messageTask: MessageTask,
    linkPreview: LinkPreview,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageLinkPreviewItem(messageTask, flags, linkPreview, decor)
}

private fun createForwardSourceItem(
    messageTask: MessageTask,
    forwardTask: app.message.task.ForwardTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return ForwardSourceItem(messageTask, forwardTask, flags, decor)
}

private fun createIntegrationButtonsItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageIntegrationButtonsItem(messageTask, flags, decor)
}

/**
 * Same construction as createEditIndicatorItem.
 */
private fun createThreadEditIndicatorItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageEditIndicatorItem(messageTask, flags, decor)
}

private fun createEditIndicatorItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageEditIndicatorItem(messageTask, flags, decor)
}

private fun createLabelsItem(
    messageTask: MessageTask,
    emojiLoader: EmojiLoader,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageLabelsItem(messageTask, flags, decor, emojiLoader)
}

/**
 * Same MessageLabelsItem as createLabelsItem, used on the video-call path.
 */
private fun createSecondaryLabelsItem(
    messageTask: MessageTask,
    emojiLoader: EmojiLoader,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageLabelsItem(messageTask, flags, decor, emojiLoader)
}

private fun createIndicatorsItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageIndicatorsItem(messageTask, flags, decor)
}

private fun createUserHeaderItem(
    messageTask: MessageTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageUserHeaderItem(messageTask, flags, decor)
}

private fun createForwardAuthorItem(
    messageTask: MessageTask,
    forwardTask: ForwardTask,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return ForwardAuthorItem(messageTask, forwardTask, flags, decor)
}

private fun createReplyItem(
    messageTask: MessageTask,
    replyTask: ThreadSource,
    flags: Int,
    decor: app.listcontroller.Decorations
): app.listcontroller.DecoratedItem<*> {
    return MessageReplyItem(messageTask, flags, replyTask, decor)
}

/**
 * True only when the receiver is a MessageTextItem; subclasses of it also count.
 */
fun FlaggedTask.isTextItem(): Boolean {
    return this is MessageTextItem
}

/**
 * Sets only the top margin. It uses withIndicatorsDp when the flags match the indicators mask used
 * in createMessageItem, and withoutIndicatorsDp otherwise. Example: flags 0 with
 * withoutIndicatorsDp 4f take the 4f branch.
 */
fun View.applyTopMarginDp(
    flags: Int,
    withIndicatorsDp: Float,
    withoutIndicatorsDp: Float
) {
    val topDp = if (hasAnyFlag(flags, 464)) {
        withIndicatorsDp
    } else {
        withoutIndicatorsDp
    }
    // The view must already hold MarginLayoutParams. Any other type, or null, makes the cast
    // throw.
    val lp = layoutParams as ViewGroup.MarginLayoutParams
    // toInt truncates the converted pixel value, so 10.7 becomes 10. Left, right and bottom
    // margins are kept.
    lp.setMargins(lp.leftMargin, topDp.dpToPx(resources).toInt(), lp.rightMargin, lp.bottomMargin)
    // Assigning the params back makes the view request a new layout; changing lp alone would not.
    layoutParams = lp
}

/**
 * Makes the same choice as applyTopMarginDp but applies it to top padding. The other three
 * paddings are kept, and the pixel value is truncated the same way.
 */
fun View.applyTopPaddingDp(
    flags: Int,
    withIndicatorsDp: Float,
    withoutIndicatorsDp: Float
) {
    val topDp = if (hasAnyFlag(flags, 464)) {
        withIndicatorsDp
    } else {
        withoutIndicatorsDp
    }
    setPadding(paddingLeft, topDp.dpToPx(resources).toInt(), paddingRight, paddingBottom)
}
