/*
 * Pairs a draft task with a one-shot reply slot that completes with a reply message or with null.
 * Both copy methods build a new draft with the same id, carry over the current data when there is
 * any, and fill the new slot themselves.
 */
package app.message.task

import app.draft.task.DraftTask
import kotlinx.coroutines.CompletableDeferred

class ReplyDraft(draftId: Long): DraftTask(draftId), MessageKey {

    val replyState = CompletableDeferred<ReplyMessage?>()

    fun setReply(messageId: Long?) {
        // complete takes effect only on the first call, so a later setReply leaves the first reply
        // in place.
        replyState.complete(
            messageId?.let {
                ReplyMessage(it)
            }
        )
    }

    fun copyWithoutReply(): ReplyDraft {
        val copy = ReplyDraft(draftId)
        // Data is copied only when hasData() is true; otherwise the copy has no data.
        this.takeIf { it.hasData() }?.currentValue?.let {
            copy.setData(it)
        }
        copy.setReply(null)
        return copy
    }

    fun copyWithReply(reply: ReplyMessage): ReplyDraft {
        val copy = ReplyDraft(draftId)
        this.takeIf { it.hasData() }?.currentValue?.let {
            copy.setData(it)
        }
        copy.replyState.complete(reply)
        return copy
    }
}
