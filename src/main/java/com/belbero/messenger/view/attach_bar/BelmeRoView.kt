/*
 * Hosts a Compose panel inside a classic Android view: outside code assigns plain Kotlin
 * properties, and because each one delegates to a `mutableStateOf` holder, every assignment
 * recomposes `Content`. The panel is a column with several parts. The first is an animated slot
 * showing an attached message or, failing that, a scheduled indicator. The second is an animated
 * slot for the attached message's scheduled reply. The last is a row of attachments and link
 * previews. Dividers separate these parts, and their visibility follows flags derived from the
 * same state.
 */
package com.belbero.messenger.view.attach_bar

import android.content.Context
import android.util.AttributeSet
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AbstractComposeView
import app.belmero.AnimatedDivider
import app.belmero.BelmeRoAction
import app.belmero.AttachedAction
import app.belmero.AttachedMessage
import app.belmero.AttachesAndLinksRow
import app.belmero.LinkPreviewAction
import app.belmero.ScheduledIndicator
import app.belmero.scheduledReply
import app.attachment.AttachTask
import app.attachments.AttachmentAction
import app.message.task.CountProvider
import app.message.task.EditMessageTask
import app.message.task.LinkPreviewTask
import app.message.task.MessageKey
import app.message.task.ReplyDraft
import app.message.task.ReplyMessage
import ui.theme.AppTheme

/**
 * Callers need no Compose code of their own. They set the data and callback properties below, and
 * the shown children read them during composition.
 */
class BelmeRoView(context: Context, attrs: AttributeSet?) : AbstractComposeView(context, attrs) {

    /**
     * The properties below delegate to these holders, so a write from ordinary view code is
     * observed by the composition.
     */
    private val scheduledDataState: MutableState<CountProvider?> = mutableStateOf(null)
    private val attachTasksState: MutableState<List<AttachTask>> = mutableStateOf(emptyList())
    private val linkPreviewTasksState: MutableState<List<LinkPreviewTask>> = mutableStateOf(emptyList())
    private val attachedMessageState: MutableState<MessageKey?> = mutableStateOf(null)
    /**
     * Callbacks are kept as state too, so swapping a lambda reaches children that are already
     * composed. Until a caller sets one, the default no-op lambda drops events.
     */
    private val onScheduledActionState: MutableState<(BelmeRoAction) -> Unit> = mutableStateOf({})
    private val onAttachActionState: MutableState<(AttachmentAction) -> Unit> = mutableStateOf({})
    private val onLinkPreviewActionState: MutableState<(LinkPreviewAction) -> Unit> = mutableStateOf({})
    private val onAttachedActionState: MutableState<(AttachedAction) -> Unit> = mutableStateOf({})

    var scheduledData: CountProvider? by scheduledDataState
    var attachTasks: List<AttachTask> by attachTasksState
    var linkPreviewTasks: List<LinkPreviewTask> by linkPreviewTasksState
    var attachedMessage: MessageKey? by attachedMessageState
    var onScheduledAction: (BelmeRoAction) -> Unit by onScheduledActionState
    var onAttachAction: (AttachmentAction) -> Unit by onAttachActionState
    var onLinkPreviewAction: (LinkPreviewAction) -> Unit by onLinkPreviewActionState
    var onAttachedAction: (AttachedAction) -> Unit by onAttachedActionState

    /**
     * Packs both counts into one key. For example, two attach tasks and no link previews give
     * "2:0". Readers see a change only when either count changes, not on every list replacement.
     */
    private val attachesAndLinksSizeState = derivedStateOf { "${attachTasks.size}:${linkPreviewTasks.size}" }
    /**
     * Derived outside composition, so anything reading these booleans recomposes only when the
     * result flips. A change from one non-null value to another does not count.
     */
    private val hasAnyScheduledState = derivedStateOf { scheduledData != null }
    private val hasAttachedMessageState = derivedStateOf { attachedMessage != null }
    private val hasAttachesOrLinksState = derivedStateOf { attachTasks.isNotEmpty() || linkPreviewTasks.isNotEmpty() }

