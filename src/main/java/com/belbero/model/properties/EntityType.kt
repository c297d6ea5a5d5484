/*
 * Lists the kinds of entity a property can refer to, each with an icon, a plural title string, an
 * analytics name and a plurals resource.
 */
package com.belbero.model.properties

import com.belbero.model.properties.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EntityType(
    val iconRes: Int,
    val titleMultipleRes: Int,
    val analyticsName: String,
    val plural: Int,
) {
    /**
     * Serial names here are capitalized, unlike the lowercase names in the other enums.
     */
    @SerialName("Task") TASK(
        R.drawable.ic_task_done_gray_24dp,
        R.string.entity_type_tasks_multiple,
        "task",
        R.plurals.tasks,
    ),
    @SerialName("User") USER(
        R.drawable.ic_person_gray_24dp,
        R.string.entity_type_employees_multiple,
        "user",
        R.plurals.users,
    ),
    UNKNOWN(
        R.drawable.ic_properties_gray_24dp,
        R.string.entity_type_unknown,
        "",
        R.plurals.unknown_entities
    ),
}
