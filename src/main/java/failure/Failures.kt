/*
 * Helpers that always throw; only throwIllegalArgument returns Nothing, so the compiler treats its
 * calls as ending control flow.
 */
package failure

fun failIllegalArgument(message: String) {
    throw IllegalArgumentException(message)
}

fun throwIllegalArgument(message: String): Nothing {
    throw IllegalArgumentException(message)
}

fun throwIllegalState(message: String) {
    throw IllegalStateException(message)
}
