/*
 * A User load task that carries its own online-status flow for the same id.
 */
package loaders.chat

import com.belbero.model.user.User

open class UserTask(
    val userId: Long,
) : LoadTask<User>() {

    val onlineTask = UserOnlineTask(userId)
}
