package coroutines

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import java.util.concurrent.CancellationException

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
operator fun CoroutineScope.get(tag: Any): Job? {
    // Null when the scope has no tag context or nothing is stored under the tag.
    return coroutineContext[CoroutineTagContext]?.jobs?.get(tag)
}

/**
 * Returns a [CompletableJob] that is already in a completed state.
 */
fun createDeferred(): CompletableJob {
    // Completed at once, so join() returns immediately and isCompleted is already true.
    val job = Job()
    job.complete()
    return job
}

/**
 * Collects values from this [Flow] and launches a coroutine to process them in the provided [CoroutineScope].
 *
 * @param scope The [CoroutineScope] in which to launch the coroutine.
 * @param context Additional [CoroutineContext] for the launched coroutine.
 * @param collector The collector that receives each collected value.
 * @return The [Job] representing the launched coroutine.
 */
fun <T> Flow<T>.launchIn(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    collector: FlowCollector<T>,
): Job = scope.launch(context) {
    collect(collector)
}

/**
 * Launches a coroutine in this [CoroutineScope] that runs [block] while holding the given [Mutex].
 *
 * @receiver The [CoroutineScope] in which to launch the coroutine.
 * @param mutex The [Mutex] that is held while [block] runs.
 * @param context Additional [CoroutineContext] for the launched coroutine.
 * @param block The action to run while the mutex is held.
 * @return The [Job] representing the launched coroutine.
 */
inline fun CoroutineScope.launchLocked(
    mutex: Mutex,
    context: CoroutineContext = EmptyCoroutineContext,
    crossinline block: suspend CoroutineScope.() -> Unit
): Job {
    return launch(context = context) {
        // The lock is taken inside the launched coroutine, so launch returns before it is held;
        // cancellation while waiting skips block.
        mutex.withLock {
            block()
        }
    }
}

fun CoroutineScope.launchTagged(
    tag: Any,
    context: CoroutineContext = EmptyCoroutineContext,
    replace: Boolean = true,
    block: suspend CoroutineScope.() -> Unit,
): Job {
    // A tag context in context takes precedence over the scope's own; with neither, the tag is
    // ignored and the job goes untracked.
    val tagCtx = context[CoroutineTagContext] ?: coroutineContext[CoroutineTagContext] ?: run {
        // If there's no tag context, just launch normally
        return launch(context = context, block = block)
    }

    // A finished job under the tag is replaced even when replace is false; only an active one is
    // returned.
    tagCtx.jobs[tag]?.let { existingJob ->
        if (existingJob.isActive && !replace) return existingJob
        existingJob.cancel()
    }

    // The entry is stored before the handler is attached; if the job has already finished, the
    // handler runs at once and clears it.
    return launch(context = context, block = block).also { newJob ->
        tagCtx.jobs[tag] = newJob
        newJob.invokeOnCompletion {
            // Only drop the entry if it still belongs to this job, not to a newer one under the same tag
            tagCtx.jobs.remove(tag, newJob)
        }
    }
}

fun CoroutineScope.cancelByTag(tag: Any, cause: CancellationException? = null): Job? {
    val tagCtx = coroutineContext[CoroutineTagContext] ?: return null
    // Removed before cancelling, so lookups by tag find nothing while the job winds down.
    val job = tagCtx.jobs.remove(tag) ?: return null
    job.cancel(cause)
    return job
}

fun CoroutineScope.cancelMatching(cause: CancellationException? = null, predicate: (Any) -> Boolean) {
    val tagCtx = coroutineContext[CoroutineTagContext] ?: return
    // Entries are removed through the iterator while walking; jobs added concurrently may or may
    // not be visited.
    tagCtx.jobs.entries.iterator().let {
        while (it.hasNext()) {
            val (tag, job) = it.next()
            if (predicate(tag)) {
                job.cancel(cause)
                it.remove()
            }
        }
    }
}

/**
 * Extension on CoroutineScope that joins a coroutine Job associated with the given tag.
 *
 * This function allows you to await the completion of a coroutine that was previously launched with a specific tag
 * within the structured concurrency context. If no job is found for the provided tag, the function does nothing.
 *
 * @param tag The tag associated with the coroutine job to join
 */
suspend inline fun CoroutineScope.joinByTag(tag: Any) {
    // Returns at once when nothing is stored under the tag.
    coroutineContext[CoroutineTagContext]?.jobs?.get(tag)?.join()
}

/**
 * Launches a coroutine within the given [CoroutineScope] that collects values from the receiver [Flow]
 * and ties the job's lifecycle to a specific tag. If a coroutine with the same tag is already active,
 * it can be replaced based on the [replace] flag.
 *
 * @param tag An identifier to associate with the launched coroutine's job.
 * @param scope The [CoroutineScope] in which to launch the coroutine.
 * @param replace If true, cancels any existing job with the same tag before launching a new one.
 * If false, returns the existing active job without launching a new one.
 * @param collector The collector that receives the values emitted by the Flow.
 * @return The [Job] instance representing the launched coroutine.
 */
fun <T> Flow<T>.launchTaggedIn(
    tag: Any,
    scope: CoroutineScope,
    replace: Boolean = true,
    collector: FlowCollector<T>,
): Job = scope.launchTagged(tag, replace = replace) {
    // No context is passed, so the tag context comes only from scope.
    collect(collector)
}

/** [launchTaggedIn] with the flow as its first argument, as the view models call it. */
@JvmName("launchTaggedInFlow")
fun <T> launchTaggedIn(
    flow: Flow<T>,
    tag: Any,
    scope: CoroutineScope,
    replace: Boolean = true,
    collector: FlowCollector<T>,
): Job = flow.launchTaggedIn(tag, scope, replace, collector)

/** [launchTaggedIn] for the values an item sends on a channel (a field item's edits). */
fun <T> launchTaggedIn(
    channel: kotlinx.coroutines.channels.ReceiveChannel<T>,
    tag: Any,
    scope: CoroutineScope,
    replace: Boolean = true,
    collector: FlowCollector<T>,
): Job = channel.receiveAsFlow().launchTaggedIn(tag, scope, replace, collector)
