package app.messenger.component

import datapoint.Result as Outcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class SendMessageContinuation(
    private val deferred: Deferred<Outcome<Unit>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The Outcome is discarded; a deferred that failed rethrows its exception here.
        this.deferred.await()
    }
}
