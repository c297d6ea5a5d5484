/*
 * Parameters for paging a chat's users: cursor and query are optional, and limit defaults to 30
 * per page.
 */
package com.belbero.model.chat.members

data class ChatUsersParameters(
    val chatId: Long,
    val cursor: String? = null,
    val limit: Int = DEFAULT_LIMIT,
    val query: String? = null,
) {
    companion object {
        const val DEFAULT_LIMIT = 30
    }
}
