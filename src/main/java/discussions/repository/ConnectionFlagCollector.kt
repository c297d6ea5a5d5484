package discussions.repository

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Drops values until the first connection, then forwards every value.
internal class  ConnectionFlagCollector(
    private val flag: Ref.BooleanRef,

    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // The first true only sets the flag and is not forwarded; later values, true or false, all
        // pass.
        if (flag.element) collector.emit(value)
        else if (value) flag.element = true
    }
}
