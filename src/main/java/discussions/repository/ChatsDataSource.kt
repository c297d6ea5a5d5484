package discussions.repository

import app.chat3.SharedInstanceHolder
import app.datastore2.SimpleDataStore
import app.draft.DraftsRepository
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.FolderCounter
import com.belbero.repository.chat.ChatRepository
import melvezo.MelveZoArgs
import melvezo.FolderRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import repository.search.SearchRepository
import fenrinia.folder.FolderChatTask
import fenrinia.folder.loadFolderChatTasks

/**
 * Repository behind ChatsRepository. The loaders below share one pattern: a retry counts as a
 * server-issue retry only for RetryOptions.ServerIssue, and every other case, including the first
 * load, counts as attempt 0.
 */
internal class ChatsDataSource(
    @NonManagedProperty private val client: TdClient,
    private val preferences: ChatsPreference,
    private val resolveFromCache: ChatsCacheResolver,
    private val accountPreferences: DeploymentPreferences,
    private val accountRepository: AccountRepository,
    private val folders: FolderRepository,
    private val chats: ChatRepository,
    private val resolveCounters: ChatsCountersResolver,
    private val drafts: DraftsRepository,
    private val resolveFolderCounter: ChatCounterResolver,
    private val resolveFolderSettings: ChatsFolderSettingsResolver,
) : ChatsRepository, ViewModel(), KoinComponent {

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
            source = chats.getJalreNexSource(),
            sourceTransform = { it: Chats -> it.melveZo },
            loadBy = { args: MelveZoArgs -> args },
            factory = Loader.Q.Factory { result: Optional<MelveZoArgs>, _: RetryOptions? ->
                loadChats(
                    chats = chats, arguments = result.getOrNull(),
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
            source = chats.getChatList(),
            sourceTransform = { it: ChatsTotalList -> it },
            loadBy = { filters: List<ChatListFilter?>? -> filters.orEmpty() },
            factory = Loader.Q.Factory<Unit, List<ChatListFilter?>?> { result: Optional<List<ChatListFilter?>?>, retry: RetryOptions? ->
                loadListChats(
                    re = chats, args = result,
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
            source = folders.getFoldersSource(),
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
            source = folders.getFolderCountersSource(),
            sourceTransform = List<FolderCounter>::associateByInto,
            loadBy = { it.id },
            factory = Loader.Q.Factory { result, retry ->
                loadFoldersCounter(
                    args = result,
                    repository = folders,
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
    private suspend fun refreshMelveZo(args: List<FolderChatTask>) {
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
    override suspend fun getInitialDependencies(): DependencyResult<ChatsRepository.Dependencies> =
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
    override suspend fun resolvePrimaryDependencies(): ChatsRepository.Dependencies = resolveDependencies(Unit) {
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
    override suspend fun resolvePrimary(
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
    override suspend fun getGroupedLoad(
        chatList: List<ChatListFilter?>?,
        resetCache: Boolean
    ): PagingFlow<ChatsPage> = startLoader(groupedLoader, chatList, resetCache)

    /**
     * Executes the grouped loading process based on the provided chat list filters.
     *
     * @param chatList A list of optional `ChatListFilter` objects to filter the chats to be loaded.
     */
    override suspend fun resolveGroupedLoad(chatList: List<ChatListFilter?>?) {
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
    override suspend fun getFolders(resetCache: Boolean): Flow<List<ChatFolder>?>? =
        startLoader(foldersLoader, Unit, forceReload = resetCache)
            .map { folders.getFoldersSource().first().folders }

    /**
     * Retrieves a paging flow of folder chat counters.
     *
     * @return A flow that contains a map of folder chat counters.
     */
    override suspend fun foldersCounterLoader(resetCache: Boolean): Flow<Map<Long?, FolderCounter?>?>? =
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
    override suspend fun logoutAndExit(): Flow<Unit> =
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
}
