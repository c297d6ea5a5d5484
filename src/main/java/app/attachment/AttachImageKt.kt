package app.attachment

import com.belbero.model.images.preset.AttachImage

fun DownloadState.getPreviewImage(key: String): AttachImage {
	return attach?.getAttachImage() ?: AttachImage(
		url = "file://${file?.absolutePath}",
		key = key,
		hash = processing?.hash
	)
}

fun DownloadState.getThumbnailImage(): AttachImage? {
	// Falls back when the attachment has no thumbnail, and returns null when processing has no
	// preview key either.
	return attach?.getThumbImage() ?: AttachImage(
		url = "file://${processing?.previewUri}",
		key = processing?.previewKey ?: return null,
		hash = processing?.hash
	)
}
