package app.messenger.component

import datapoint.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class SendMessageContinuation(
    private val deferred: Deferred<Result<Unit>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The Result is discarded; a deferred that failed rethrows its exception here.
        this.deferred.await()
    }
}
