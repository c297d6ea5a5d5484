package com.belbero.model.search

import kotlinx.serialization.Serializable

/**
 * Общая модель поисковой выдачи по всем тегам.
 */
@Serializable
class GroupTagEntry(
    val id: Long,
    val snippet: String?
)
