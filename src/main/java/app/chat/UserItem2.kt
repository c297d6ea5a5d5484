/*
 * List entry pairing a User with a ChatMembership that may be null.
 */
package app.chat

import com.belbero.model.chat.ChatMembership
import com.belbero.model.user.User

class UserItem2(
    val user: User,
    val membership: ChatMembership?
) : ListItem
