package com.belbero.model.message

import kotlinx.serialization.Serializable

/**
 * Response model wrapping a single important message
 */
@Serializable
class ImportantMessageResponse(
    val data: ImportantMessage
)
