package app.fields

import app.listcontroller.DecoratedItem
import app.repository2.CustomTagRepository
import co.quateto.fields.properties.item.DateFieldItem
import co.quateto.fields.properties.item.LinkFieldItem
import co.quateto.fields.properties.item.SimpleFieldItem
import co.quateto.fields.properties.item.TagsFieldItem
import com.belbero.model.properties.DataType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import org.koin.java.KoinJavaComponent.get

/**
 * The field item for a custom property of an entity, showing the entity's [value] for it (null when
 * it has none): a text field for strings and numbers, a date field, a link field or the tags field.
 * Data types with no field give null. The tags field's loading runs under [parentJob].
 */
fun createCustomFieldItem(
    property: Property,
    value: PropertyValue?,
    enabled: Flow<Boolean>,
    parentJob: Job,
): DecoratedItem<*>? = when (property.dataType) {
    DataType.STRING, DataType.NUMBER -> SimpleFieldItem(property, value?.valueToString(), enabled)
    DataType.DATE -> DateFieldItem(property, (value as? PropertyValue.Date)?.value, enabled)
    DataType.LINK -> LinkFieldItem(property, value?.valueToString(), enabled)
    DataType.MULTI_SELECT -> TagsFieldItem(
        property,
        enabled,
        { ids ->
            get<CustomTagRepository>(CustomTagRepository::class.java)
                .tagsByIds(TagPropertyId.Custom(property.id), ids).data ?: emptyList()
        },
        (value as? PropertyValue.MultiSelect)?.value ?: emptyList(),
        parentJob,
    )
    else -> null
}

/**
 * An item that ends a section of the list; the last one of a list is told so.
 */
interface SectionItem {
    val lastInSection: kotlinx.coroutines.flow.MutableStateFlow<Boolean>?
}
