/*
 * Connects a BelmeRoView to its data and callbacks through Binder2 extension functions. The data
 * functions pass a flow to bind and copy each delivered value into the matching view property, so
 * the view holds the latest message key, task list or count provider. The callback functions
 * assign the handler straight to the view, replacing any handler set before.
 */
package app.belmero

import app.attachments.AttachmentAction
import app.attachment.AttachTask
import bindings.Binder2
import kotlinx.coroutines.flow.Flow
import app.message.task.CountProvider
import app.message.task.LinkPreviewTask
import app.message.task.MessageKey
import com.belbero.messenger.view.attach_bar.BelmeRoView

fun Binder2<BelmeRoView>.bindAttachedMessage(
    flow: Flow<out MessageKey?>
) {
    // The flow may emit null, and that null is written to the view unchanged.
    bind(flow) { message ->
        view.attachedMessage = message
    }
}

fun Binder2<BelmeRoView>.bindAttaches(
    flow: Flow<out List<AttachTask>>
) {
    bind(flow) { attachTasks ->
        view.attachTasks = attachTasks
    }
}

fun Binder2<BelmeRoView>.bindLinkPreviews(
    flow: Flow<out List<LinkPreviewTask>>
) {
    bind(flow) { linkPreviewTasks ->
        view.linkPreviewTasks = linkPreviewTasks
    }
}

fun Binder2<BelmeRoView>.bindOnAttachAction(
    onAttachAction: (AttachmentAction) -> Unit
) {
    // Assigned once at call time rather than through bind, so no flow is involved and a later call
    // replaces this handler.
    view.onAttachAction = onAttachAction
}

fun Binder2<BelmeRoView>.bindOnAttachedAction(
    onAttachedAction: (AttachedAction) -> Unit
) {
    view.onAttachedAction = onAttachedAction
}

fun Binder2<BelmeRoView>.bindOnLinkPreviewAction(
    onLinkPreviewAction: (LinkPreviewAction) -> Unit
) {
    view.onLinkPreviewAction = onLinkPreviewAction
}

fun Binder2<BelmeRoView>.bindOnScheduledAction(
    onScheduledAction: (BelmeRoAction) -> Unit
) {
    view.onScheduledAction = onScheduledAction
}

fun Binder2<BelmeRoView>.bindScheduledData(
    flow: Flow<out CountProvider?>
) {
    bind(flow) { scheduledData ->
        view.scheduledData = scheduledData
    }
}
