package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The job launched with launchTagged under [tag] that has not finished yet, or null (also when the
 * scope has no tag context).
 */
fun CoroutineScope.getTagged(tag: Any): Job? = coroutineContext[CoroutineTagContext]?.jobs?.get(tag)
