package app.coroutines.bridge

import android.os.OutcomeReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * An implementation of [OutcomeReceiver] that is also an [AtomicBoolean],
 * which records whether an outcome has been received. Only the first
 * outcome resumes the given continuation; any later call to [onError]
 * or [onResult] is ignored.
 */
private class ContinuationOutcomeReceiver<R, E: Throwable>(
    private val continuation: Continuation<R>
) : AtomicBoolean(), OutcomeReceiver<R, E> {

    /**
     * A continuation may be resumed only once, and a second resume throws IllegalStateException.
     * The flag is shared with onResult, so whichever outcome arrives first wins and any later
     * result or error is dropped.
     */
    override fun onError(error: E) {
        // in case the outcome is received multiple times
        if (compareAndSet(false, true))
            continuation.resumeWithException(error)
    }

    override fun onResult(result: R) {
        // in case the outcome is received multiple times
        if (compareAndSet(false, true))
            continuation.resume(result)
    }

    override fun toString(): String {
        // Reports only whether an outcome has arrived, never the outcome itself.
        return "ContinuationOutcomeReceiver(outcomeReceived = ${get()})"
    }
}

/**
 * Initializes an [OutcomeReceiver] for resuming this [Continuation] with
 * the result propagated through the receiver's methods. Exceptions will
 * be delivered using [Continuation.resumeWithException] while results will
 * be delivered using [Continuation.resume].
 */
internal fun <R, E: Throwable> Continuation<R>.toOutcomeReceiver(): OutcomeReceiver<R, E> =
    ContinuationOutcomeReceiver(this)
