package app.attachment

import android.util.Size

data class AttachData(
	val key: String,
	val name: String,
	val size: Long,
	val type: FileCategory,
	val extension: String?,
	val dims: Size? = null,

	val confidential: Boolean = false,
	val downloadable: Boolean = false,
	val requiresAuth: Boolean = false
) {
	/**
	 * Unavailable only when confidential and not downloadable.
	 */
	val isAvailable = !confidential || downloadable

	/**
	 * An unavailable file shows the plain file icon, not its category's.
	 */
	val useDefaultIcon: Boolean get() = !isAvailable
}

typealias AttachInfo = AttachData
