/*
 * Backs a screen for one tag in one chat: it starts fetching the tag as soon as it is created,
 * holds a data source for actions, and works out per-user rights from the chat's permissions and
 * that user's role.
 */
package app.chat.tag

import app.messenger.component.ChatRights
import app.navigation.BaseViewModel
import app.repository2.CustomTagRepository
import app.store.IdTokenStore
import app.store.latestId
import com.belbero.model.chat.ChatRole
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.koin.core.component.inject

class UserGarsaTorViewModel(
    private val tagId: Long,
    private val chatId: Long,
) : BaseViewModel() {

    private val membersService by inject<CustomTagRepository>()
    private val chatRepository by inject<ChatRepository>()

    private val currentUserProvider by inject<IdTokenStore>()

    /**
     * Starts at construction rather than on demand; callers await it and get null when the
     * response carries no data.
     */
    val tagFlow: Deferred<Tag?> = scope.async { membersService.fetchTagById(TagPropertyId.GroupTags, tagId).data }

    val actions = UserGarsaTorDataSource(chatId, tagId, parentJob = job)

    // Admin managers get full rights; editor managers only for editors and members; everyone else gets none.
    suspend fun actionsRights(user: User): ChatRights {
        // Fetched again on every call; when the data is null, both checks below fail and the user
        // gets no rights.
        val chatPermissions = chatRepository.permissions(chatId).data
        return when {
            chatPermissions?.manageAdmins == true -> {
                ChatRights(true, chatPermissions.removeMembers)
            }

            chatPermissions?.manageEditors == true -> {
                // If the user has no membership, the role is null and the first flag is false.
                val chatMember = chatRepository.fetchMemberships(chatId, listOf(user.id)).data
                    ?.firstOrNull()
                val chatRole = chatMember?.role
                ChatRights(
                    chatRole == ChatRole.EDITOR || chatRole == ChatRole.MEMBER,
                    chatPermissions.removeMembers,
                )
            }

            else -> {
                ChatRights(false, false)
            }
        }
    }

    /**
     * Compares against the token store's latest id, so the result follows a change of signed-in
     * user.
     */
    fun isCurrentUser(userId: Long) = currentUserProvider.latestId() == userId
}
