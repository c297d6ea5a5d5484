package com.belbero.draft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param count amount of stored drafts.
 * @param draftsCount amount of stored regular drafts.
 * @param scheduledCount amount of stored scheduled drafts.
 */
@Serializable
data class Data(
    @SerialName("drafts_count")
    private val count: Int,
    @SerialName("regular_drafts_count")
    val draftsCount: Int,
    @SerialName("scheduled_drafts_count")
    val scheduledCount: Int
)
