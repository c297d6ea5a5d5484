package app.attachment

import com.belbero.model.images.preset.AttachImage

/**
 * The attach's own image wins; otherwise a local file URI is built under the given key.
 */
fun DownloadState.getPreviewImage(key: String): AttachImage {
	return attach?.attachImage ?: AttachImage(
		uri = "file://${file?.absolutePath}",
		key = key,
		secretsKey = processing?.hash
	)
}

/**
 * Null when there is neither an attach thumbnail nor a previewKey.
 */
fun DownloadState.getThumbnailImage(): AttachImage? {
	return attach?.thumbImage ?: AttachImage(
		uri = "file://${processing?.previewUri}",
		key = processing?.previewKey ?: return null,
		secretsKey = processing?.hash
	)
}
