/*
 * Converts each list of property types from upstream into a flag showing whether NICKNAME is
 * present, suspending on the downstream emit before upstream can continue.
 */
package app.user.edit

import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NicknameFlow(private val upstream: Flow<List<PropertyType>>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NicknameCollector(collector))
    }

    private class NicknameCollector(private val collector: FlowCollector<Boolean>) :
        FlowCollector<List<PropertyType>> {
        override suspend fun emit(value: List<PropertyType>) {
            collector.emit(value.contains(PropertyType.NICKNAME))
        }
    }
}
