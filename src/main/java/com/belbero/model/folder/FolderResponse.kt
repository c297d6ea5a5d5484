package com.belbero.model.folder

import com.belbero.model.Meta
import kotlinx.serialization.Serializable

/**
 * One page of a folder's chats (GET menu/folders/{id}/chats); meta.paginate.nextPage is the cursor
 * of the next page, null on the last one.
 */
@Serializable
data class FolderResponse(
    val data: List<FolderChat>,
    val meta: Meta = Meta(),
)
