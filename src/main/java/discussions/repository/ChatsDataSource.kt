package discussions.repository

import android.content.Context
import app.chat.loading.ChatCounterLoader
import app.datastore2.SimpleDataStore
import app.datastore2.boolStore
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorated
import app.listcontroller.Decorations
import app.listcontroller.ItemDataSource
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.listcontroller.SafeItemAdapter
import app.repository2.CompanyRepository
import app.store.ProfileStore
import app.user.defaults.ProfileRepository
import chat.folder.FolderWithChats
import co.quateto.discussions.item.ButtonItem
import co.quateto.discussions.item.ChatItem
import co.quateto.discussions.item.ErrorItem
import co.quateto.discussions.item.FolderItem
import co.quateto.discussions.item.InviteEmployeesItem
import co.quateto.discussions.item.LoadingItem
import co.quateto.discussions.model.FolderButton
import co.quateto.items.common.BannerItem
import com.belbero.model.chat.ChatCounter
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.FolderKind
import com.belbero.model.user.Role
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.SocketClient
import com.belbero.socket.model.DraftEvent
import datapoint.CompatibilityMode
import datapoint.DataPoint
import datapoint.Result
import discussions.R
import app.config.Config
import app.draft.DraftsRepository
import fenrinia.folder.FolderChatTask
import fenrinia.folder.FolderChatTaskLoader
import fenrinia.folder.FolderCounterScope
import fenrinia.folder.FolderCounterTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import logcat.logcat
import melvezo.FolderRepository
import melvezo.MelveZoArgs
import org.koin.core.component.inject
import ui.list.ListState
import java.util.UUID

/**
 * Repository behind ChatsRepository. The loaders below share one pattern: a retry counts as a
 * server-issue retry only for RetryOptions.ServerIssue, and every other case, including the first
 * load, counts as attempt 0.
 */
