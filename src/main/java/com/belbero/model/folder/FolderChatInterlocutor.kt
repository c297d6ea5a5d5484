/*
 * Serializable wrapper around one Long ID for a folder chat's interlocutor.
 */
package com.belbero.model.folder

import kotlinx.serialization.Serializable

@Serializable
data class FolderChatInterlocutor(
    @JvmField val id: Long,
)
