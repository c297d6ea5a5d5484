/*
 * Works like the fixed-type flows, except that each upstream list of property types becomes a
 * Boolean telling whether it contains the field of the Property given at construction.
 */
package app.user.edit

import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PropertyFlow(
    private val upstream: Flow<List<PropertyType>>,
    private val property: Property
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PropertyCollector(collector, property))
    }

    private class PropertyCollector(
        private val collector: FlowCollector<Boolean>,
        private val property: Property
    ) : FlowCollector<List<PropertyType>> {
        override suspend fun emit(value: List<PropertyType>) {
            // The property's field is read again on every emission rather than once.
            collector.emit(value.contains(property.field))
        }
    }
}
