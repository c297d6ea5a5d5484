package com.belbero.model.folder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A folder named by its id: the body of PUT menu/chats/{id} (move a chat there) and the payload of
 * folder socket events.
 */
@Serializable
data class FolderId(
    @SerialName("folder_id") val folderId: Long,
)
