/*
 * Merges the drafts store's draft list with attach tasks built from the draft's attaches, sorts
 * them newest first, and writes them into the component's draft state with a fresh timestamp.
 */
package app.messenger.component

import com.belbero.draft.Draft
import kotlinx.coroutines.CoroutineScope
import org.joda.time.DateTime

internal class ConsumeDraftContinuation(
    private val component: CommonSenderComponent,
    private val draft: Draft
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val scheduledRepository = component.draftsStore
        val existingAttaches = scheduledRepository.getDraftList()
        val attachedMedia = component.attachManager
            .createTasksFromAttaches(draft.attaches)
        // Tasks compare by attach createdAt in reverse, so times 10 and 20 order as 20 then 10,
        // and tasks with no attach sort after all dated ones.
        val sorted = (existingAttaches + attachedMedia)
            .sortedWith(AttachSortComparator2())
        val stateFlow = component.draftState
        // Retry until the update wins over concurrent writers of the state
        var changed = false
        while (!changed) {
            val current = stateFlow.value
            val now = DateTime.now()
            val updated = current.copy(
                attaches = sorted,
                createdAt = now
            )
            changed = stateFlow.compareAndSet(
                expect = current,
                update = updated
            )
        }
    }
}
