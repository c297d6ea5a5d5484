/*
 * Folder notification whose JSON "trackable" field decodes directly into a FolderId, alongside the
 * event id and key.
 */
package com.belbero.socket.model

import com.belbero.model.folder.FolderId
import kotlinx.serialization.Serializable

@Serializable
class FolderEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: FolderId
) : NotificationEvent
