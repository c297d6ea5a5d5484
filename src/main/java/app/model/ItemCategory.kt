/*
 * Gives each category a fixed numeric id and looks categories up by that id.
 */
package app.model

/**
 * Item categories, each with a numeric [id]; see [findById].
 * */
enum class ItemCategory {
    DISCUSSIONS,
    THREADS,
    EMPLOYEES,
    TASKS,
    OTHERS;

    val id: Int
        get() = when (this) {
            DISCUSSIONS -> 0
            THREADS -> 1
            EMPLOYEES -> 2
            TASKS -> 3
            OTHERS -> 4
        }

    companion object {
        fun findById(id: Int): ItemCategory {
            // Unknown ids fall back to DISCUSSIONS, so findById(7) returns DISCUSSIONS.
            return entries.find { it.id == id } ?: DISCUSSIONS
        }
    }
}
