/*
 * Wraps chat and user repository calls in Deferred jobs on the inherited scope's IO dispatcher;
 * getters return each Result's data, which may be null, while changeRole returns the whole Result.
 */
package app.chat.role

import app.navigation.BaseViewModel
import app.di5.UserRepository
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRole
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.koin.core.component.inject

class ChangeRoleViewModel : BaseViewModel() {

    /**
     * Both repositories are resolved lazily through Koin injection on first use.
     */
    private val repository: ChatRepository by inject()
    private val userService: UserRepository by inject()

    fun changeRole(userId: Long, chatId: Long, role: ChatRole): Deferred<Result<Unit>> {
        // The repository takes chatId before userId, the reverse of this method's parameters.
        return scope.async(Dispatchers.IO) { repository.updateRole(chatId, userId, role) }
    }

    fun getChat(chatId: Long): Deferred<Chat?> {
        return scope.async(Dispatchers.IO) { repository.fetchOrLoadById(chatId).data }
    }

    fun getPermissions(chatId: Long): Deferred<ChatPermissions?> {
        return scope.async(Dispatchers.IO) { repository.permissions(chatId).data }
    }

    fun getRole(userId: Long, chatId: Long): Deferred<ChatRole?> {
        return scope.async(Dispatchers.IO) {
            // Queries memberships for just this user; the role is null when data is null or the
            // list is empty.
            repository.fetchMemberships(chatId, listOf(userId))
                .data?.firstOrNull()?.role
        }
    }

    fun getUser(userId: Long): Deferred<User?> {
        return scope.async(Dispatchers.IO) { userService.load(userId).data }
    }
}