class ChatsDataSource(
    parentJob: Job
) : ItemDataSource<DecoratedItem<*>>(
    20,
    4,
    parentJob
), FolderChatTaskLoader, FolderCounterScope {

    // region dependencies
    private val folderRepository: FolderRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val draftRepository: DraftsRepository by inject()
    private val inviteRepository: CompanyRepository by inject()
    internal val employeeRepository: ProfileRepository by inject()
    private val folderSettingsStore: FolderStateStore by inject()
    private val socketClient: SocketClient by inject()
    private val keyValueStore: SimpleDataStore by inject()
    private val profileRepository: ProfileStore by inject()
    private val context: Context by inject()
    // The foreign loaders' dependencies below wait with them (see the end of this class).
    // private val client: TdClient by inject()
    // private val preferences: ChatsPreference by inject()
    // private val resolveFromCache: ChatsCacheResolver by inject()
    // private val accountPreferences: DeploymentPreferences by inject()
    // private val accountRepository: AccountRepository by inject()
    // private val folderSource: FolderRepository by inject()
    // private val resolveCounters: ChatsCountersResolver by inject()
    // private val drafts: DraftsRepository by inject()
    // private val resolveFolderCounter: ChatCounterResolver by inject()
    // private val resolveFolderSettings: ChatsFolderSettingsResolver by inject()
    // endregion

    internal val folders = mutableListOf<FolderWithChats>()
    private val loadState = MutableStateFlow(ListState.LOADING)
    internal val inviteBanner = MutableSharedFlow<String?>(replay = 1)

    init {
        // Each notification is applied by ChatEventHandler, in turn with the list's other operations.
        socketClient.subscribe(scope) { event ->
                update { ChatEventHandler(event, this@ChatsDataSource).invoke(this) }
        }
    }

    /** Runs block as one operation on the list, in turn with the loads. */
    private fun update(block: suspend ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.() -> Unit): Job =
        operation { block() }

    /**
     * This is true from onStart until a render or an error replaces REFRESH_LOADING. While it
     * holds, fetches bypass the cache.
     */
    internal val isRefreshing: Boolean
        get() = loadState.value == ListState.REFRESH_LOADING

    fun observeLoadState(): Flow<ListState> = loadState

    fun hideGuestBanner(): Job = update {
        val userId = profileRepository.firstValue().id
        // This is the same per-user key that buildItems reads with a default of true, so the guest
        // banner shows until it is hidden for that user.
        keyValueStore.boolStore("KEY_GUEST_BANNER_$userId").set(false)

        render()
    }

    fun hideInviteBanner(): Job = update {
        inviteBanner.emit(null)

        render()
    }

    fun toggleFolder(folderId: Long, isOpened: Boolean): Job = update {
        val index = folders.indexOfFirst { it.folder.id == folderId }
        if (index != -1) {
            folders[index] = folders[index].copy(isOpened = isOpened)
        }
        // The open state is persisted even when the folder is not in the list.
        folderSettingsStore.updateData { settings -> settings + (folderId to isOpened) }

        render()
    }

    override fun onInitialize() {
        scope.launch {
            socketClient.connectionState().reconnections().collect {
                reloadFolders()
            }
        }
    }

    /** A pull to refresh: the folders load again, bypassing the cache until they are shown. */
    override fun onClose() {
        loadState.value = ListState.REFRESH_LOADING
    }

    override fun loadInitial(): Job = loadOperation(createLockContext()) {
        val response = folderRepository.allFolders(isRefreshing)

        if (response is Result.Success) {
            val openedStates = folderSettingsStore.firstValue()

            folders.clear()
            folders.addAll(response.data.map { folder ->
                FolderWithChats(
                    folder = folder,
                    folderCounter = FolderCounterTask(folder.id),
                    // folders are expanded unless the user collapsed them
                    isOpened = openedStates[folder.id] ?: true,
                    buttons = buttonsForFolder(folder)
                )
            })
            // Drops stored open/closed states for folders the server no longer returns.
            folderSettingsStore.updateData { settings ->
                settings.filterKeys { id -> folders.any { it.folder.id == id } }
            }

            folders.forEach { loadEnd(it.folder.id) }
            // Started before the render below, which waits for the banner's first value.
            refreshInviteEmployeeBanner()
            // A list without folders has nothing more to wait for.
            if (folders.isEmpty()) render()

            refreshFolderCounters()
        }

        // On error the previously loaded folders are kept as they were.
        if (response is Result.Error) {
            loadState.value = ListState.ERROR
        }

        setPredicate { _, _ -> folders.any { !it.isFull && !it.isLoading } }
    }

    /** The list's end came near: the first folder with chats left loads its next page. */
    override fun loadEnd(): Job {
        val folder = folders.firstOrNull { !it.isFull && !it.isLoading && !it.isError }
        return if (folder != null) loadEnd(folder.folder.id) else Job().apply { complete() }
    }

    /**
     * Returns false if the folder is already present or cannot be fetched. The new folder starts
     * open and marked full, so no chat pages are requested for it here.
     */
    internal suspend fun insertFolder(folderId: Long): Boolean {
        if (folders.any { it.folder.id == folderId }) {
            return false
        }

        val folder = folderRepository.fetchFolder(folderId, true).dataOrNull() ?: return false
        val folderCounter = FolderCounterTask(folderId)
        val buttons = buttonsForFolder(folder)

        folders.add(
            FolderWithChats(
                folder = folder,
                folderCounter = folderCounter,
                isOpened = true,
                isLoading = false,
                isFull = true,
                buttons = buttons
            )
        )

        refreshFolderCounter(folderId)

        return true
    }

    private fun loadEnd(folderId: Long): Job = loadOperation(createLockContext()) {
        val iterator = folders.listIterator()
        while (iterator.hasNext()) {
            val folder = iterator.next()
            if (folder.folder.id != folderId) {
                continue
            }

            val response = folderRepository.melveZoDataPoint.fetch(
                MelveZoArgs(folderId, folder.nextPage, pageSize)
            )

            when (response) {
                is Result.Success -> {
                    val chats = response.data.data.let { chats ->
                        if (folder.folder.kind == FolderKind.PINNED) {
                            chats.map { chat ->
                                chat.copy(pinned = true)
                            }
                        } else {
                            chats
                        }
                    }.map { chat ->
                        FolderChatTask(chat)
                    }

                    // Chat details and counters load in the background, without holding up this
                    // page.
                    scope.launch { assignMelveZo(chats) }
                    scope.launch { loadFolderChatTaskInternals(chats, isRefreshing, true) }

                    // A page shorter than pageSize is the last one. For example, 13 chats with
                    // pageSize 20 mark the folder full.
                    val isFull = response.data.data.size < pageSize
                    val nextPage = response.data.meta.paginate?.nextPage
                    // Only CUSTOM folders recompute their buttons on every page. Other kinds keep
                    // the buttons computed when the folders were loaded.
                    val buttons = if (folder.folder.kind != FolderKind.CUSTOM) {
                        folder.buttons
                    } else {
                        buttonsForFolder(folder.folder)
                    }

                    iterator.set(
                        folder.copy(
                            isLoading = false,
                            isError = false,
                            isFull = isFull,
                            chats = folder.chats + chats,
                            buttons = buttons,
                            nextPage = nextPage
                        )
                    )

                    // render only once no folder is still waiting for its first page
                    if (folders.none { it.isLoading && it.chats.isEmpty() }) {
                        render()
                    }
                }

                is Result.Error -> {
                    // An error renders at once, without waiting for other folders' first pages.
                    iterator.set(folder.copy(isLoading = false, isError = true))
                    render()
                }

                else -> Unit
            }
            break
        }

        // Loading continues while any folder still has pages left.
        setPredicate { _, _ -> folders.any { !it.isFull } }
    }

    internal fun markChatRead(chatId: Long) {
        val iterator = folders.listIterator()
        while (iterator.hasNext()) {
            val chat = iterator.next().chats.find { it.chatId == chatId }
            if (chat != null) {
                logcat { "counter chat $chatId becoming read, old value - ${chat.chatTask.value}" }
                // A missing counter is treated as the default before being marked read. Only the
                // first folder holding the chat is updated.
                chat.chatTask.setData((chat.chatTask.value ?: ChatCounter.default).asRead())
                logcat { "counter chat $chatId became read, new value - ${chat.chatTask.value}" }
                return
            }
        }
    }

    internal fun markChatUnread(chatId: Long) {
        val iterator = folders.listIterator()
        while (iterator.hasNext()) {
            val chat = iterator.next().chats.find { it.chatId == chatId }
            if (chat != null) {
                logcat { "counter chat $chatId becoming unread, old value - ${chat.chatTask.value}" }
                // A missing counter is treated as the default before being marked unread. Only the
                // first folder holding the chat is updated.
                chat.chatTask.setData((chat.chatTask.value ?: ChatCounter.default).asUnread())
                logcat { "counter chat $chatId became unread, new value - ${chat.chatTask.value}" }
                return
            }
        }
    }

    internal suspend fun refreshMelveZo(folderId: Long): Boolean {
        val iterator = folders.listIterator()
        var folder: FolderWithChats
        do {
            if (!iterator.hasNext()) {
                return false
            }
            folder = iterator.next()
        } while (folder.folder.id != folderId)
        // A reload under way (from close until its render) reads every folder afresh after this:
        // replaced and rendered here, its page would be appended to these chats, or read from the cache.
        if (isRefreshing) return false

        // reload at least one page and at most three, enough to cover the chats already shown
        val limit = folder.chats.size.coerceIn(pageSize, pageSize * 3)
        // A null page restarts paging from the beginning. The shown chats are replaced rather than
        // appended.
        val response = folderRepository.melveZoDataPoint.fetch(MelveZoArgs(folderId, null, limit), forced = true)

        if (response is Result.Success) {
            val isPinned = folder.folder.kind == FolderKind.PINNED
            val chats = response.data.data.map { chat ->
                if (isPinned) chat.copy(pinned = true) else chat
            }.map { chat ->
                FolderChatTask(chat)
            }

            scope.launch { assignMelveZo(chats) }
            scope.launch { loadFolderChatTaskInternals(chats, isRefreshing, true) }

            val nextPage = response.data.meta.paginate?.nextPage
            iterator.set(
                folder.copy(
                    isError = false,
                    isFull = response.data.data.size < limit,
                    chats = chats,
                    nextPage = nextPage
                )
            )
        }

        if (response is Result.Error) {
            // On failure the folder is emptied and marked not full, so it shows an error row
            // instead of stale chats.
            iterator.set(folder.copy(isError = true, isFull = false, chats = emptyList(), nextPage = null))
        }

        // Returns true whenever the folder exists outside a reload, even if the request failed.
        return true
    }

    internal fun refreshFolderCounter(folderId: Long): Job = update {
        folders.find { it.folder.id == folderId }?.folderCounter?.let { folderCounter ->
            loadFolderCounters(listOf(folderCounter), isRefreshing)
        }
    }

    private fun refreshFolderCounters(): Job = update {
        loadFolderCounters(folders.map { it.folderCounter }, isRefreshing)
    }

    private fun refreshInviteEmployeeBanner(): Job =
        scope.launch {
            inviteBanner.emit(
                if (employeeRepository.canShowInviteEmployeesBanner(isRefreshing).dataOrNull() == true) {
                    inviteRepository.getInviteLink().dataOrNull()
                } else {
                    null
                }
            )
        }

    internal fun reloadFolders(): Job = update {
            // Ids are copied first because refreshMelveZo replaces entries while iterating
            // over folders.
            folders.map { it.folder.id }.forEach { folderId ->
                refreshMelveZo(folderId)
            }
            render()
    }

    internal suspend fun refreshChatFolder(chatId: Long): Boolean {
        // Counters for all folders refresh even when the chat is in no loaded folder, in which
        // case this returns false.
        refreshFolderCounters()

        val folder = folders.find { item -> item.chats.any { it.chatId == chatId } }?.folder
        if (folder != null) {
            return refreshMelveZo(folder.id)
        }
        return false
    }

    internal suspend fun ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.render() {
        val current = items
        val updated = buildItems(folders)

        val operation = when {
            // An empty list is filled by insertion. Otherwise the whole list is replaced (diffed,
            // so rows that did not change stay bound).
            current.isEmpty() -> Operation.insertAt(updated, 0)
            current == updated -> Operation.noChange()
            updated.isEmpty() -> Operation.clear()
            else -> Operation.replaceAll(updated)
        }
        applyOperation(operation)

        // This also ends REFRESH_LOADING, so later fetches may use the cache.
        loadState.value = if (updated.isNotEmpty()) {
            ListState.LIST
        } else {
            ListState.EMPTY
        }
    }

    internal suspend fun updateChat(chatId: Long) {
        val iterator = folders.listIterator()
        while (iterator.hasNext()) {
            val chat = iterator.next().chats.find { it.chatId == chatId }
            if (chat != null) {
                val chats = listOf(chat)
                assignMelveZo(chats)
                loadFolderChatTaskInternals(chats, isRefreshing, true)
                return
            }
        }
    }

    /**
     * A deletion clears the draft from whichever chat holds that draft id. A creation or update is
     * fetched and attached to its chat. Any other draft event is ignored.
     */
    internal suspend fun updateChatDraft(event: DraftEvent) {
        val draftId = event.payload.draftId

        if (event.isDraftDeleted()) {
            val iterator = folders.listIterator()
            while (iterator.hasNext()) {
                val draft = iterator.next().chats.map { it.chatIdTask }.find { it.value == draftId }
                if (draft != null) {
                    draft.setData(null)
                    break
                }
            }
            return
        }

        if (!event.isDraftCreated() && !event.isDraftUpdated()) {
            return
        }

        val draft = draftRepository.obtainDraft(draftId).dataOrNull()?.takeIf {
            // Drafts without a valid chat id are ignored.
            it.chatId > 0L
        } ?: return

        val iterator = folders.listIterator()
        while (iterator.hasNext()) {
            val state = iterator.next().chats.find { it.chatId == draft.chatId }?.chatIdTask
            if (state != null) {
                // An empty draft is stored as no draft.
                state.setData(draft.takeUnless { it.isEmpty }?.draftId)
                break
            }
        }
    }

    internal suspend fun updateFolder(folderId: Long): Boolean {
        val index = folders.indexOfFirst { it.folder.id == folderId }
            .takeIf { it != -1 } ?: return false

        val folder = folderRepository.fetchFolder(folderId, true).dataOrNull() ?: return false
        // Only the folder metadata is replaced. Chats, open state and buttons are kept.
        folders[index] = folders[index].copy(folder = folder)

        return true
    }

    internal suspend fun updateUser(userId: Long) {
        val iterator = folders.listIterator()
        while (iterator.hasNext()) {
            // The user is loaded once for each folder containing that participant.
            val user = iterator.next().chats.mapNotNull { chat ->
                chat.interlocutorStateFlow.takeIf { it.isCompleted }?.getCompleted()
            }.find { user ->
                user.userId == userId
            }

            if (user != null) {
                loadUserTasks(listOf(user))
            }
        }
    }

    private suspend fun <P, R> DataPoint<P, R>.fetch(parameters: P, forced: Boolean = isRefreshing): Result<R> =
        asResult(parameters) {
            // While refreshing, a forced refresh with a new random key is requested. Otherwise a
            // relaxed cache policy may serve cached data.
            if (forced) {
                addEvict(UUID.randomUUID().toString()) { 5000L }
            } else {
                setCompatibility(CompatibilityMode.RELAXED)
            }
        }

    private suspend fun buildItems(items: List<FolderWithChats>): List<DecoratedItem<*>> {
        val data = mutableListOf<DecoratedItem<*>>()

        // first() suspends until a value has been emitted, so rendering waits until the invite
        // banner has been resolved or hidden once. A null value means no banner.
        inviteBanner.first()?.let { link ->
            data.add(InviteEmployeesItem(link, Decorations(bottomShadow = true, bottomOffsetsDp = 8f)))
        }

        val userId = profileRepository.firstValue().id
        if (profileRepository.firstValue().role == Role.GUEST &&
            keyValueStore.boolStore("KEY_GUEST_BANNER_$userId", true).getValue()
        ) {
            data.add(
                BannerItem(
                    context.getString(R.string.guest_banner_description),
                    context.getString(R.string.guest_banner_title),
                    R.drawable.ic_guest_banner,
                    R.string.guest_banner_action,
                    R.string.guest_banner_close
                )
            )
        }

        for (item in items) {
            if (item.folder.shouldShow) {
                data.add(FolderItem(item.folder, item.isOpened, item.folderCounter, Decorations()))
            }

            if (item.isOpened) {
                data.addAll(item.chats.map { chat ->
                    ChatItem(chat, Decorations(divider = true, dividerLeftOffsetDp = 56f), item.folder.id)
                })

                if (item.isLoading) {
                    data.add(LoadingItem(Decorations()))
                }

                if (item.isError) {
                    // The item above an error row gets a rounded bottom and loses its divider. A
                    // non-Decorated item is left unchanged.
                    data.lastOrNull()?.let { last ->
                        if (last is Decorated) {
                            last.applyDecorations(last.decorations.copy(bottomShadow = true, divider = false))
                        } else {
                            false
                        }
                    }
                    data.add(ErrorItem(Decorations()))
                    // A folder in error shows no buttons.
                    continue
                }

                for (button in item.buttons) {
                    when (button) {
                        is FolderButton.Actions -> data.add(
                            ButtonItem(button, R.drawable.ic_create_chat, R.string.create_chat, Decorations())
                        )

                        FolderButton.Settings -> data.add(
                            ButtonItem(button, R.drawable.ic_discussions, R.string.all_discussions, Decorations())
                        )

                        FolderButton.JalreNex -> data.add(
                            ButtonItem(
                                button,
                                R.drawable.ic_discussions,
                                R.string.all_discussions,
                                Decorations(divider = true, dividerLeftOffsetDp = 52f)
                            )
                        )
                    }
                }
            }

            // Each folder group ends with a rounded bottom and an 8dp gap. This replaces the whole
            // decoration, so any divider is dropped. It casts without checking, so every item that
            // can end a group must be Decorated. If a folder adds no items, this re-decorates
            // the previous group's last item instead.
            data.lastOrNull()?.let {
                (it as Decorated).decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
            }
        }

        // The very last item gets an 88dp bottom margin, which overrides the 8dp set for its
        // group.
        data.lastOrNull()?.let {
            (it as Decorated).decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 88f)
        }

        return data
    }

    internal suspend fun bumpFolderChat(folderId: Long, chatId: Long): Boolean {
        val iterator = folders.listIterator()
        var folder: FolderWithChats
        do {
            if (!iterator.hasNext()) {
                // Returns false when the folder is not loaded.
                return false
            }
            folder = iterator.next()
        } while (folder.folder.id != folderId)

        val chat = folder.chats.find { it.chatId == chatId }
        if (chat == null) {
            // A chat not yet loaded is added at the top as a bare ChatState, and its data is
            // filled in by background loads.
            val chats = listOf(FolderChatTask(chatId))
            scope.launch { assignMelveZo(chats) }
            scope.launch { loadFolderChatTaskInternals(chats, isRefreshing, true) }

            iterator.set(folder.copy(chats = chats + folder.chats))
            return true
        }

        // move the chat to the top of its folder
        iterator.set(folder.copy(chats = listOf(chat) + folder.chats.filter { it.chatId != chatId }))

        logcat { "counter chat $chatId reloading, old value - ${chat.chatTask.value}" }
        // Unlike a new chat, an existing chat's counter reloads before this returns.
        refreshCounters(listOf(chat.chatTask), forced = true)
        logcat { "counter chat $chatId reloaded, new value - ${chat.chatTask.value}" }

        return true
    }

    private suspend fun buttonsForFolder(folder: ChatFolder): Set<FolderButton> {
        // This is a set, so each button appears at most once. A TEAM folder can get both
        // OpenDiscussions and CreateChat.
        val data = mutableSetOf<FolderButton>()

        if (folder.kind == FolderKind.TEAM && Config.hasFeature("open_discussions_read")) {
            if (chatRepository.canBrowseJalreNex(isRefreshing).dataOrNull() == true) {
                data.add(FolderButton.JalreNex)
            }
        }

        if (folder.kind == FolderKind.TEAM && Config.hasFeature("discussions_create")) {
            data.add(FolderButton.Actions(folder))
        }

        if (folder.kind == FolderKind.PERSONAL && Config.hasFeature("personal_discussions_read")) {
                data.add(FolderButton.Settings)
        }

        if (folder.kind == FolderKind.CUSTOM && Config.hasFeature("discussions_create")) {
            data.add(FolderButton.Actions(folder))
        }

        return data
    }

    internal fun removeFolder(folderId: Long): Boolean {
        val index = folders.indexOfFirst { it.folder.id == folderId }
        // Returns true only when a folder was removed.
        return (if (index != -1) folders.removeAt(index) else null) != null
    }

    // emits only when the connection comes back after being lost
    private fun Flow<Boolean>.reconnections(): Flow<Boolean> {
        // Starting as true means an initial "connected" value does not emit. An initial
        // "disconnected" followed by "connected" does emit. This state is declared outside flow
        // {}, so every collection of the returned flow shares it.
        var wasConnected = true
        return flow {
            this@reconnections.collect { connected ->
                if (connected && !wasConnected) {
                    emit(true)
                }
                wasConnected = connected
            }
        }
    }

    internal suspend fun folderByChatId(chatId: Long): Long? {
        folders.find { item ->
            item.chats.any { it.chatId == chatId }
        }?.folder?.let {
            return it.id
        }

        // This falls back to the repository for chats not loaded here. It is null if that lookup
        // fails or finds nothing.
        return folderRepository.folderByChatId(chatId).dataOrNull()?.folderId
    }

    /*
     * The loaders below come from another variant of this class (TdClient sessions, chat list
     * filters, search shutdown) and wait on its loader kit (Loader, createLoader, lazyResult,
     * RetryOptions, PagingFlow...), which no file holds; nothing calls them.
     *
    private val search: SearchRepository by inject()

    private val simpleDataStore: SimpleDataStore by inject()

    private val primaryChatsLoader: Loader<Chats, MelveZoArgs> by lazyResult {
        // The session setup runs in its own coroutine, so createLoader below is reached without
        // waiting for settings to be applied or the client to resume.
        launch {
            // Session initialization!
            accountPreferences.applySettings()
            // Settings are applied before the client is unpaused; keep this order so the client
            // resumes with them in place.
            client.setPaused(false)

            // Preloading only happens when a shared instance exists. Without one, the session
            // still starts but nothing is warmed. preloadChats launches with NonCancellable, so
            // cancelling this coroutine does not stop the preload.
            val currentInstance = SharedInstanceHolder.instance
            if (currentInstance != null) {
                preloadChats(this, currentInstance.getKoin())
            }
        }

        // The page size of 20 matches the size preloadChats requests per folder.
        createLoader(
            id = "discussions-load-primary",
            source = chatRepository.getJalreNexSource(),
            sourceTransform = { it: Chats -> it.melveZo },
            loadBy = { args: MelveZoArgs -> args },
            factory = Loader.Q.Factory { result: Optional<MelveZoArgs>, _: RetryOptions? ->
                loadChats(
                    chats = chatRepository, arguments = result.getOrNull(),
                    preferences = preferences,
                    accountPreferences = accountPreferences,
                    accountRepository = accountRepository,
                )
            },
            pagingFactory = DefaultPagingFactory(pageSize = 20, dupCount = 20)
        )
    }

    /**
     * Loader for chats grouped by chat list filters.
     */
    private val groupedLoader: Loader<Unit, List<ChatListFilter?>?> by lazyResult {
        // A null filter list is loaded as an empty list. On a ServerIssue retry, the attempt count
        // is passed on as loadCount.
        createLoader(
            id = "discussions-load-grouped",
            source = chatRepository.getChatList(),
            sourceTransform = { it: ChatsTotalList -> it },
            loadBy = { filters: List<ChatListFilter?>? -> filters.orEmpty() },
            factory = Loader.Q.Factory<Unit, List<ChatListFilter?>?> { result: Optional<List<ChatListFilter?>?>, retry: RetryOptions? ->
                loadListChats(
                    re = chatRepository, args = result,
                    preferences = preferences,
                    accountPreferences = accountPreferences,
                    accountRepository = accountRepository,
                    loadCount = when (retry) {
                        is RetryOptions.ServerIssue -> retry.attempt.count
                        else -> 0
                    }
                )
            },
            pagingFactory = DefaultLiteFactory
        )
    }

    /**
     * Loader for the folders emitted by the folder repository's local source.
     */
    private val foldersLoader: Loader<Unit, Unit> by lazyResult {
        // loadBy always yields Unit, so this loader has a single key. Its factory only waits on
        // awaitFoldersLoaded.
        createLoader(
            id = "discussions-load-folders",
            source = folderSource.getFoldersSource(),
            sourceTransform = FoldersLocal::folders,
            loadBy = { Unit },
            factory = Loader.Q.Factory { _, _ ->
                awaitFoldersLoaded()
            }
        )
    }

    /**
     * Loader for the folder counters from the folder repository, keyed by folder identifier.
     */
    private val foldersCounter: Loader<Unit, Map<Long, FolderCounter>?> by lazyResult {
        // Counters are mapped into a Map keyed through associateByInto and fetched in parts of 10.
        // Retries pass loadCount the same way as the grouped loader.
        createLoader(
            id = "discussions-load-counters",
            source = folderSource.getFolderCountersSource(),
            sourceTransform = List<FolderCounter>::associateByInto,
            loadBy = { it.id },
            factory = Loader.Q.Factory { result, retry ->
                loadFoldersCounter(
                    args = result,
                    repository = folderSource,
                    loadCount = when (retry) {
                        is RetryOptions.ServerIssue -> retry.attempt.count
                        else -> 0
                    }
                )
            },
            pagingFactory = DefaultListPagingFactory(partSize = 10)
        )
    }

    /**
     * Refreshes the given folder chat tasks.
     *
     * Loads the tasks and updates the chats they refer to, both at the same time.
     *
     * @param args The folder chat tasks to refresh
     */
    internal suspend fun refreshMelveZo(args: List<FolderChatTask>) {
        // coroutineScope returns only after both launches finish. If either one throws, the other
        // is cancelled and the exception is rethrown here.
        coroutineScope {
            launch {
                loadFolderChatTasks(
                    tasks = args,
                    initial = isInitialLoad,
                )
            }
            launch {
                updateChats(
                    args.map {
                        // Chat ids are passed in the same order as the tasks.
                        it.chatId
                    }
                )
            }
        }
    }

    /**
     * Suspends until the folder data is fully loaded, ensuring prerequisite loaders have completed.
     */
    suspend fun awaitFoldersLoaded() {
        // This suspends until the started loader emits once. A loader that never emits keeps the
        // caller suspended.
        foldersLoader.start().first()
    }

    /**
     * Represents the dependencies required for chat-related operations.
     *
     * @property isPrimary Whether the primary chats loader is available.
     * @property isGrouped Whether the grouped chats loader is available.
     * @property isRefreshingOf Observes the refreshing state.
     * @property lifecycleState The cached folder state.
     */
    data class Dependencies(
        val isPrimary: Boolean,
        val isGrouped: Boolean,
        val isRefreshingOf: Flow<Boolean>,
        val lifecycleState: Map<Long?, FolderState?>?
    )

    /**
     * Resolves dependencies for chats.
     *
     * Resolves the folders source and makes sure that the primary and grouped
     * loaders are available.
     */
    suspend fun getInitialDependencies(): DependencyResult<ChatsRepository.Dependencies> =
        resolveDependencies(Unit) {
            /**
             * The folders source is resolved before the loaders are checked. lifecycleState waits
             * for the first value from the cache resolver.
             */
            resolveFoldersSource()
            Dependencies(
                isPrimary = primaryChatsLoader.ensureAvailable(),
                isGrouped = groupedLoader.ensureAvailable(),
                isRefreshingOf = isRefreshingOf,
                lifecycleState = resolveFromCache().first<Map<Long?, FolderState?>?>(),
            )
        }

    /**
     * Retrieves the primary dependencies required for the chat system.
     *
     * @return The primary dependencies.
     */
    suspend fun resolvePrimaryDependencies(): ChatsRepository.Dependencies = resolveDependencies(Unit) {
        // Unlike getInitialDependencies, this checks the loaders with isAvailable rather than
        // ensureAvailable.
        resolveFoldersSource()
        Dependencies(
            isPrimary = primaryChatsLoader.isAvailable(),
            isGrouped = groupedLoader.isAvailable(),
            isRefreshingOf = isRefreshingOf,
            lifecycleState = resolveFromCache().first<Map<Long?, FolderState?>?>(),
        )
    }

    /**
     * Resolves the primary loader for chat-related data and initiates the
     * data loading process.
     *
     * This method ensures the primary chat loader becomes available and triggers
     * an initial load of chat data.
     *
     * @param arguments The arguments used to filter or specify the chats to be loaded,
     *                  provided by the [MelveZoArgs] instance.
     * @param resetCache A flag indicating whether the cache should be reset
     *                   before fetching the chat data from the primary loader.
     * @return An optional containing the paginated result of chat data if available.
     */
    suspend fun resolvePrimary(
        arguments: MelveZoArgs,
        resetCache: Boolean
    ): Optional<ChatsPage>? {
        // Dependencies are resolved, then the loader is made available, then the first emission is
        // awaited, and only then is the loaded value read.
        resolvePrimaryDependencies()
        primaryChatsLoader.ensureAvailable()
        // first() waits for the first emission only; later pages are not awaited here.
        startLoader(primaryChatsLoader, arguments, resetCache).start().first<Optional<ChatsPage>?>()
        return primaryChatsLoader.resolveLoadedOr()
    }

    /**
     * Retrieves a [PagingFlow] for paginated [ChatsPage] data based on the given chat list filters.
     *
     * @param chatList A list of optional [ChatListFilter] objects used to filter the chat data.
     * @param resetCache A boolean flag indicating whether to reset the cache.
     * @return A [PagingFlow] that provides paginated [ChatsPage] data which aligns with the specified filters.
     */
    suspend fun getGroupedLoad(
        chatList: List<ChatListFilter?>?,
        resetCache: Boolean
    ): PagingFlow<ChatsPage> = startLoader(groupedLoader, chatList, resetCache)

    /**
     * Executes the grouped loading process based on the provided chat list filters.
     *
     * @param chatList A list of optional `ChatListFilter` objects to filter the chats to be loaded.
     */
    suspend fun resolveGroupedLoad(chatList: List<ChatListFilter?>?) {
        // This follows the same order as resolvePrimary, except that the cache is never reset and
        // the result is discarded.
        resolveFoldersSource()
        groupedLoader.ensureAvailable()
        val loader = startLoader(groupedLoader, chatList)
        loader.start().first()
        groupedLoader.resolveLoadedOr()
    }

    /**
     * Fetches a flow of folders source.
     *
     * @return A flow that represents the folder data source.
     */
    suspend fun getFolders(resetCache: Boolean): Flow<List<ChatFolder>?>? =
        startLoader(foldersLoader, Unit, forceReload = resetCache)
            .map { folderSource.getFoldersSource().first().folders }

    /**
     * Retrieves a paging flow of folder chat counters.
     *
     * @return A flow that contains a map of folder chat counters.
     */
    suspend fun foldersCounterLoader(resetCache: Boolean): Flow<Map<Long?, FolderCounter?>?>? =
        startLoader(foldersCounter, Unit, forceReload = resetCache)

    /**
     * Logs out the current user from the system.
     *
     * This function performs several key steps:
     * - Retrieve an instance from the shared instance holder.
     * - Dispatch the shutdown intent to the search system.
     * - Close the edit context if it exists.
     * - Unregister the tabs.
     *
     * @return Flow
     */
    suspend fun logoutAndExit(): Flow<Unit> =
        flow {
            // With no shared instance, the flow completes without emitting, so collectors receive
            // no Unit.
            val instance = SharedInstanceHolder.instance
            if (instance == null) {
                return@flow
            }

            // When the user logs out, the task ends.
            SearchBounceDispatcher.dispatchIntent(ShutdownSearchSystemIntent)
            instance.compound.tabs.editContext?.closeModeForPaneGroup()
            instance.compound.tabs.editContext?.closeModeForPaneGroup()
            // Tabs are unregistered only after search shutdown has been dispatched and edit mode
            // closed.
            instance.compound.tabs.unregister()
            // Unit is emitted only after every shutdown step has returned without throwing.
            emit(Unit)
        }

    */

    companion object
}
