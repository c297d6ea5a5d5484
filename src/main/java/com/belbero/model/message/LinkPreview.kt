package com.belbero.model.message

import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
/** Preview data for a link. */
data class LinkPreview(
	/** The title of the link. */
	val title: String?,

	/** The description of the link. */
	val description: String?,

	/** The image of the link. */
	@SerialName("image_url")
	val imageUrl: String?,

	/** The domain of the link. */
	val domain: String,

	/** The original link. */
	@SerialName("original_link")
	val originalLink: String,

	/** The final URL of the link. */
	val url: String,

	/** The type of link. */
	val type: String?,

	/** The URL of the favicon. */
	val favicon: String?
) {
	companion object {
		fun fromUri(uri: Uri) = LinkPreview(
			title = uri.path?.takeIf { it.isNotEmpty() && it != "/" } ?: uri.toString(),
			imageUrl = null,
			description = null,
			domain = uri.host?.removePrefix("www.").orEmpty(),
			originalLink = uri.toString(),
			url = uri.toString(),
			favicon = null,
			type = null,
		)
	}
}
