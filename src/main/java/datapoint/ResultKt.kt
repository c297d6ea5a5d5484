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

/**
 * Maps the data of any kind of result, keeping its kind, code, message and errors.
 */
inline fun <T, R> Result<T>.map(transform: (T) -> R): Result<R> = when (this) {
    is Result.Success -> Result.Success(transform(data), code, message)
    is Result.Error -> Result.Error(error, data?.let(transform), apiErrors, code, message)
    is Result.Loading -> Result.Loading(data?.let(transform))
}
