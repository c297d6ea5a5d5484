package datapoint

/**
 * Throws an Error's Throwable. Success and Loading are returned unchanged.
 */
fun <T> Result<T>.unwrapOrThrow(): Result<T> {
    when(this) {
        is Result.Success -> return this
        is Result.Error -> throw error
        is Result.Loading -> return this
    }
}
