package app.draft

import com.belbero.draft.SingleDraftResponse
import datapoint.Result
import app.store.latestId

/**
 * Handler for saved draft.
 *
 * @property repository Drafts repository.
 */
internal class SavedDraftHandler(
    private val repository: DraftsRepository,
) {

    /**
     * Handle saved draft and cache it to database and repository.
     *
     * @param response Save draft response.
     */
    suspend operator fun invoke(response: Result.Success<SingleDraftResponse>) {
        val entity = response.data.data
        // The in-memory cache is updated first, so it already holds the draft if the database
        // upsert throws.
        repository.accept(entity)
        // The stored draft is keyed by the session's latest id.
        repository.localDb.upsertDraft(repository.session.latestId(), entity)
    }

}
