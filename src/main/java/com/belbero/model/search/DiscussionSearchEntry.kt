package com.belbero.model.search

import kotlinx.serialization.Serializable

/**
 * Общая модель поисковой выдачи по всем дискуссиям.
 */
@Serializable
class DiscussionSearchEntry(
    val id: Long,
    val name: String,
    val snippet: String?
)
