/*
 * Wraps system tags as a field with one fixed key.
 */
package app.profile

import loaders.chat.TagTask

data class SystemTagsFieldData(val tags: List<TagTask>) : FieldData {
    val key: String = "system_tags_field"
}
