/*
 * Walks nested CancellationException causes to the first cause that is not a cancellation.
 */
package app.httpcore

import java.util.concurrent.CancellationException

/**
 * Returns actual cancellation cause or original exception
 */
internal fun Throwable.unwrapCancellation(): Throwable {
    var cause: Throwable? = this

    while (cause is CancellationException) {
        val nextCause = cause.cause

        // A cancellation that is its own cause would loop forever, so the original throwable is
        // returned.
        if (nextCause == cause) {
            return this
        } else {
            cause = nextCause
        }
    }

    return cause ?: this
}
