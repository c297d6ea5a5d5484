package app.belmero

import app.message.task.LinkPreviewTask
import app.message.task.MessageKey
import app.message.task.ReplyDraft

/**
 * What the scheduled-messages row asks for: edit one scheduled draft, or open the list of all.
 */
sealed interface BelmeRoAction {
    data class EditScheduled(val draftId: Long) : BelmeRoAction

    data object NavigateToAll : BelmeRoAction
}

/**
 * What the edit/reply/draft banner asks for: a tap on the banner, its close button, or a draft's
 * own trailing button.
 */
sealed interface AttachedAction {
    data class Click(val key: MessageKey) : AttachedAction

    data class TrailingClick(val key: MessageKey) : AttachedAction

    data class DraftClick(val draft: ReplyDraft) : AttachedAction
}

/**
 * What a link preview in the attachments row asks for: open the link, or drop its preview.
 */
sealed interface LinkPreviewAction {
    val task: LinkPreviewTask

    data class Open(override val task: LinkPreviewTask) : LinkPreviewAction

    data class Remove(override val task: LinkPreviewTask) : LinkPreviewAction
}
