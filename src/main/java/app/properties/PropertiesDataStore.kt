package app.properties

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

/**
 * Keeps the whole list of Property values as one JSON document in a datastore named
 * "properties_store"; every query reads the current snapshot with data.first(), and every write
 * goes through updateData.
 */
class PropertiesDataStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : StateDataStore<List<Property>>(
    context = context,
    name = "properties_store",
    serializer = object : Serializer<List<Property>> {
        override val defaultValue: List<Property> = emptyList()
        /**
         * Resolves the list serializer from the serializers module of the injected Json, so any
         * contextual serializers registered there also apply to Property.
         */
        private val serializer: KSerializer<List<Property>> = json.serializersModule.serializer()

        override suspend fun readFrom(input: InputStream): List<Property> {
            val bytes = input.readBytes()
            // A file left empty by writeTo reads as zero bytes, which maps back to the empty
            // default instead of failing to parse.
            return if (bytes.isEmpty()) {
                defaultValue
            } else {
                json.decodeFromString(serializer, String(bytes))
            }
        }

        override suspend fun writeTo(t: List<Property>, output: OutputStream) {
            // An empty file reads back as the default value, so nothing is written for it.
            if (t != defaultValue) {
                output.write(json.encodeToString(serializer, t).toByteArray())
            }
        }
    },
    scope = scope,
    initialValue = emptyList(),
    started = SharingStarted.Lazily
) {

    suspend fun propertiesOf(
        entityType: EntityType,
        includeHidden: Boolean = false
    ): List<Property> {
        // Hidden properties are dropped unless includeHidden is true; for example, two properties
        // of one entity type, one of them hidden, give one result by default and two with the
        // flag.
        return data
            .first()
            .filter { it.entityType == entityType && (includeHidden || !it.hidden) }
    }

    suspend fun update(
        entityType: EntityType,
        properties: List<Property>
    ) {
        // Only the given entity type's properties are replaced: the others keep their order and
        // the new list is appended after them.
        updateData { oldProperties ->
            oldProperties.filter { old -> old.entityType != entityType } + properties
        }
    }

    suspend fun byTagPropertyId(propertyId: TagPropertyId): Property? {
        return data.first().find {
            // Returns the first match or null; Custom ids compare against Property.id, while
            // GroupTags matches on the GROUP_TAGS field.
            when (propertyId) {
                is TagPropertyId.Custom -> {
                    it.id == propertyId.id
                }

                TagPropertyId.GroupTags -> {
                    it.field == PropertyType.GROUP_TAGS
                }
            }
        }
    }

    /** Replaces all properties and returns the ids of those that are no longer present. */
    suspend fun update(properties: List<Property>): List<Long> {
        // Filled inside the transform so the collected ids come from the list that is actually
        // being replaced.
        val oldPropertyIds = mutableSetOf<Long>()
        updateData { oldProperties ->
            oldProperties.forEach { oldPropertyIds.add(it.id) }
            properties
        }
        // Taking out every id that is still present leaves only the dropped ones; for example, old
        // ids {1, 2, 3} and new ids {2, 4} return [1, 3].
        properties.forEach { property ->
            oldPropertyIds.remove(property.id)
        }
        return oldPropertyIds.toList()
    }
}
