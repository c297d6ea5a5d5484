/*
 * Turns each upstream list of property types into true or false depending on whether EMAIL is
 * present, emitting one Boolean per list through a private wrapping collector.
 */
package app.user.edit

import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmailFlow(private val upstream: Flow<List<PropertyType>>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(EmailCollector(collector))
    }

    private class EmailCollector(private val collector: FlowCollector<Boolean>) :
        FlowCollector<List<PropertyType>> {
        override suspend fun emit(value: List<PropertyType>) {
            // An empty list emits false.
            collector.emit(value.contains(PropertyType.EMAIL))
        }
    }
}
