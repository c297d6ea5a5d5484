/*
 * Wraps the server's menu/folders endpoints for chat folders, the chats inside a folder and folder
 * counters. Data points hold the loaders for the folder list, a single folder, a page of a
 * folder's chats and the counters. Their success hooks fill two shared in-memory caches keyed by
 * id, folderCache and folderChatCache, which the suspend functions below read through, update or
 * clear. Every request turns a non-success status into a ResponseException instead of parsing the
 * body. Folder lists reach callers ordered by the profile's foldersOrder, with pinned folders
 * first.
 */
package melvezo

import app.cache.getOrLoadAll
import app.cache.getOrLoad
import app.cache2.LongKeyCache
import app.store.ProfileStore
import com.belbero.model.DataEnvelope
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.ChatFolderId
import com.belbero.model.folder.FolderChat
import com.belbero.model.folder.FolderCounter
import com.belbero.model.folder.FolderId
import com.belbero.model.folder.FolderKind
import com.belbero.model.folder.FolderRequest
import com.belbero.model.folder.FolderResponse
import datapoint.CompatibilityMode
import datapoint.Result
import datapoint.dataPoint
import datapoint.evictImmediately
import datapoint.fetchSuspend
import datapoint.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import request.dsl.parameterList
import java.util.UUID

class FolderRepository : KoinComponent {
    private val profileProvider by inject<ProfileStore>()
    private val apiClient by inject<HttpClient>()
    /**
     * Both caches are resolved through Koin by a qualifier equal to the model class's simple name,
     * so the bindings must be registered under those same names.
     */
    private val folderCache by inject<LongKeyCache<ChatFolder>>(named(ChatFolder::class.simpleName.orEmpty()))
    private val folderChatCache by inject<LongKeyCache<FolderChat>>(named(FolderChat::class.simpleName.orEmpty()))
    val foldersDataPoint = dataPoint<Unit, List<ChatFolder>>(apiClient) {
        setLoader { _, client ->
            val response = client.get("menu/folders")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<ChatFolder>>>().data
        }
        // The cache is cleared before the new list goes in, so folders missing from the latest
        // response do not linger in folderCache.
        setOnSuccess { _, result ->
            folderCache.clear()
            folderCache.putAll(result.data.associateBy { it.id })
        }
        setInterceptData { _, folders ->
            val order = profileProvider.firstValue().userSettings.foldersOrder
            // A folder goes to the front group if its id is in the saved order or it is pinned;
            // every other folder goes to the tail group.
            val (customFolders, others) = folders.partition {
                it.id in order || it.kind == FolderKind.PINNED
            }
            // Pinned folders sort at -1 ahead of index 0, and sortedBy is stable, so several
            // pinned folders keep their server order. For example, with order [7, 3] and ids 3, 5,
            // 7 and pinned 9, the result is 9, 7, 3, 5.
            customFolders.sortedBy { if (it.kind == FolderKind.PINNED) -1 else order.indexOf(it.id) } +
                others.sortedBy { it.id }
        }
    }

