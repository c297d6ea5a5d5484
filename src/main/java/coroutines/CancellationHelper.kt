package coroutines

import java.util.concurrent.CancellationException

/**
 * Forces coroutine cancellation by throwing [CancellationException].
 *
 * The coroutines machinery treats a `CancellationException` as a _normal_ cancellation
 * of the coroutine that throws it, rather than as a failure.
 *
 *  In order to force cancellation from deep within a scope, simply throwing [CancellationException]
 *  will achieve it.
 */
fun throwCancellation(): Nothing {
    // An enclosing catch of Exception or Throwable also catches this and stops the cancellation.
    throw CancellationException()
}
