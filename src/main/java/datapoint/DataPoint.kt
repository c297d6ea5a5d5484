package datapoint

import com.belbero.networking.ApiErrors
import com.belbero.networking.LoadNotImplementedException
import coroutines.launchLocked
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Base class for a data point managing resource loading with fetching, operation deduplication,
 * retry, consumption tracking, eviction, and result interception.
 *
 * Data points can be queried as one-shot results via [asResult] or as reactive
 * flows via [asFlow].
 */
abstract class DataPoint<P, R>(
	protected val client: HttpClient,
	private val name: String
) {

	/**
	 * Parent of every operation's job, so cancelling it stops all operations of this data point.
	 */
	private val job = SupervisorJob()

	/**
	 * Coroutine scope in which operations and eviction tasks are executed;
	 * backed by a supervisor job so that a failing operation does not cancel its siblings.
	 */
	val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

	/**
	 * Guards the operation store: find-or-create, consumption marking, release and eviction all
	 * run under it.
	 */
	val mutex: Mutex = Mutex()

	data class Operation<P, R>(
		val parameter: P,
		val consumed: Boolean,
		val job: Job,
		val policies: OperationPolicies<P, R>,
		val results: MutableSharedFlow<Result<R>>
	)

	/**
	 * Loads the operation's data and delivers the result to the operation's results.
	 */
	private fun executeOperation(
		key: UUID,
		operation: Operation<P, R>
	): Job {
		// Runs in the operation's own job so that cancelling the operation also cancels its load.
		// The parameter is resolved first (after the consumption delay), so a list operation loads the items that later
		// requests added to it while it was pending; any failure falls back to the operation's own parameter.
		return scope.launch(operation.job) {
			val parameter = runCatching { resolveParameter(key) }.getOrDefault(operation.parameter)
			operation.results.emit(loadDataAsResult(key, parameter, 0))
		}
	}

	/**
	 * Waits for the consumption delay of the operation.
	 */
	private fun consumeOperation(
		key: UUID,
		operation: Operation<P, R>
	): Job {
		return scope.launch(operation.job) {
			delay(operation.policies.resolveConsumeAfter(operation.parameter, policies))
		}
	}

	/**
	 * Waits for the eviction delay of the operation.
	 */
	private fun expireOperation(
		key: UUID,
		operation: Operation<P, R>
	): Job {
		// As the first commit's DataPoint.kt evicted: the delay runs only while no one collects the results, so an
		// observer's operation (and its repeats) lives as long as the observer.
		return scope.launch(operation.job) {
			operation.results.subscriptionCount.collectLatest { count ->
				if (count == 0) {
					delay(operation.policies.resolveEvictAfter(operation.parameter, policies))
					cancel()
				}
			}
		}
	}

	/**
	 * Removes the operation from storage and cancels its job.
	 */
	private fun releaseOperation(
		key: UUID,
		operation: Operation<P, R>
	): Job {
		// Removal happens under the mutex before the cancel; this runs outside the operation's job
		// so it still happens when the operation was already cancelled.
		return scope.launch {
			mutex.withLock {
				takeOperation(key)
			}
			operation.job.cancel()
		}
	}

	/**
	 * Suspends for the consumption delay that the policies of the operation identified by [key]
	 * resolve for its parameter.
	 */
	protected open suspend fun awaitOperation(key: UUID) {
		val watch = requireOperation(key)
		delay(watch.policies.resolveConsumeAfter(watch.parameter, policies))
	}

	/**
	 * Marks an operation as consumed, suspending for its consumption delay first.
	 *
	 * An operation that is already consumed is returned at once.
	 *
	 * @return The parameter of the consumed operation.
	 */
	open suspend fun resolveParameter(key: UUID): P {
		// The lock is released before the consumption wait so other callers are not blocked during
		// the delay.
		mutex.withLock {
			val operation = requireOperation(key)

			if (operation.consumed) {
				return operation.parameter
			}
		}

		awaitOperation(key)

		// The operation is looked up again because it may have been released or evicted during the
		// wait; if so, requireOperation throws.
		return mutex.withLock {
			val operation = requireOperation(key)

			putOperation(
				key = key,
				operation = operation.copy(consumed = true)
			)

			operation.parameter
		}
	}

	private fun requireOperation(key: UUID): Operation<P, R> {
		return getOperation(key) ?: error("Operation[$name]($key) disappear")
	}

	/**
	 * Whether an operation's parameter and policies make it a match for finding.
	 *
	 * Return true to declare any operation to be a match here is almost certainly a bug.
	 */
	open fun matches(
		operation: Operation<P, R>,
		parameter: P,
		policies: OperationPolicies<P, R>
	): Boolean {
		// Requires equal parameters as well as compatible policies, so one load is shared only
		// between compatible queries.
		return operation.parameter == parameter && operation.policies.isCompatibleWith(policies)
	}

	abstract val policies: OperationPolicies<P, R>

	protected abstract suspend fun loadData(parameter: P): R

	/**
	 * Gets an operation by key.
	 */
	abstract fun getOperation(key: UUID): Operation<P, R>?

	/**
	 * Puts an operation with key and return whether the operation is stored.
	 */
	abstract fun putOperation(
		key: UUID,
		operation: Operation<P, R>
	): Boolean

	/**
	 * Takes an operation with key; i.e. atomic get and remove.
	 */
	abstract fun takeOperation(key: UUID): Operation<P, R>?

	abstract fun removeOperations(predicate: (Operation<P, R>) -> Boolean)

	/**
	 * Locates a stored operation matching the given predicate.
	 *
	 * @return The key and the first stored operation for which the predicate returns true;
	 *         or null if no such operation exists.
	 */
	abstract fun findMatching(
		predicate: (Operation<P, R>) -> Boolean
	): Pair<UUID, Operation<P, R>>?

	/**
	 * Removes all stored operations.
	 */
	abstract fun clear()

	/**
	 * Side-effect handlers run before interceptors; any exception from either becomes an error
	 * that keeps the original result's data.
	 */
	private suspend fun interceptResult(parameter: P, result: Result<R>): Result<R> {
		return try {
			when (result) {
				is Result.Success -> {
					handleSuccess(parameter, result)
					interceptSuccess(parameter, result)
				}

				is Result.Error -> {
					handleFailure(parameter, result)
					interceptFailure(parameter, result)
				}

				else -> result
			}
		} catch (error: Exception) {
			Result.Error(error, result.data)
		}
	}

	private suspend fun loadDataAsResult(
		key: UUID,
		parameter: P,
		attempt: Int
	): Result<R> {
		var result: Result<R>

		try {
			result = Result.Success(loadData(parameter))

		} catch (error: LoadNotImplementedException) {
			// Rethrown rather than turned into a result, so it fails the operation's job and no
			// result is emitted.
			throw error

		} catch (error: ResponseException) {
			result = Result.Error(
				error = error,
				apiErrors = try {
					// If the error body cannot be parsed, an empty error list is used so the
					// original response error is still reported.
					error.response.body<ApiErrors>()

				} catch (error: Throwable) {
					ApiErrors(emptyList())
				},
				code = error.response.status.value,
				message = error.response.status.description
			)

		} catch (error: Throwable) {
			if (error is CancellationException) throw error
			result = Result.Error(error)
		}

		if (result !is Result.Error) {
			return interceptResult(parameter, result)
		}

		// Once the operation is gone from storage, no retry is attempted.
		val watch = getOperation(key) ?: return interceptResult(parameter, result)

		return if (watch.policies.shouldRetry(result, attempt, policies)) {
			// Retries by recursion with the attempt counter raised; shouldRetry decides when to
			// stop.
			loadDataAsResult(key, parameter, attempt + 1) // retry
		} else {
			interceptResult(parameter, result)
		}
	}

	private suspend fun awaitOperationResult(
		parameter: P,
		policies: OperationPolicies<P, R>
	): Flow<Result<R>> {
		// Find-or-create runs under the lock so concurrent callers with matching queries share one
		// operation.
		val watch = mutex.withLock {
			// An eviction delay of zero or less means the result is never shared, so a fresh
			// operation is always created.
			if (policies.resolveEvictAfter(parameter, this.policies) <= 0L) {
				createOperation(parameter, policies)
			} else {
				findOperation(parameter, policies) ?: createOperation(parameter, policies)
			}
		}

		// Codes pass through and blank messages become null.
		return watch.results.map { result ->
			if (result is Result.Success) {
				Result.Success(
					data = transform(parameter, result.data),
					code = result.code,
					message = result.message.takeUnless { it.isNullOrBlank() }
				)
			} else {
				result
			}
		}
	}

	/**
	 * Resolves the data point's result as a flow.
	 *
	 * Without fetching, the operation results are emitted as they are produced. With fetching,
	 * the fetched data combined with the operation results is emitted alongside the operation
	 * results, before them if the fetch policy is enabled and after them otherwise.
	 */
	open fun asFlow(
		parameter: P,
		policiesBuilder: OperationPolicyBuilder<P, R>.() -> Unit
	): Flow<Result<R>> {
		val policies = OperationPolicies(QueryBuilderImpl<P, R>().apply(policiesBuilder))

		val fetch = policies.resolveFetch(
			parameter,
			this.policies
		) ?: return flow { emitAll(awaitOperationResult(parameter, policies)) }

		return channelFlow {
			val operationFlow = awaitOperationResult(parameter, policies)
			val preferFetch = policies.isFetchPolicyEnabled()

			// While the remote result is still loading, the fetched local data is shown as a
			// success in its place.
			val flow = combine(fetch, operationFlow) { local, remote ->
				if (remote is Result.Loading) Result.Success(local) else remote
			}.distinctUntilChanged { old, new ->
				old.javaClass == new.javaClass && old.data == new.data
			}

			// Offer fetching data first if enabled
			if (preferFetch) launch { flow.collect { send(it) } }

			launch { operationFlow.collect { send(it) } }

			// Only send fetching data after operation result if not prefers fetch
			if (!preferFetch) launch { flow.collect { send(it) } }
		}
	}

	/**
	 * Resolves the data point's result once.
	 *
	 * Fetched data is returned if available; otherwise the first operation result that is not
	 * loading is returned.
	 */
	open suspend fun asResult(
		parameter: P,
		policiesBuilder: OperationPolicyBuilder<P, R>.() -> Unit = {}
	): Result<R> {
		val policies = OperationPolicies(QueryBuilderImpl<P, R>().apply(policiesBuilder))

		// Fetch is resolved without the data point's own policies as fallback, so only this
		// query's fetch setting applies.
		val fetched = policies.resolveFetch(parameter, null)?.firstOrNull()

		if (fetched != null) {
			return Result.Success(transform(parameter, fetched))
		}

		// Loading results are skipped; the first success or error is returned.
		return awaitOperationResult(parameter, policies).first { it !is Result.Loading }
	}

	/**
	 * Evicts the data point state matching the given predicate.
	 */
	fun evict(predicate: (P) -> Boolean) {
		scope.launchLocked(mutex, Dispatchers.Default) {
			removeOperations { predicate(it.parameter) }
		}
	}

	/**
	 * Performs an optional transformation on a data point's data before it is delivered.
	 *
	 * No transformation is performed by default.
	 */
	protected open suspend fun transform(parameter: P, data: R): R {
		return data
	}

	/**
	 * Performs an optional interception on a data point's success result after the data point
	 * processes the success event but before the result is delivered to the channel.
	 *
	 * No interception is performed by default.
	 */
	protected open suspend fun interceptSuccess(
		parameter: P,
		result: Result.Success<R>
	): Result<R> {
		return result
	}

	/**
	 * Performs an optional interception on a data point's failure result after the data point
	 * processes the failure event but before the result is delivered to the channel.
	 *
	 * No interception is performed by default.
	 */
	protected open suspend fun interceptFailure(
		parameter: P,
		result: Result.Error<R>
	): Result<R> {
		return result
	}

	/**
	 * Performs an optional operation on a data point's success result without affecting the actual
	 * result delivered.
	 *
	 * No operation is performed by default.
	 */
	protected open suspend fun handleSuccess(parameter: P, result: Result.Success<R>) {
	}

	/**
	 * Performs an optional operation on a data point's failure result without affecting the actual
	 * result delivered.
	 *
	 * No operation is performed by default.
	 */
	protected open suspend fun handleFailure(parameter: P, result: Result.Error<R>) {
	}

	/**
	 * Evicts the operation state for the specified parameter.
	 */
	fun evict(parameter: P): Job {
		return scope.launchLocked(mutex, Dispatchers.Default) {
			removeOperations { it.parameter == parameter }
		}
	}

	/**
	 * Evicts all operation states.
	 */
	fun evictAll(): Job {
		return scope.launchLocked(mutex, Dispatchers.Default) {
			clear()
		}
	}

	/**
	 * Finds an operation matching the given parameter and policies.
	 */
	open fun findOperation(
		parameter: P,
		policies: OperationPolicies<P, R>
	): Operation<P, R>? {
		// The key is not needed by callers.
		val (key, operation) = findMatching { matches(it, parameter, policies) } ?: return null
		return operation
	}

	/**
	 * Creates a new operation for the given parameter and policies.
	 */
	private fun createOperation(
		parameter: P,
		policies: OperationPolicies<P, R>
	): Operation<P, R> {
		val key = UUID.randomUUID()
		// Each operation gets a child supervisor job of the data point's job. Replay of 1 lets
		// callers that join later still receive the latest result.
		val operation = Operation(
			parameter,
			false,
			SupervisorJob(job),
			policies,
			MutableSharedFlow<Result<R>>(replay = 1)
		)

		if (putOperation(key, operation)) {
			// Lifecycle in strict order: load, consumption delay, eviction delay, then removal.
			// The result stays shareable until the eviction delay ends.
			maybeWatchCanceler(operation)
			maybeSelfRepeat(key, operation)
			scope.launch {
				executeOperation(key, operation).join()
				consumeOperation(key, operation).join()
				expireOperation(key, operation).join()
				releaseOperation(key, operation)
			}
			return operation
		}

		// When the store refuses the operation, it never runs. The error is kept in the replay
		// cache so collectors fail at once instead of waiting forever.
		operation.job.cancel()
		operation.results.tryEmit(
			Result.Error(
				IllegalStateException(
					"Operation[${parameter}] cannot be hosted"
				)
			)
		)

		return operation
	}

	// Cancels the operation's job once its cancel signal reports true.
	private fun maybeWatchCanceler(operation: Operation<P, R>): Job = scope.launch(operation.job) {
		val cancelSignal = operation.policies.resolveCancel(policies)

		if (cancelSignal != null) {

			// Suspends until the signal emits true; if it completes without true, first throws and
			// the job is not cancelled.
			cancelSignal.first { it }

			operation.job.cancel()

		}
	}

	// Loads again on every repeat signal, but only while someone is subscribed.
	private fun maybeSelfRepeat(key: UUID, operation: Operation<P, R>): Job = scope.launch(operation.job) {
		operation.policies.launchRepeats(operation.parameter, policies)?.collect {
			operation.results.subscriptionCount.first { it > 0 }
			operation.results.emit(loadDataAsResult(key, operation.parameter, 0))
		}
	}
}
