package com.belbero.model.folder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of a chat folder in the menu: the pinned chats, the personal chats, the team's discussions
 * and the folders the user made.
 */
@Serializable
enum class FolderKind {
    @SerialName("pinned") PINNED,
    @SerialName("personal") PERSONAL,
    @SerialName("team") TEAM,
    @SerialName("custom") CUSTOM,
}
