package app.draft

import com.belbero.draft.ChatToDraft
import datapoint.Result

/**
 * Handles the caching of successfully retrieved chat drafts.
 *
 * @property repository The [DraftsRepository] used to persist the drafts.
 */
internal class ChatDraftsStore(
    private val repository: DraftsRepository
) {

    /**
     * Caches each [ChatToDraft] found in the provided success [result].
     *
     * This operator extracts the list of drafts from the [Result.Success]
     * wrapper and sequentially calls [DraftsRepository.cacheChatDraftFor]
     * for each item.
     *
     * @param result The wrapped successful response containing the list of drafts.
     */
    operator fun invoke(
        ids: List<Long>,
        result: Result.Success<List<ChatToDraft>>
    ) {
        // Drafts are cached one at a time in list order. An empty list caches nothing.
        result.data.forEach { draft ->
            repository.cacheChatDraftFor(draft)
        }
    }
}
