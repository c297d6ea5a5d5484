package coroutines

import kotlinx.coroutines.Deferred

/**
 * Auxiliary function which retrieves the completed value of the [Deferred] instance.
 * While the Deferred is still awaiting completion, 'null' is returned.
 * Even if the 'Deferred' is configured to deliver a 'null' rather than a class instance upon completion,
 * the caller should still be able to handle that scenario.
 */
fun <T : Any> Deferred<T?>.getValueOrNull(): T? {
    // isCompleted is also true after failure or cancellation; getCompleted then throws that
    // exception instead of returning null.
    return if (this.isCompleted) {
        this.getCompleted()
    } else {
        null
    }
}

fun <T: Any> Deferred<T?>.hasValue(value: T): Boolean {
    return this.isCompleted && this.getCompleted() == value
}
