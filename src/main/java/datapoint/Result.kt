/*
 * Models a load's state as Success, Error or Loading, each of which may carry data. Error also
 * holds the throwable, API errors, code and message.
 */
package datapoint

import com.belbero.networking.ApiErrors

sealed class Result<out T> {
    abstract val data: T?

    data class Success<out T>(override val data: T, val code: Int = 200, val message: String? = null): Result<T>() {
        val value: T get() = data
    }

    data class Error<out T>(val error: Throwable, override val data: T? = null, val apiErrors: ApiErrors = ApiErrors(listOf()), val code: Int = 0, val message: String? = null): Result<T>()

    data class Loading<out T>(override val data: T? = null): Result<T>()

    /**
     * Replaces only the data through copy, keeping the variant and its other fields.
     */
    fun map(value: @UnsafeVariance T): Result<T> = when(this) {
        is Error -> copy(data = value)
        is Loading -> copy(data = value)
        is Success -> copy(data = value)
    }

    val isSuccess: Boolean
        get() = this is Success

    /**
     * Yields data for every variant; null when an Error or Loading carries none.
     */
    fun dataOrNull(): T? = when (this) {
        is Error -> data
        is Loading -> data
        is Success -> data
    }
}
