package app.messenger.component

import app.R

/**
 * The toast shown when a draft's attachments could not be saved (DraftAttachHandler's
 * getDelayMillis, which AttachTasksHandler passes to ToastAction as its text).
 */
val DRAFT_ATTACH_DELAY_MILLIS: Int get() = R.string.draft_attaches_not_saved
