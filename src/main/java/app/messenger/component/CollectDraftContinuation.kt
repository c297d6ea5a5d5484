package app.messenger.component

import com.belbero.draft.Draft
import kotlinx.coroutines.flow.FlowCollector

internal class CollectDraftContinuation {
    // Passes the draft on only while it is not skipped
    suspend fun invokeCollect(collector: FlowCollector<Draft>, value: Draft, skip: Boolean) {
        // A skipped draft is dropped entirely, not buffered for a later emission.
        if (!skip) {
            collector.emit(value)
        }
    }
}
