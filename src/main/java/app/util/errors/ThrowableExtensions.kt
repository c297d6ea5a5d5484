/*
 * Calls initCause, which throws if a cause was already set.
 */
package app.util.errors

fun Throwable.setCause(cause: Throwable) {
    initCause(cause)
}
