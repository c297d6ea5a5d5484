/*
 * Helpers over Result values and flows: merging single-item results into a batch list, dropping
 * Loading emissions without data, and collapsing a list result to its first element.
 */
package datapoint

import com.belbero.networking.NoElementInBatchResponseException
import datapoint.Result.Error
import datapoint.Result.Loading
import datapoint.Result.Success
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.NoWhenBranchMatchedException

/**
 * Two Successes append, e.g. Success([1,2]) with Success(3) gives Success([1,2,3]); an Error other
 * appends its data to this data and blanks its message to null; anything else returns this.
 */
internal fun Result<List<Long>>.appendBatchResult(other: Result<Long>): Result<List<Long>> = when {
    this is Success && other is Success -> Success(this.value + other.value)
    else -> {
        when (other) {
            is Error -> Error(
                other.error,
                other.data?.let { this.data.orEmpty() + it },
                other.apiErrors,
                other.code,
                other.message?.ifBlank { null },
            )

            else -> this
        }
    }
}

private class FilterNonEmptyCollector<T>(
    private val collector: FlowCollector<Result<T>>,
) : FlowCollector<Result<T>> {

    override suspend fun emit(result: Result<T>) {

        // Loading results without data are dropped
        if (result is Loading && result.data == null) {
            return
        }

        collector.emit(result)
    }
}

/**
 * Wraps the upstream lazily so each collect passes through the filter; Success and Error always
 * pass.
 */
internal fun <T> Flow<Result<T>>.filterNonEmptyOrError(): Flow<Result<T>> {
    return object : Flow<Result<T>> {
        override suspend fun collect(collector: FlowCollector<Result<T>>) {
            this@filterNonEmptyOrError.collect(FilterNonEmptyCollector(collector))
        }
    }
}

/**
 * An empty Success becomes an Error; Error and Loading keep only their first data element, or none
 * when data is null or empty.
 */
public fun <T> Result<List<T>>.unwrapSingleBatch(): Result<T> = when {
    this is Success && value.isEmpty() -> Error(NoElementInBatchResponseException())
    this is Success -> Success(value.first())

    this is Error && (data as Collection<*>?).isNullOrEmpty() -> Error(
        error
    )

    this is Error -> Error(
        error,
        data!!.first()
    )

    this is Loading && (data as Collection<*>?).isNullOrEmpty() -> Loading()
    this is Loading -> Loading(data!!.first())
    else -> throw NoWhenBranchMatchedException()
}
