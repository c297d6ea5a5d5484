/*
 * Maps a model Attach into AttachData, taking the category from the extension and requiring auth
 * whenever presigned URLs are not used.
 */
package app.attachment

import com.belbero.model.attachment.Attach

fun toAttachData(attach: Attach) = AttachData(
	key = attach.key,
	name = attach.name,
	size = attach.size,
	type = FileCategory.findByExtension(attach.extension),
	extension = attach.extension,
	dims = attach.dims,

	confidential = attach.confidential,
	downloadable = attach.downloadable,
	requiresAuth = !attach.usePresignedUrl
)
