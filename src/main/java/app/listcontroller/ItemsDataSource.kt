/*
 * Base for paged list loading: load operations are coroutines launched through launchLocked with a
 * shared mutex, and each one emits Operation values that the subclass's source applies in order.
 * Range updates from dispatchChange feed two ThresholdLoadState machines, which call onStart or
 * onEnd when their threshold conditions hold. A LockingContext in an operation's context locks
 * those machines while the block runs, then sets their state from how much the item list grew.
 * initialize runs once, before the first range update; close cancels running operations and
 * restarts the loader; destroy cancels everything.
 */
package app.listcontroller

import app.extensions.android.Disposable
import coroutines.CoroutineTagContext
import coroutines.launchLocked
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import logging.Logger
import org.koin.core.component.KoinComponent

abstract class ItemsDataSource<Item, Container>(
	protected val pageSize: Int,
	protected val threshold: Int,
	parentJob: Job?
) : KoinComponent,
	Disposable {
	private var initialized = false
	/**
	 * The end condition holds when count minus e is at most the threshold, e.g. threshold 5, e 46,
	 * count 50 gives 4 <= 5.
	 */
	protected open val endState: LoadStateMachine by lazy {
		ThresholdLoadState(
			threshold,
			{ onEnd() },
			{ t, _, e, count -> count - e <= t }
		)
	}
	/**
	 * The start condition holds when s is at most the threshold, e.g. s 3 with threshold 5.
	 */
	protected open val startState: LoadStateMachine by lazy {
		ThresholdLoadState(
			threshold,
			{ onStart() },
			{ t, s, _, _ -> s <= t }
		)
	}
	protected val mutex = Mutex()
	private val resultMutex = Mutex()
	private val jobs = CoroutineTagContext()
	/**
	 * job is the root, a child of parentJob; operations run under scopeJob, a child of job, so
	 * close can cancel operations only, while destroy cancels job and with it scopeJob.
	 */
	private val job = SupervisorJob(parentJob)
	private val scopeJob = SupervisorJob(job)
	protected val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job + jobs)

	protected open fun onStart(): Job? = null
	protected open fun onEnd(): Job? = null

	protected fun loadOperation(
		context: CoroutineContext = EmptyCoroutineContext,
		block: suspend MutableScope<Item, Container>.() -> Unit
	) = operation(context) {
		// A lock exists only when the caller passed one of the LockingContext elements built
		// below.
		val lock = coroutineContext[LockingContext]
		lock?.lock()
		val s = LockedScope(this)
		try {
			s.block()
		} finally {
			// In finally, so the machines get a new state even when the block throws or is
			// cancelled.
			lock?.run { s.withState(::applyState) }
		}
	}

	protected fun initialize() {
		// initialized is set only after startLoader returns, so an exception there lets the next
		// call try again.
		if (!initialized) {
			onInitialize()
			startLoader()
			initialized = true
		}
	}

	protected open fun onInitialize() {}

	protected open fun onDestroy() {}

	protected open fun onClose() {}

	protected fun operation(
		context: CoroutineContext = EmptyCoroutineContext,
		block: suspend Scope<Item, Container>.() -> Unit
	): Job {
		val n = context[NameContext]
		val handler = CoroutineExceptionHandler { _, t ->
			Logger.d(t)
		}
		return scope.launchLocked(
			mutex,
			context + scopeJob + handler
		) {
			// A cold flow per operation; each value the block emits is applied to source before
			// the block continues.
			val flow = flow<Operation<Container>> {
				ScopeImpl(this).block()
			}
			flow.collect {
				source.applyOperation(it)
			}
		}.also {
			// A named operation replaces the previous one with the same name
			if (n != null) {
				// put returns the job previously stored under that name, which is then cancelled;
				// a null name skips registration.
				jobs.jobs.put(n.name ?: return@also, it)?.cancel()
			}
		}
	}

	protected abstract val source: ItemsSource<Item, Container>
	protected abstract fun startLoader(): Job

	fun close() {
		// Running operations are cancelled but job stays active, so startLoader can launch new
		// work at once.
		onClose()
		scopeJob.cancelChildren()
		startLoader()
	}

	protected fun dispatchChange(
		firstItemIndex: Int,
		lastItemIndex: Int,
		itemCount: Int
	) {
		initialize()
		startState.updateRange(firstItemIndex, lastItemIndex, itemCount)
		endState.updateRange(firstItemIndex, lastItemIndex, itemCount)
	}

	protected suspend fun <T> resultingOperation(
		context: CoroutineContext = EmptyCoroutineContext,
		block: suspend Scope<Item, Container>.() -> T
	): T {
		val deferred = CompletableDeferred<T>()
		// If the block throws or the operation is cancelled, for example by a newer one with the
		// same name, the deferred completes exceptionally with that cause.
		operation(context) {
			deferred.complete(block())
		}.invokeOnCompletion { cause ->
			if (cause != null) deferred.completeExceptionally(cause)
		}
		return deferred.await()
	}

	override fun destroy() {
		onDestroy()
		job.cancel()
	}

	private class LockingContext(
		val one: LoadStateMachine,
		val another: LoadStateMachine? = null
	) : AbstractCoroutineContextElement(LockingContext) {
		companion object : CoroutineContext.Key<LockingContext>

		fun applyState(state: LockState, changeCount: Int) {
			/**
			 * changeCount is the item count difference computed in LockedScope.withState.
			 */
			one.updateState(state, expectCountChange = changeCount)
			another?.updateState(state, expectCountChange = changeCount)
		}

		fun lock() {
			one.updateState(LockState.LOCKED, true)
			another?.updateState(LockState.LOCKED, true)
		}
	}

	private inner class ScopeImpl(
		private val collector: FlowCollector<Operation<Container>>
	) : Scope<Item, Container> {
		override val items: List<Item>
			get() = source.items
		override val size: Int
			get() = source.size()
		override val isEmpty: Boolean
			get() = source.isEmpty()

		override suspend fun applyOperation(operation: Operation<Container>) {
			collector.emit(operation)
		}

		override suspend fun collect(flow: Flow<Operation<Container>>) {
			collector.emitAll(flow)
		}
	}

	private inner class LockedScope(
		private val delegate: Scope<Item, Container>
	) : MutableScope<Item, Container> {
		/**
		 * Taken when the scope is built, before the block runs; withState compares it with the
		 * items at the end.
		 */
		private val snapshot = delegate.items

		// Maps the items before and after the operation to the resulting lock state
		private var lockPredicate: (List<Item>, List<Item>) -> LockState = { before, after ->
			if (after.size - before.size >= pageSize)
				LockState.UNLOCKED
			else
				LockState.DISABLED
		}

		/**
		 * Maps true to LOCKED and false to UNLOCKED, whereas setPredicate maps to UNLOCKED or
		 * DISABLED. For lockUntilAdded(10), adding 4 items gives 4 >= 10 false, so UNLOCKED.
		 */
		fun setLockPredicate(predicate: (List<Item>, List<Item>) -> Boolean) {
			lockPredicate = { before, after ->
				if (predicate(before, after))
					LockState.LOCKED
				else
					LockState.UNLOCKED
			}
		}

		override fun setPredicate(predicate: (List<Item>, List<Item>) -> Boolean) {
			lockPredicate = { before, after ->
				if (predicate(before, after))
					LockState.UNLOCKED
				else
					LockState.DISABLED
			}
		}

		override fun unlockAfterAdd(amount: Int) =
			setPredicate { before, after ->
				after.size - before.size >= amount
			}

		override fun lockAlways() {
			// The predicate is always false, so the result is always DISABLED.
			setPredicate { _, _ -> false }
		}

		override fun lockUntilAdded(amount: Int) =
			setLockPredicate { before, after ->
				after.size - before.size >= amount
			}

		override val items: List<Item>
			get() = delegate.items
		override val size: Int
			get() = delegate.size
		override val isEmpty: Boolean
			get() = delegate.isEmpty

		override suspend fun applyOperation(operation: Operation<Container>) {
			delegate.applyOperation(operation)
		}

		override suspend fun collect(flow: Flow<Operation<Container>>) {
			delegate.collect(flow)
		}

		fun withState(block: (LockState, Int) -> Unit) {
			// With pageSize 20 and the default predicate, 20 items before and 45 after give 25 >=
			// 20, so UNLOCKED with change 25; 30 after gives DISABLED with change 10.
			val state = items
			block(
				lockPredicate(snapshot, state),
				state.size - snapshot.size
			)
		}
	}

	/**
	 * Locks both machines; the next two lock only the start or only the end machine.
	 */
	protected fun createLockContext(): CoroutineContext.Element = LockingContext(
		startState,
		endState
	)

	protected fun usersFlow(): CoroutineContext.Element = LockingContext(startState)

	protected fun videoRoomFlow(): CoroutineContext.Element = LockingContext(endState)

	/**
	 * Supplied by the subclass; every emitted Operation ends up in applyOperation here.
	 */
	protected interface ItemsSource<Item, Container> {
		val items: List<Item>
		suspend fun applyOperation(operation: Operation<Container>)

		fun size(): Int
		fun isEmpty(): Boolean
	}

	/**
	 * What operation blocks see: reads go to the source, and writes are emitted into the
	 * operation's flow.
	 */
	interface Scope<Item, Container> {
		val items: List<Item>
		val size: Int
		val isEmpty: Boolean

		suspend fun applyOperation(operation: Operation<Container>)
		suspend fun collect(flow: Flow<Operation<Container>>)
	}

	interface MutableScope<Item, Container> : Scope<Item, Container> {
		fun setPredicate(predicate: (List<Item>, List<Item>) -> Boolean)
		fun lockAlways()
		fun lockUntilAdded(amount: Int)
		fun unlockAfterAdd(amount: Int)
	}

	/**
	 * Key used by operation to register a job by name so that a newer job with the same name
	 * cancels it.
	 */
	private class NameContext : AbstractCoroutineContextElement(NameContext) {
		companion object : CoroutineContext.Key<NameContext>

		@JvmField
		var name: String? = null
	}
}
