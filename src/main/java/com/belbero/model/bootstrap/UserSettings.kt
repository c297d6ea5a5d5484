/*
 * Serializable user preferences: an ordered Long list and hidden block names, each empty when its
 * key is absent.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UserSettings(
    @SerialName("menu_folders_order")
    val foldersOrder: List<Long> = emptyList(),
    @SerialName("hidden_blocks")
    val hiddenBlocks: List<String> = emptyList()
)
