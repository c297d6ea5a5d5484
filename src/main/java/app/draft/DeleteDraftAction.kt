package app.draft

import datapoint.Result

/**
 * Performs the removal of a specific draft from the local repository/cache.
 *
 * @property repository The [DraftsRepository] where the draft resides.
 * @property id The unique identifier of the draft to be evicted.
 */
internal class DeleteDraftAction(
    private val repository: DraftsRepository,
    private val id: Long
) {

    /**
     * Executes the eviction of the draft from the cache.
     *
     * This operator is called with a successful result ([Result.Success])
     * of the deletion request.
     *
     * @param result The result of the previous deletion operation.
     */
    operator fun invoke(result: Result.Success<Unit>) {
        // The success value is not read. Only the id given at construction is evicted, with
        // forcedEvict = false.
        repository.evictDraft(id, forcedEvict = false)
    }
}
