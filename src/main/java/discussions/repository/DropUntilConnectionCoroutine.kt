/*
 * Collects the connection flow through ConnectionFlagCollector, so the downstream collector
 * receives nothing until the first true value sets the shared flag.
 */
package discussions.repository

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DropUntilConnectionCoroutine(
    private val flow: Flow<Boolean>,

    private val flag: Ref.BooleanRef,
) : suspend (FlowCollector<Boolean>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Boolean>) {
        flow.collect(ConnectionFlagCollector(flag, collector))
    }
}
