/*
 * Builds the member list of one chat: group tag entries first, then users paired with their chat
 * membership, followed by a prompt showing when the chat was created. loadLocalItems fills the raw
 * list from cache. loadRemoteItems pages through tags and then members, using the last loaded item
 * as the cursor. shouldReloadOnEvent edits the raw shadow list in place from socket events.
 * computeDiff turns the raw TagItem2 and UserItem2 entries into display items, using the current
 * chat and permissions read from the pinned chat view. Local loads and event insertions keep each
 * kind in ascending id order, which the id-based filtering of added events relies on.
 */
package app.chat2

import android.content.Context
import app.chat.ListItem
import app.chat.TagItem2
import app.chat.UserItem2
import app.chat3.ChatMembersRepository
import app.di5.UserRepository
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller2.SimpleDataSource
import app.messenger.component.PinnedChatView
import app.repository2.CustomTagRepository
import chat.TabIds
import app.store.IdTokenStore
import app.store.latestId
import co.quateto.items.common.PromptItem
import co.quateto.items.common.user.UserItem
import com.belbero.chat.item.GroupTagItem
import com.belbero.model.chat.ChatMembership
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRole
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.MembersPermissionsUpdatedEvent
import com.belbero.socket.model.MembersRoleUpdatedEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The base class is set up to use both local data and socket events, and parentJob is passed
 * straight through to it.
 */
