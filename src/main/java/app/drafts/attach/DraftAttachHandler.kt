/*
 * Keeps the attachment list of one draft in step with the drafts service and the local draft
 * store. The draft is identified by a chat id or by a thread message id. processAttaches loads the
 * current draft, or a blank one, and merges in the new attachments. It then saves locally when
 * disabled, sends the draft to the service when it is not empty, or deletes the draft remotely and
 * locally when it is empty. refreshTasks strips attachments from the matching locally stored
 * draft. The key's subtype picks which matcher or clearer is used.
 */
package app.drafts.attach

import app.draft.DraftsRepository
import app.draft2.DraftKey
import app.messenger.component.DRAFT_ATTACH_DELAY_MILLIS
import app.phone.isLongDefined
import app.store.IdTokenStore
import app.store.latestId
import com.belbero.draft.Draft
import com.belbero.model.attachment.Attach
import datapoint.Result as ApiResult
import datastore.draft.DraftDataStore
import deeplink.ToggleableBase
import logging.Logger
import org.joda.time.DateTime
import org.koin.core.component.inject
import org.koin.core.scope.Scope

class DraftAttachHandler(
    val key: DraftKey,
    private val scheduler: Scope
) : ToggleableBase() {
    /**
     * Every local draft operation passes this store's latestId() as the store id.
     */
    private val draftStore: IdTokenStore by inject()
    private val draftRepository: DraftDataStore by inject()
    private val chatService: DraftsRepository by inject()
    override fun getScheduler(): Scope = scheduler
    override fun getDelayMillis(): Int = DRAFT_ATTACH_DELAY_MILLIS
    /**
     * Each transform blanks attaches only on the non-empty draft that matches this key. Every
     * other draft comes back unchanged.
     */
    override suspend fun refreshTasks() {
        draftRepository.updateDraft(
            draftStore.latestId(),
            when (key) {
                is DraftKey.ChatDraftKey -> ::clearTaskAttachments
                is DraftKey.ThreadDraftKey -> ::clearChatAttachments
            }
        )
    }

    override suspend fun processAttaches(attaches: List<Attach>): Result<Any?> {
        return try {
            val current = getCurrentDraft(key)
            // An unchanged list returns early, so neither the service nor the local store is
            // written.
            if (current.attaches == attaches) return Result.success(Unit)

            val storeId = draftStore.latestId()
            val updated = current.copy(
                clientUpdatedAt = DateTime.now(),
                attaches = mergeAttaches(current.attaches, attaches)
            )
            // With the handler disabled, only the local store keeps the change and no service call
            // is made.
            if (!isEnabled()) {
                draftRepository.upsertDraft(storeId, updated)
                return Result.success(Unit)
            }

            if (isEnabled() && updated.isNotEmpty) {
                val result = chatService.createDraft(updated)

                // On success, the attachments returned by the service are applied, rather than the
                // locally merged list.
                if (result is ApiResult.Success) {
                    applyAttachments(result.value.data.attaches)
                }
                // The local copy is saved before rethrowing, so the edit survives and the catch
                // below turns the error into Result.failure.
                if (result is ApiResult.Error) {
                    draftRepository.upsertDraft(storeId, updated)
                    throw result.error
                }
                // This wraps the ApiResult itself, not Unit.
                Result.success(result)
            } else {
                // An empty draft is deleted remotely only when its id passes isLongDefined, which
                // skips drafts the service never created. Local removal always follows.
                val id = updated.draftId.takeIf { it.isLongDefined() }
                if (id != null) {
                    chatService.deleteDraft(id)
                }
                when (key) {
                    is DraftKey.ChatDraftKey -> draftRepository.removeDraft(storeId, ::matchesTask)
                    is DraftKey.ThreadDraftKey -> draftRepository.removeDraft(storeId, ::matchesChat)
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("Draft attach handler:", e)
            Result.failure(e)
        }
    }

    /**
     * When the service returns no data, a blank draft is built with just the key's id and the
     * current time.
     */
    private suspend fun getCurrentDraft(key: DraftKey): Draft {
        return when (key) {
            is DraftKey.ChatDraftKey ->
                chatService.obtainChatDraft(key.chatId).data
                    ?: Draft(chatId = key.chatId, clientUpdatedAt = DateTime.now())

            is DraftKey.ThreadDraftKey ->
                chatService.obtainThreadDraft(key.messageId).data
                    ?: Draft(threadMessageId = key.messageId, clientUpdatedAt = DateTime.now())
        }
    }

    private fun clearTaskAttachments(draft: Draft): Draft {
        // The cast holds because refreshTasks chooses this function only for ChatDraftKey.
        val key = key as DraftKey.ChatDraftKey
        return if (draft.chatId == key.chatId && !draft.isEmpty) {
            draft.copy(clientUpdatedAt = DateTime.now(), attaches = emptyList())
        } else draft
    }

    private fun clearChatAttachments(draft: Draft): Draft {
        val key = key as DraftKey.ThreadDraftKey
        return if (draft.threadMessageId == key.messageId && !draft.isEmpty) {
            draft.copy(clientUpdatedAt = DateTime.now(), attaches = emptyList())
        } else draft
    }

    /**
     * Used only for ChatDraftKey, which keeps the cast valid. matchesChat is the ThreadDraftKey
     * counterpart.
     */
    private fun matchesTask(draft: Draft): Boolean {
        return draft.chatId == (key as DraftKey.ChatDraftKey).chatId
    }

    private fun matchesChat(draft: Draft): Boolean {
        return draft.threadMessageId == (key as DraftKey.ThreadDraftKey).messageId
    }
}
