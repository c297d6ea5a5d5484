/*
 * Serializable chat folder record; its visibility is computed from kind and not serialized.
 */
package com.belbero.model.folder

import kotlinx.serialization.Serializable

@Serializable
data class ChatFolder(
    @JvmField
    val id: Long,
    @JvmField
    val title: String,
    @JvmField
    val kind: FolderKind,
) {

    /**
     * False only for PINNED folders.
     */
    val shouldShow: Boolean
        get() = kind != FolderKind.PINNED
}