class ChatMembersDataSource(
    private val chatId: Long,
    private val chatComponent: PinnedChatView,
    parentJob: Job
) : SimpleDataSource<ListItem>(
    useLocalData = true,
    useSockets = true,
    parentJob = parentJob
), KoinComponent {

    /**
     * Dependencies are resolved from Koin on first access. Go by the types, not the names:
     * chatUseCase is a UserRepository, chatService a ChatMembersRepository, and
     * permissionRepository an IdTokenStore that is read only through latestId().
     */
    private val chatRepository: ChatRepository by inject()
    private val chatUseCase: UserRepository by inject()
    private val chatService: ChatMembersRepository by inject()
    private val customTagRepository: CustomTagRepository by inject()
    private val permissionRepository: IdTokenStore by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val context: Context by inject()

    /**
     * The role comes from the membership. When there is no membership, MEMBER is used to compute
     * the actions, but the UserItem still receives the null role. anyRights on the computed state
     * decides whether the item offers actions.
     */
    private fun List<UserItem2>.toUserItems(chatPermissions: ChatPermissions): List<UserItem> {
        return map {
            val role = it.membership?.role
            val actions = chatComponent.createRoleState(it.user, chatPermissions, role ?: ChatRole.MEMBER)
            UserItem(it.user, UserItem.SubtitleMode.ONLINE, role, actions.anyRights, onlineProvider)
        }
    }

    /**
     * Every tag item gets the same hasActions value, canKick from the permissions editor, so it
     * does not vary per tag.
     */
    private fun List<Tag>.toGroupTagItems(chatPermissions: ChatPermissions): List<GroupTagItem> {
        return map {
            GroupTagItem(
                groupTag = it,
                hasActions = chatComponent.permissionsEditor(chatPermissions).canKick,
                decorations = Decorations(dividerLeftOffsetDp = 72f)
            )
        }
    }

    /**
     * Loads one page of users after lastUserId (null means the first page), then fetches
     * memberships for exactly those ids and pairs them. Each Result variant is handled the same
     * way, so partial data in Error or Loading is paired too.
     */
    private suspend fun loadChatMembers(lastUserId: Long?): Result<List<ListItem>> {
        return when (val result = chatService.chatMembers(chatId, lastUserId, pageSize)) {
            is Result.Success -> {
                val users = result.value
                // Only data is read from the membership result. If it is null, every user is
                // paired with a null membership.
                val memberships = chatRepository.fetchMemberships(
                    chatId,
                    users.map { user -> user.id }
                ).data
                val data = users.matchMembers(memberships.orEmpty())
                // Keeps the code and turns a blank or null message into null. The other Result
                // variants below do the same.
                Result.Success(
                    data = data,
                    code = result.code,
                    message = result.message.takeIf { !it.isNullOrBlank() }
                )
            }

            is Result.Error -> {
                val data = result.data?.let { users ->
                    val memberships = chatRepository.fetchMemberships(
                        chatId,
                        users.map { user -> user.id }
                    ).data
                    users.matchMembers(memberships.orEmpty())
                }
                // Error keeps its error and apiErrors. The data stays null when the users call
                // returned none.
                Result.Error(
                    data = data,
                    error = result.error,
                    code = result.code,
                    message = result.message.takeIf { !it.isNullOrBlank() },
                    apiErrors = result.apiErrors
                )
            }

            is Result.Loading -> {
                val data = result.data?.let { users ->
                    val memberships = chatRepository.fetchMemberships(
                        chatId,
                        users.map { user -> user.id }
                    ).data
                    users.matchMembers(memberships.orEmpty())
                }
                // Loading carries only data, so any code or message on the users result is dropped
                // here.
                Result.Loading(data = data)
            }
        }
    }

    /**
     * Suspends until both the chat and permissions flows emit, and uses only their first values.
     * Raw items of any other type are dropped. Tags are always placed before users, regardless of
     * the input order.
     */
    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(
        items: List<ListItem>
    ): List<DecoratedItem<*>> {
        val tags = items.filterIsInstance<TagItem2>()
        val users = items.filterIsInstance<UserItem2>()

        val chat = chatComponent.chatFlow().first()
        val permissions = chatComponent.permissionsFlow().first()

        // Both strings come from the same createdAt, formatted as day.month.year and as 24-hour
        // time.
        val formattedCreateDate = chat.createdAt.toString("dd.MM.yyyy")
        val formattedCreateTime = chat.createdAt.toString("HH:mm")
        // The caption resource depends on whether the chat is a channel.
        val caption = if (chat.channel) TabIds.channelCreatedCaption else TabIds.groupCreatedCaption

        return mutableListOf<DecoratedItem<*>>().apply {
            addAll(tags.map { d -> d.tag }.toGroupTagItems(permissions))
            addAll(users.toUserItems(permissions))

            // When at least one tag or user exists, the last of them gets a divider. With no
            // members, only the prompt is added. The cast throws if that item does not implement
            // Decorated.
            val lastItem = lastOrNull()
            if (lastItem != null) {
                (lastItem as Decorated).applyDecorations(Decorations(divider = true))
            }

            // The caption string takes the formatted date first and the time second.
            var message = context.getString(caption, formattedCreateDate, formattedCreateTime)
            add(
                PromptItem(
                    message,
                    5,
                    Decorations(bottomOffsetsDp = 88f)
                )
            )
        }
    }

    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<ListItem>> {
        // The final item is always the prompt, so the paging cursor is the item before it
        val baseItem = items.dropLast(1).lastOrNull()
        // A user as the cursor means the tags are finished, so the next members page follows it. A
        // tag, or no item at all, means tag paging continues after lastTagId, with null for the
        // first page. For example, [tag 3, tag 7, prompt] requests tags after 7.
        val lastTagId = (baseItem as? GroupTagItem)?.groupTag?.id
        val lastUserId = (baseItem as? UserItem)?.user?.id

        if (lastUserId != null) {
            return loadChatMembers(lastUserId)
        }

        // Tags are wrapped as TagItem2 in every variant, with the same message handling as
        // loadChatMembers.
        val result: Result<List<ListItem>> = when (val response = chatService.chatTags(chatId, lastTagId, pageSize)) {
            is Result.Success -> Result.Success(
                data = response.value.map { TagItem2(it) },
                code = response.code,
                message = response.message.takeIf { !it.isNullOrBlank() }
            )

            is Result.Error -> Result.Error(
                data = response.data?.map { TagItem2(it) },
                error = response.error,
                code = response.code,
                message = response.message.takeIf { !it.isNullOrBlank() },
                apiErrors = response.apiErrors
            )

            is Result.Loading -> Result.Loading(data = response.data?.map { TagItem2(it) })
        }

        // Tags did not fill the page, so continue with the first page of members
        if (result is Result.Success && result.value.size < pageSize) {
            // With a pageSize of 20 and 5 tags returned, the result holds those 5 tags plus the
            // first members page. A failed members load adds only whatever data it carries, yet
            // the combined result is still Success.
            val usersResponse = loadChatMembers(null)
            return Result.Success(
                data = result.value + usersResponse.data.orEmpty(),
                code = result.code,
                message = result.message.takeIf { !it.isNullOrBlank() },
            )
        }

        // A full tag page, an Error or a Loading result is returned unchanged, and the next call
        // continues from the last tag.
        return result
    }

    /**
     * Reads users, tags and memberships from the cache. Tags come first and users second, each
     * sorted by ascending id, matching the order that remote paging produces.
     */
    override suspend fun loadLocalItems(): List<ListItem> {
        return chatService.run {
            val users = getUsersInChat(chatId).sortedBy { it.id }
            val tags = getTagsInChat(chatId).sortedBy { it.id }

            chatRepository.cachedMemberships(chatId, users.map { it.id }).let {
                tags.map(::TagItem2) +
                        users.matchMembers(it)
            }
        }
    }

    /**
     * Mutates shadowItems to reflect the event. Returns true when the list changed, and also for
     * one permissions case handled below. Events for other chats return false.
     */
    override suspend fun shouldReloadOnEvent(
        event: NotificationEvent,
        shadowItems: MutableList<ListItem>
    ): Boolean {
        if (event is MembersEvent && event.chatId == chatId) {
            when (event.key) {
                EventKey.MEMBERS_ADDED -> {
                    // Long.MIN_VALUE keeps no id while only tags are loaded and paging is incomplete.
                    // For example, with the last loaded member at id 40 and paging incomplete, event
                    // ids [12, 55] keep only 12, and 55 arrives with a later page.
                    val senderId: Long = shadowItems.filterIsInstance<UserItem2>()
                        .lastOrNull()?.user?.id ?: Long.MIN_VALUE
                    // While more pages remain, ids beyond the last loaded member arrive with later pages
                    var memberIds = if (shadowItems.any { it is UserItem2 || it is TagItem2 } && !endState.isDisabled())
                        // Ids are filtered only when tags or users are already present and
                        // endState is not disabled. Otherwise every event id is fetched.
                        event.memberIds.filter { id ->
                            senderId > id
                        } else event.memberIds
                    val result = chatUseCase.fetchUsersByIds(
                        ids = memberIds
                    )
                    // Bots are never inserted.
                    val users = result.data.orEmpty().filter { !it.isBot() }
                    val memberships = chatRepository.fetchMemberships(
                        chatId,
                        users.map { user -> user.id }
                    ).data
                    val members = users.matchMembers(memberships.orEmpty())
                    // Each member is inserted before the first user with a larger id, or at the
                    // end when none is larger. For example, users [5, 9] plus member 7 gives [5,
                    // 7, 9].
                    members.forEach { member ->
                        val indexOfZ =
                            shadowItems.indexOfFirst { it is UserItem2 && it.user.id > member.user.id }
                        val index = if (indexOfZ == -1) shadowItems.size else indexOfZ
                        shadowItems.add(index, member)
                    }
                    // Every fetched non-bot user has been inserted, so this reports whether
                    // anything was added.
                    return users.isNotEmpty()
                }

                EventKey.MEMBERS_REMOVED -> {
                    // removeAll returns true only when at least one matching user was present.
                    return shadowItems.removeAll { item ->
                        item is UserItem2 && event.memberIds.contains(item.user.id)
                    }
                }

                else -> return false
            }
        }

        if (event is GroupsEvent && event.chatId == chatId) {
            when (event.key) {
                EventKey.GROUPS_ADDED -> {
                    // Long.MAX_VALUE lets every id pass the filter when no tag is loaded, although
                    // the filter itself applies only when tags exist.
                    var senderId: Long = shadowItems.filterIsInstance<TagItem2>()
                        .lastOrNull()?.tag?.id ?: Long.MAX_VALUE
                    // Once users appear, loadRemoteItems has stopped paging tags, so every group
                    // id is kept. For example, with the last tag at 30, no users loaded and paging
                    // still open, event ids [10, 45] fetch only 10.
                    val usersFound = shadowItems.any { it is UserItem2 }
                    // While more pages remain, ids beyond the last loaded tag arrive with later pages
                    var groupIds = if (shadowItems.any { it is TagItem2 } && !usersFound && !endState.isDisabled())
                        event.groupIds.filter { id ->
                            senderId > id
                        } else event.groupIds
                    val result = customTagRepository.tagsByIds(
                        propertyId = TagPropertyId.GroupTags,
                        ids = groupIds
                    )
                    val tags = result.data.orEmpty()
                    // Each tag goes before the first loaded tag with a larger id. If no loaded tag
                    // has a larger id, it goes at the very end of the list.
                    tags.forEach { tag ->
                        val indexOfFirst = shadowItems.indexOfFirst { it is TagItem2 && it.tag.id > tag.id }
                        val index = if (indexOfFirst == -1) shadowItems.size else indexOfFirst
                        shadowItems.add(index, TagItem2(tag))
                    }
                    return tags.isNotEmpty()
                }

                EventKey.GROUPS_REMOVED -> {
                    return shadowItems.removeAll { item ->
                        item is TagItem2 && event.groupIds.contains(item.tag.id)
                    }
                }

                else -> return false
            }
        }

        // Replaces the matching user's item with a new membership built only from the event's
        // userId and role. Other fields of the old membership are not carried over.
        if (event is MembersRoleUpdatedEvent && event.chatId == chatId) {
            val membersRoleUpdatedEvent: MembersRoleUpdatedEvent = event
            val memberUpdateIndex = shadowItems.indexOfFirst {
                it is UserItem2 && it.user.id == membersRoleUpdatedEvent.userId
            }
            if (memberUpdateIndex != -1) {
                val it = shadowItems[memberUpdateIndex] as UserItem2
                shadowItems[memberUpdateIndex] = UserItem2(
                    user = it.user,
                    membership = ChatMembership(
                        userId = membersRoleUpdatedEvent.userId,
                        role = membersRoleUpdatedEvent.role
                    )
                )
            }
            return memberUpdateIndex != -1
        } else if (event is MembersPermissionsUpdatedEvent && event.chatId == chatId && event.userId == permissionRepository.latestId()) {
        } else {
            // Any other event leaves the list untouched.
            return false
        }
        // Reached only by a permissions update in this chat whose userId equals
        // permissionRepository.latestId(). It reports a change without editing shadowItems.
        return true
    }

    /**
     * Keeps the user order and pairs each user with the first membership that has the same userId,
     * or with null when there is none.
     */
    private fun List<User>.matchMembers(memberships: List<ChatMembership>): List<UserItem2> {
        return map { user ->
            val membership = memberships.firstOrNull { it.userId == user.id }
            UserItem2(user = user, membership = membership)
        }
    }
}
