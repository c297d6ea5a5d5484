/*
 * Pages a list of selectable users for a picker, taking them from one of three sources chosen by
 * the selection parameters' user group: employees, members of a chat, or candidates (tag groups,
 * then users) for a chat. startLoader waits on refreshChannel, resets the cursor and replaces the
 * list with matching invites plus the first page; onEnd appends later pages. Every loader writes
 * the server's next-page cursor into nextPage, which isFullPage reads to decide whether paging
 * goes on. search stores a new query, sets REFRESH_LOADING and calls close(). Each page is
 * filtered by filterUsers before use.
 */
package select.users

import app.chat3.ChatMembersRepository
import app.di5.UserRepository
import app.listcontroller.FlowDataSource
import app.repository2.CustomTagRepository
import app.store.IdTokenStore
import app.store.latestId
import com.belbero.model.Snippet
import com.belbero.model.chat.members.ChatCandidate
import com.belbero.model.tag.TagPropertyId.GroupTags
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectableUser.Invite
import com.belbero.model.user.select.SelectionMode
import com.belbero.model.user.select.SelectionParameters
import com.belbero.model.user.select.UserGroup
import datapoint.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.inject
import ui.list.ListState
import ui.list.ListState.EMPTY
import ui.list.ListState.ERROR
import ui.list.ListState.LIST
import ui.list.ListState.LOADING
import ui.list.ListState.REFRESH_LOADING

/**
 * The first argument, 50, goes to FlowDataSource; the loaders pass the inherited pageSize to every
 * repository call.
 */
