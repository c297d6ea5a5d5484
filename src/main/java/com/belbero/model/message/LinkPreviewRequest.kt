package com.belbero.model.message

import kotlinx.serialization.Serializable

/** Request body to load [LinkPreview] for message content. */
@Serializable
data class LinkPreviewRequest(
	/** The content to load preview for. */
	val content: String,
)