    /**
     * Loads one page of a folder's chats, with the page position given by cursor and limit.
     */
    val melveZoDataPoint = dataPoint<MelveZoArgs, FolderResponse>(apiClient) {
        setLoader { args, client ->
            val response = client.get("menu/folders/" + args.folderId + "/chats") {
                parameter("cursor", args.cursor)
                parameter("limit", args.pageSize)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<FolderResponse>()
        }
        // Chats are merged into folderChatCache, not swapped in, so entries from earlier pages and
        // folders stay until clearFolderChatCache runs.
        setOnSuccess { _, result -> folderChatCache.putAll(result.data.data.associateBy { it.id }) }
    }

    val folderCountersDataPoint = dataPoint<List<Long>, List<FolderCounter>>(apiClient, "folders/counters") {
        setLoader { folderIds, client ->
            val response = client.get("menu/folders/counters") {
                // Each id becomes its own repeated ids[] query parameter.
                parameterList("ids[]", folderIds)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<FolderCounter>>>().data
        }
    }

    val folderDataPoint = dataPoint<Long, ChatFolder>(apiClient) {
        setLoader { folderId, client ->
            val response = client.get("menu/folders/$folderId")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<ChatFolder>()
        }
        // A successful load overwrites any cached copy of the same folder.
        setOnSuccess { _, result ->
            folderCache.put(result.data.id, result.data)
        }
    }

    /**
     * Without force, a folder already in folderCache is returned and the network is used only on a
     * cache miss.
     */
    suspend fun fetchFolder(folderId: Long, force: Boolean = false): Result<ChatFolder> {
        // With force, this first call loads afresh, and what the data point held for folderId is
        // evicted, so the call below loads again instead of reusing it.
        folderDataPoint.asResult(folderId) {
            if (force) {
                evictImmediately()
            }
        }
        return if (force) {
            // The join waits for the eviction to finish, so the second asResult cannot pick up the
            // entry that was just loaded.
            folderDataPoint.evict(folderId).join()
            folderDataPoint.asResult(folderId)
        } else {
            folderCache.getOrLoad(folderId) {
                folderDataPoint.asResult(folderId)
            }
        }
    }

    /**
     * The Flow's values are nullable, so collectors must handle a chat that is not in the cache.
     */
    fun observeFolderChat(id: Long): Flow<FolderChat?> {
        return folderChatCache.getAsync(id)
    }

    suspend fun folderByChatId(chatId: Long) = fetchSuspend {
        val response = apiClient.get("menu/chats/folders") {
            // Only one id is sent, and the first entry of the reply is taken, so an empty list
            // throws inside fetchSuspend.
            parameter("ids[]", chatId)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<ChatFolderId>>>().data.first()
    }

    suspend fun folderCounters(folderIds: List<Long>, forced: Boolean) = folderCountersDataPoint.asResult(folderIds) {
        if (forced) {
            // A fresh random UUID is used as the evict key on each forced call, so no two forced
            // calls share a key.
            addEvict(UUID.randomUUID().toString()) { 5000L }
        } else {
            setCompatibility(CompatibilityMode.RELAXED)
        }
    }

    /**
     * Only the server is updated here. Cached folders and chats keep their old state until they
     * are loaded again.
     */
    suspend fun moveToFolder(chatId: Long, folderId: Long): Result<Unit> {
        return fetchSuspend {
            val response = apiClient.put("menu/chats/$chatId") {
                setBody(FolderId(folderId))
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }
    }

    suspend fun allFolders(forced: Boolean = false): Result<List<ChatFolder>> {
        // Clearing first means getOrLoadAll finds nothing cached and has to ask the data point.
        if (forced) folderCache.clear()
        val result = folderCache.getOrLoadAll {
            foldersDataPoint.asResult(Unit) {
                if (forced) {
                    addEvict(UUID.randomUUID().toString()) { 5000L }
                } else {
                    setCompatibility(CompatibilityMode.RELAXED)
                }
            }
        }
        // Folders from the user's order and pinned ones come first, the rest follow by id
        return when (result) {
            is Result.Success -> {
                // The list is sorted again here because getOrLoadAll may return folderCache
                // contents, whose order is not the display order set in the data point's
                // interceptor.
                val order = profileProvider.firstValue().userSettings.foldersOrder
                val (customFolders, others) = result.data.partition {
                    it.id in order || it.kind == FolderKind.PINNED
                }
                val folders = customFolders.sortedBy { if (it.kind == FolderKind.PINNED) -1 else order.indexOf(it.id) } +
                    others.sortedBy { it.id }
                // A blank server message is passed on as null, so callers only ever see a message
                // with content.
                Result.Success(folders, result.code, result.message?.takeUnless { it.isBlank() })
            }
            is Result.Error -> {
                // Partial data carried by an error is sorted the same way, and stays null when
                // there is none.
                val folders = result.data?.let { folderList ->
                    val order = profileProvider.firstValue().userSettings.foldersOrder
                    val (customFolders, others) = folderList.partition {
                        it.id in order || it.kind == FolderKind.PINNED
                    }
                    customFolders.sortedBy { if (it.kind == FolderKind.PINNED) -1 else order.indexOf(it.id) } +
                        others.sortedBy { it.id }
                }
                Result.Error(result.error, folders, result.apiErrors, result.code, result.message?.takeUnless { it.isBlank() })
            }
            is Result.Loading -> {
                val folders = result.data?.let { folderList ->
                    val order = profileProvider.firstValue().userSettings.foldersOrder
                    val (customFolders, others) = folderList.partition {
                        it.id in order || it.kind == FolderKind.PINNED
                    }
                    customFolders.sortedBy { if (it.kind == FolderKind.PINNED) -1 else order.indexOf(it.id) } +
                        others.sortedBy { it.id }
                }
                Result.Loading(folders)
            }
        }
    }

    suspend fun createOrEditFolder(folderId: Long, title: String) = suspendRequest(
        {
            // -1 means the folder does not exist yet and is created
            if (folderId != -1L) {
                // An existing folder is renamed with PUT on its own path. Creation below uses POST
                // on the collection, and both replies are parsed as the resulting folder.
                val response = apiClient.put("menu/folders/$folderId") {
                    setBody(FolderRequest.create(title))
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<ChatFolder>()
            } else {
                val response = apiClient.post("menu/folders") {
                    setBody(FolderRequest.create(title))
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<ChatFolder>()
            }
        },
        {
            // Stores the created or edited folder, so a later fetchFolder without force returns it
            // from the cache.
            setOnSuccess { result ->
                folderCache.put(result.data.id, result.data)
            }
        })

    suspend fun deleteFolder(folderId: Long): Result<Unit> {
        return fetchSuspend {
            val response = apiClient.delete("menu/folders/$folderId")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }.also {
            // The cached folder is dropped only after the server confirms the delete, so a failed
            // delete leaves the cache as it was.
            if (it is Result.Success)
                evictFolder(folderId)
        }
    }

    /**
     * Removes a single folder from the cache. The folder list and chat cache are not touched.
     */
    fun evictFolder(folderId: Long) {
        folderCache.remove(folderId)
    }

    /**
     * Empties every cached chat, including the pages gathered through melveZoDataPoint.
     */
    fun clearFolderChatCache() {
        folderChatCache.clear()
    }
}
