package app.messenger.component

import com.belbero.draft.Draft

internal class CollectDraftSaveContinuation(
    private val component: CommonSenderComponent
) {
    /**
     * Each collected draft is handed to the component's consumeDraft, one at a time.
     */
    suspend operator fun invoke(draft: Draft) {
        component.consumeDraft(draft)
    }
}
