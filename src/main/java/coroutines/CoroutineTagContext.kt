package coroutines

import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.ConcurrentHashMap

/**
 * A coroutine context element that enables tagging and tracking of child coroutines within a structured concurrency scope.
 *
 * This class provides functionality to associate coroutines with specific tags, allowing for organized management
 * of coroutines running concurrently. It can be used to group related coroutines under the same logical
 * component and manage their lifecycle collectively.
 */
class CoroutineTagContext : CoroutineContext.Element {
    /**
     * Companion object that serves as the key for the [CoroutineTagContext] element.
     * This is required for coroutine context element retrieval using [CoroutineContext.get] and [CoroutineScope.get].
     */
    companion object : CoroutineContext.Key<CoroutineTagContext>

    /**
     * A thread-safe map that associates tags with their corresponding [Job] instances.
     *
     * This map is used to track coroutines by their tags.
     * When a coroutine is launched with a specific tag, its job reference is stored in this map.
     * The map is thread-safe to handle concurrent access from multiple coroutines.
     */
    val jobs = ConcurrentHashMap<Any, Job>()

    /**
     * Returns the key that uniquely identifies this context element type.
     * This implementation returns the [CoroutineTagContext] companion object.
     *
     * @return The key for this context element.
     */
    override val key: CoroutineContext.Key<*> get() = Companion
}
