package com.belbero.model.folder

import kotlinx.serialization.Serializable

/**
 * Body of POST menu/folders and PUT menu/folders/{id}.
 */
@Serializable
data class FolderRequest(
    val folder: Folder,
) {
    @Serializable
    data class Folder(
        val title: String,
    )

    companion object {
        fun create(title: String) = FolderRequest(Folder(title))
    }
}
