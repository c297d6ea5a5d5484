/*
 * Holds one property's named tag list as a field, keyed by its propertyId.
 */
package app.profile

import loaders.chat.TagTask

data class CustomTagsFieldData(
    val propertyId: Long,
    val name: String,
    val tags: List<TagTask>
) : FieldData {
    val key: String = "custom_tags_field_$propertyId"
}