    val attachesAndLinksSize: String by attachesAndLinksSizeState
    val hasAnyScheduled: Boolean by hasAnyScheduledState
    val hasAttachedMessage: Boolean by hasAttachedMessageState
    val hasAttachesOrLinks: Boolean by hasAttachesOrLinksState

    @Composable
    override fun Content() {
        AppTheme {
            Column(
                modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The top divider appears when either animated slot below has something to show.
                AnimatedDivider(
                    visible = hasAnyScheduled || hasAttachedMessage
                )
                // `remember` keeps one derived pair across recompositions. The pair changes
                // whenever the message or the scheduled data changes.
                val data by remember {
                    derivedStateOf {
                        attachedMessage to scheduledData
                    }
                }
                // Both directions slide by three quarters of the content width plus a fade. For
                // example, a width of 400 px gives a 300 px offset.
                AnimatedContent(
                    targetState = data,
                    transitionSpec = {
                        (slideInHorizontally { it * 3 / 4 } + fadeIn()).togetherWith(
                            slideOutHorizontally { it * 3 / 4 } + fadeOut()
                        )
                    },
                    // An attached message takes precedence over scheduled data when picking the key
                    contentKey = { (message, scheduled) ->
                        when {
                            // `AnimatedContent` runs a transition only when this key changes. A
                            // new message object with the same type and `keyId` swaps in without
                            // animation.
                            message is EditMessageTask -> "edit:${message.keyId}"
                            message is ReplyMessage -> "reply:${message.keyId}"
                            message is ReplyDraft -> "draft:${message.keyId}"
                            // A single count is keyed by its number, so going from 1 to 2
                            // animates. Every `Multiple` value shares one key.
                            scheduled is CountProvider.SingleCount -> "scheduled:${scheduled.count}"
                            scheduled is CountProvider.Multiple -> "scheduled:multiple"
                            else -> "empty"
                        }
                    }
                ) { (message, scheduled) ->
                    when {
                        // The message is tested first, so an attached message hides the scheduled
                        // indicator even when both are set.
                        message != null -> {
                            AttachedMessage(attachedMessage = message, onAttachedAction = onAttachedAction)
                        }

                        scheduled != null -> {
                            ScheduledIndicator(
                                scheduledData = scheduled,
                                onScheduledAction = onScheduledAction
                            )
                        }

                        else -> {
                            // With neither value set, the slot holds a zero-height, full-width
                            // placeholder rather than nothing.
                            Spacer(modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
                // `scheduledReply` is read twice, once for the divider and once for the animated
                // slot. Both reads come from the current `attachedMessage`.
                val scheduledReply = attachedMessage?.scheduledReply
                AnimatedDivider(
                    visible = scheduledReply != null
                )
                val scheduledReply1 = attachedMessage?.scheduledReply
                // The key is the reply value itself, so any unequal reply triggers a transition. A
                // null reply composes nothing inside the slot.
                AnimatedContent(
                    targetState = scheduledReply1,
                    transitionSpec = {
                        (slideInHorizontally { it * 3 / 4 } + fadeIn()).togetherWith(
                            slideOutHorizontally { it * 3 / 4 } + fadeOut()
                        )
                    }, contentKey = {
                        it
                    }
                ) { scheduledReply2 ->
                    if (scheduledReply2 != null) {
                        AttachedMessage(
                            attachedMessage = scheduledReply2,
                            onAttachedAction = onAttachedAction
                        )
                    }
                }
                // This divider sits above the attachments row and shows when the row or either
                // slot above has content.
                AnimatedDivider(
                    visible = hasAttachesOrLinks || hasAttachedMessage || hasAnyScheduled
                )
                // The row receives the view itself and reads its state properties directly, so it
                // recomposes along with them.
                AttachesAndLinksRow(belmeRoView = this@BelmeRoView)
                // The bottom divider appears only when there is at least one attach task or link
                // preview.
                AnimatedDivider(
                    visible = hasAttachesOrLinks
                )
            }
        }
    }
}
