/*
 * Models an attachment transfer as a sealed set of states: local files waiting for or going
 * through upload, a processed file with its attachment, remote attachments waiting for or going
 * through download, and errors. Each state overrides only the fields it holds, and the others read
 * as null.
 */
package app.attachment

import com.belbero.model.attachment.Attach
import java.io.File

sealed interface DownloadState {

	/**
	 * These null defaults let shared getters such as hasFile and hasAttach work on every state.
	 */
	val file: File? get() = null
	val rawKey: String? get() = null
	val processing: ProcessingOptions? get() = null

	val hasFile: Boolean get() = file != null
	val hasAttach: Boolean get() = attach != null

	val attach: Attach? get() = null

	interface Progressing {
		val progress: Float
	}

	/**
	 * All three Active states hold a non-null local file.
	 */
	sealed interface Active : DownloadState

	data class Processed(
		override val file: File,
		override val attach: Attach,
		override val processing: ProcessingOptions?,
	) : Active

	data class WaitingUpload(
		override val rawKey: String,
		override val file: File,
		override val processing: ProcessingOptions?,
	) : Active

	data class Uploading(
		override val rawKey: String,
		override val progress: Float,
		override val file: File,
		override val processing: ProcessingOptions?,
	) : Active, Progressing

	data class WaitingDownload(
		override val attach: Attach
	) : DownloadState

	data class Downloading(
		override val progress: Float,
		override val attach: Attach
	) : DownloadState, Progressing

	data class RemoteOnly(
		override val attach: Attach
	) : DownloadState

	data class Error(
		override val rawKey: String? = null,
		override val file: File? = null,
		override val attach: Attach? = null,
		override val processing: ProcessingOptions? = null,
	) : DownloadState {

		/** A failed upload: the file still waits for its raw key's upload. */
		val isUpload: Boolean get() = rawKey != null

		/** The file is on the device, so the transfer can be retried from it. */
		val isLocal: Boolean get() = file != null

		/**
		 * Returns Processed when the file passes AttachTask.isExistingFile and an attachment is
		 * given, then WaitingUpload when it passes and this error has a raw key, and otherwise
		 * this Error holding the given file.
		 */
		fun resolve(file: File? = this.file, attach: Attach? = this.attach): DownloadState {
			return when {
				AttachTask.isExistingFile(file) && attach != null -> Processed(
					file       = file,
					attach     = attach,
					processing = processing
				)

				AttachTask.isExistingFile(file) && rawKey != null -> WaitingUpload(
					rawKey     = rawKey,
					file       = file,
					processing = processing
				)

				else -> copy(
					file       = file
				)
			}
		}
	}
}
