/*
 * Chooses which single subtitle appears under a chat's title, based on several optional inputs.
 * `create` picks one variant by priority. Each variant carries only the data it needs.
 * `EmptySubtitle` covers the cases where there is no chat or the needed data is null.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.annotation.StringRes

import com.belbero.model.chat.Chat
import com.belbero.model.user.User

sealed interface ToolbarSubtitle {
    companion object {
        fun create(
            chat: Chat?,
            user: User?,
            online: Boolean?,
            membersCount: Int?,
            typers: List<String>,
            networkState: Int?
        ) = when {
            // Branch order sets priority: network state beats typers, which beat presence and
            // member counts. For example, a personal chat with typers and a known online flag
            // yields `Typers`.
            chat != null && networkState != null -> NetworkStateSubtitle(networkState)
            chat != null && typers.isNotEmpty() -> Typers(typers, chat.personal)
            // A personal chat missing either `user` or `online` falls through to `EmptySubtitle`,
            // since the members branch requires a non-personal chat.
            chat != null && chat.personal && user != null && online != null ->
                PersonalSubtitle(online, user)
            chat != null && !chat.personal && membersCount != null ->
                MembersSubtitle(chat.channel, membersCount)
            else -> EmptySubtitle
        }
    }

    object EmptySubtitle : ToolbarSubtitle

    class NetworkStateSubtitle(
        @StringRes val resId: Int
    ) : ToolbarSubtitle

    data class Typers(
        val names: List<String>,
        val personal: Boolean
    ) : ToolbarSubtitle

    class PersonalSubtitle(
        val online: Boolean,
        val user: User
    ) : ToolbarSubtitle

    class MembersSubtitle(
        val channel: Boolean,
        val membersCount: Int
    ) : ToolbarSubtitle
}
