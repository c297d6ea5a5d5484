/*
 * Models the actions a user can take on an attachment, each carrying the AttachTask it applies to.
 * Open, OpenIn, SaveTo and Share also implement AwaitableAction and so carry a shouldAwait flag.
 * Open must be given that flag, while the other three default it to true. Download, Cancel, Retry
 * and ExpandMenu carry only the task.
 */
package app.attachments

import app.attachment.AttachTask

sealed interface AttachmentAction {
    val attachTask: AttachTask

    /**
     * This is nested in AttachmentAction but does not extend it, so the awaitable variants
     * implement both interfaces.
     */
    sealed interface AwaitableAction {
        val shouldAwait: Boolean
    }

    data class Open(
        override val attachTask: AttachTask,
        override val shouldAwait: Boolean,
    ) : AttachmentAction, AwaitableAction

    data class OpenIn(
        override val attachTask: AttachTask,
        override val shouldAwait: Boolean = true,
    ) : AttachmentAction, AwaitableAction

    data class SaveTo(
        override val attachTask: AttachTask,
        override val shouldAwait: Boolean = true,
    ) : AttachmentAction, AwaitableAction

    data class Share(
        override val attachTask: AttachTask,
        override val shouldAwait: Boolean = true,
    ) : AttachmentAction, AwaitableAction

    data class Download(
        override val attachTask: AttachTask,
    ) : AttachmentAction

    data class Cancel(
        override val attachTask: AttachTask,
    ) : AttachmentAction

    data class Retry(
        override val attachTask: AttachTask,
    ) : AttachmentAction

    data class ExpandMenu(
        override val attachTask: AttachTask,
    ) : AttachmentAction
}
