/*
 * Serializable pairing of an id with a nullable folder id, encoded under the key folder_id.
 */
package com.belbero.model.folder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatFolderId(
    @JvmField
    val id: Long,
    @SerialName("folder_id")
    @JvmField
    val folderId: Long?,
)