class SelectUsersDataSource(
    parameters: SelectionParameters,
    parentJob: Job
) : FlowDataSource<SelectableUser>(50, parentJob = parentJob) {

    private val selectionParameters = parameters
    private val currentUserSource by inject<IdTokenStore>()
    private val userRepository by inject<UserRepository>()
    private val tagRepository by inject<CustomTagRepository>()
    private val chatRepository by inject<ChatMembersRepository>()

    /**
     * Invites exist only here, newest first; no repository sees them, and only startLoader merges
     * them into the items.
     */
    private val invites = mutableListOf<Invite>()

    /**
     * Starts as LOADING; search sets REFRESH_LOADING, and each finished fetch sets LIST, EMPTY or
     * ERROR.
     */
    private val loadState = MutableStateFlow(LOADING)
    val loadStateFlow = loadState as StateFlow<ListState>

    /**
     * Null means no search; employee and chat member calls receive it as an empty string,
     * candidate calls receive it as null.
     */
    private var query: String? = null

    /**
     * One cursor shared by all loaders: null asks for a first page, and each successful fetch
     * overwrites it, so it always belongs to the last request that succeeded.
     */
    private var nextPage: String? = null

    /**
     * startLoader suspends on this until it completes; a CompletableDeferred completes once, so
     * later starts do not wait again.
     */
    val refreshChannel = CompletableDeferred<Unit>()

    /**
     * Inserted at index 0 so the newest invite comes first; it shows only after the next
     * startLoader run.
     */
    fun addInvite(email: String): Invite {
        val invite = Invite(
            email = email,
            isSelectable = true
        )
        invites.add(0, invite)
        return invite
    }

    /**
     * A failed first page leaves the shown items as they were and only sets ERROR. Matching
     * invites count toward the list, so a query that matches an invite gives LIST even with no
     * users.
     */
    override fun startLoader(): Job = loadOperation(createLockContext()) {
        refreshChannel.await()
        nextPage = null
        val result = loadData(null)
        if (result is Result.Success) {
            val all = filterInvites() + result.value
            replaceItems(all)
            loadState.value = if (all.isEmpty()) EMPTY else LIST
        }
        if (result is Result.Error) {
            loadState.value = ERROR
        }
        // Paging continues only while the server gives a cursor to a next page, however many items
        // filtering leaves. An error or the last page stops it.
        setPredicate { _, _ -> isFullPage(result) }
    }

    /**
     * The last shown item lets loadCandidates tell whether the list still ends in tag groups.
     * EMPTY is reported only when the list had no items before and the page is empty.
     */
    override fun onEnd(): Job = loadOperation(createLockContext()) {
        val last = items.lastOrNull()
        val result = loadData(last)
        if (result is Result.Success) {
            val users = result.value
            addOperation(users)
            loadState.value = if (users.isEmpty() && last == null) EMPTY else LIST
        }
        if (result is Result.Error) {
            loadState.value = ERROR
        }
        setPredicate { _, _ -> isFullPage(result) }
    }

    /**
     * indexOf returns -1 for a null or absent item.
     */
    suspend fun indexOfItem(item: SelectableUser?) = resultingOperation { items.indexOf(item) }

    /**
     * Repeating the current query does nothing; null and an empty string count as different
     * queries.
     */
    fun search(query: String?) {
        if (query == this.query) {
            return
        }
        loadState.update { REFRESH_LOADING }
        this.query = query
        close()
    }

    private fun filterInvites(): List<Invite> {
        val query = this.query ?: return invites
        return invites.filter { it.email.equals(query, ignoreCase = true) }
    }

    /**
     * Despite the name, page size is not checked: any success with a non-null cursor counts.
     */
    private fun isFullPage(result: Result<List<SelectableUser>>): Boolean {
        return result is Result.Success && nextPage != null
    }

    /**
     * The Result keeps its status, code and message from the source call; only its list is
     * replaced by the filtered one.
     */
    private suspend fun loadData(last: SelectableUser?): Result<List<SelectableUser>> {
        val result = when (val group = selectionParameters.userGroup) {
            is UserGroup.Employees -> loadEmployees()
            is UserGroup.ChatMembers -> loadChatMembers(group)
            is UserGroup.ChatCandidates -> loadCandidates(group, last)
        }
        return result.withUsers(
            users = result.payload()?.let(::filterUsers)
        )
    }

    /**
     * Groups and invites pass both filters. The first filter drops the current user unless
     * includeSelf is set; the second, in ADD mode only, drops users whose id is in initialUsers.
     */
    private fun filterUsers(users: List<SelectableUser>): List<SelectableUser> {
        return users
            .filter { user ->
                selectionParameters.includeSelf || user !is SelectableUser.User || user.id != currentUserSource.latestId()
            }
            .filter { user ->
                selectionParameters.selectionMode != SelectionMode.ADD ||
                    user !is SelectableUser.User ||
                    !selectionParameters.initialUsers.contains(user.id)
            }
    }

    private suspend fun loadEmployees(): Result<List<SelectableUser>> {
        val result = userRepository.fetchEmployees(
            pageSize = pageSize,
            searchInput = query.orEmpty(),
            nextPage = nextPage
        )
        // The cursor changes only on success, so after an error the next onEnd asks for the same
        // page again.
        if (result is Result.Success) {
            nextPage = result.value.meta.nextPage
        }
        val users = result.payload()?.data?.map { user ->
            SelectableUser.User(
                user = user,
                isSelectable = true
            )
        }
        return result.withUsers(users)
    }

    private suspend fun loadChatMembers(group: UserGroup.ChatMembers): Result<List<SelectableUser>> {
        val result = chatRepository.fetchSnippets(
            page = pageSize,
            offset = nextPage,
            chatId = group.chatId,
            query = query.orEmpty(),
            refreshing = true
        )
        if (result is Result.Success) {
            nextPage = result.value.paginate.nextPage
        }
        val users = result.payload()?.data?.let { chatUsersOf(it) }
        return result.withUsers(users)
    }

    /**
     * Tags are asked for while the list is empty or ends in a group; once a user is last, only
     * users are paged. With neither allowed, the result is an empty success and nextPage is left
     * unchanged.
     */
    private suspend fun loadCandidates(
        userGroup: UserGroup.ChatCandidates,
        last: SelectableUser?
    ): Result<List<SelectableUser>> = when {
        userGroup.tagsAllowed && (last == null || last is SelectableUser.Group) ->
            loadTagCandidates(userGroup.chatId)
        userGroup.membersAllowed ->
            loadUserCandidates(userGroup.chatId)
        else ->
            Result.Success(emptyList())
    }

    private suspend fun loadTagCandidates(chatId: Long): Result<List<SelectableUser>> {
        val result = chatRepository.chatGroupTagCandidates(
            chatId = chatId,
            pattern = query,
            nextPage = nextPage,
            pageSize = pageSize
        )
        if (result is Result.Success) {
            nextPage = result.value.paginate?.nextPage
        }
        val candidates = result.payload()?.data
            ?: return result.withUsers(null)
        val groups = candidates.tagGroups()
        // With pageSize 50, 50 groups return alone and keep the tag cursor, so the next onEnd asks
        // for tags again. Thirty groups clear the cursor and are topped up, and the user cursor
        // then drives paging.
        if (groups.size >= pageSize) {
            return result.withUsers(groups)
        }
        // A short page of tags is topped up with the first page of user candidates.
        nextPage = null
        // An error from the user call is dropped here; only its payload, or an empty list, is
        // added.
        val users = loadUserCandidates(chatId).payload().orEmpty()
        return result.withUsers(groups + users)
    }

    private suspend fun loadUserCandidates(chatId: Long): Result<List<SelectableUser>> {
        val result = chatRepository.chatUserCandidates(
            chatId = chatId,
            pattern = query,
            nextPage = nextPage,
            pageSize = pageSize
        )
        if (result is Result.Success) {
            nextPage = result.value.paginate?.nextPage
        }
        val users = result.payload()?.data?.userCandidatesOf()
        return result.withUsers(users)
    }

    /**
     * A failed tag lookup gives no tags, so every candidate is dropped. Tags already assigned to
     * the chat are shown but cannot be selected.
     */
    private suspend fun List<ChatCandidate>.tagGroups(): List<SelectableUser> {
        val tags = tagRepository.tagsByIds(GroupTags, map { it.id })
            .payload().orEmpty()
        return mapNotNull { candidate ->
            val tag = tags.firstOrNull { it.id == candidate.id }
                ?: return@mapNotNull null
            SelectableUser.Group(
                tag = tag,
                isSelectable = !candidate.isAssigned
            )
        }
    }

    /**
     * Candidates missing from the batch are dropped. Assigned users come preselected, and
     * isNotAssignable makes a user unselectable.
     */
    private suspend fun List<ChatCandidate>.userCandidatesOf(): List<SelectableUser> {
        val users = fetchUsers(map { it.id })
        return mapNotNull { candidate ->
            val user = users.firstOrNull { it.id == candidate.id } ?: return@mapNotNull null
            SelectableUser.User(
                user = user,
                isSelectable = !candidate.isNotAssignable,
                isSelected = candidate.isAssigned
            )
        }
    }

    private suspend fun chatUsersOf(snippets: List<Snippet>): List<SelectableUser> {
        val users = fetchUsers(snippets.map { it.id })
        return snippets.matchUsers(users)
    }

    /**
     * Output follows snippet order; snippets with no fetched user are dropped.
     */
    private fun List<Snippet>.matchUsers(users: List<User>): List<SelectableUser> {
        return mapNotNull { snippet ->
            val user = users.firstOrNull { it.id == snippet.id } ?: return@mapNotNull null
            SelectableUser.User(user = user, isSelectable = true)
        }
    }

    /**
     * A failed batch fetch gives an empty list, not an error.
     */
    private suspend fun fetchUsers(ids: List<Long>): List<User> {
        return userRepository.fetchUsersFromBatch(ids)
            .payload().orEmpty()
    }

    /**
     * A null list becomes empty on Success, but stays null as Error data. Blank messages become
     * null.
     */
    private fun Result<*>.withUsers(users: List<SelectableUser>?): Result<List<SelectableUser>> =
        when (this) {
            is Result.Success ->
                Result.Success(
                    users.orEmpty(),
                    code,
                    message.nullIfBlank()
                )

            is Result.Error ->
                Result.Error(
                    error,
                    users,
                    apiErrors,
                    code,
                    message.nullIfBlank()
                )

            is Result.Loading ->
                Result.Loading(data = users)
        }

    /**
     * Reads data from every state, so an Error carrying partial data still yields it.
     */
    private fun <T : Any?> Result<T?>.payload(): T? = when (this) {
        is Result.Success -> value
        is Result.Error -> data
        is Result.Loading -> data
    }

    /**
     * Returns null for null, empty or whitespace-only strings.
     */
    private fun String?.nullIfBlank() = takeIf { !it.isNullOrBlank() }
}
