/*
 * Emits, for every list of property types collected upstream, whether GROUP_TAGS appears in it;
 * nothing runs until a downstream collector calls collect.
 */
package app.user.edit

import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupTagsFlow(private val upstream: Flow<List<PropertyType>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GroupTagsCollector(collector))
    }

    private class GroupTagsCollector(private val collector: FlowCollector<Boolean>) :
        FlowCollector<List<PropertyType>> {
        override suspend fun emit(value: List<PropertyType>) {
            // Equal results in a row are emitted again, not filtered.
            collector.emit(value.contains(PropertyType.GROUP_TAGS))
        }
    }
}
