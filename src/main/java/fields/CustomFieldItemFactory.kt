package fields

import app.listcontroller.DecoratedItem
import app.repository2.CustomTagRepository
import co.quateto.fields.properties.item.SimpleFieldItem
import co.quateto.fields.properties.item.TagsFieldItem
import com.belbero.model.properties.DataType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Builds the row that edits one custom property of an entity from the property and its current
 * value: text and number properties get a text field, multi-select ones a tags field whose tags
 * load from [CustomTagRepository] and whose coroutines are children of [factory]. Other data
 * types have no row here (null).
 */
object CustomFieldItemFactory : KoinComponent {

    fun create(
        property: Property,
        value: PropertyValue?,
        flow: Flow<Boolean>,
        factory: Job,
    ): DecoratedItem<*>? = when (property.dataType) {
        DataType.STRING, DataType.NUMBER -> SimpleFieldItem(property, value?.valueToString(), flow)

        DataType.MULTI_SELECT -> {
            val repository = get<CustomTagRepository>()
            val propertyId = TagPropertyId.fromProperty(property)
            TagsFieldItem(
                property,
                flow,
                { ids -> repository.tagsByIds(propertyId, ids).data ?: emptyList() },
                (value as? PropertyValue.MultiSelect)?.value ?: emptyList(),
                factory,
            )
        }

        else -> null
    }
}
