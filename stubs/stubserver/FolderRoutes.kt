// The stubs/ stand-in for the app's server: each user's chat folders (menu/folders): the pinned,
// personal and team folders every user has, and the custom ones a user makes and puts chats in.
package stubserver

import com.belbero.model.DataEnvelope
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.ChatFolderId
import com.belbero.model.folder.FolderChat
import com.belbero.model.folder.FolderCounter
import com.belbero.model.folder.FolderKind
import com.belbero.model.folder.FolderResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The user's folders, the three standing ones made on first use. */
private fun StubState.foldersOf(userId: Long): List<FolderRecord> {
    if (folders.values.none { it.userId == userId }) {
        listOf("Pinned" to FolderKind.PINNED, "Personal" to FolderKind.PERSONAL, "Team" to FolderKind.TEAM).forEach { (title, kind) ->
            FolderRecord(nextId(), userId, title, kind).also { folders[it.id] = it }
        }
    }
    return folders.values.filter { it.userId == userId }
}

private fun StubState.chatsIn(folder: FolderRecord): List<ChatRecord> = chats.values
    .filter { folder.userId in it.members && it.subtype == com.belbero.model.chat.SubTypeChat.DISCUSSION && !it.archived }
    .filter { !it.members.getValue(folder.userId).hidden }
    .filter { chat ->
        when (folder.kind) {
            FolderKind.PINNED -> chat.members.getValue(folder.userId).favorited
            FolderKind.PERSONAL -> chat.personal
            FolderKind.TEAM -> !chat.personal
            FolderKind.CUSTOM -> chatFolders[folder.userId to chat.id] == folder.id
        }
    }
    .sortedByDescending { it.messageIds.lastEntry()?.key ?: it.id }

private fun FolderRecord.model() = ChatFolder(id, title, kind)

/** The ids of [userId]'s folders that show [chat]. */
internal fun StubState.folderIdsOf(chat: ChatRecord, userId: Long): List<Long> = foldersOf(userId).filter { chat in chatsIn(it) }.map { it.id }

internal fun StubServer.folderRoutes(route: Route) = with(route) {
    get("menu/folders") {
        val me = caller(call) ?: return@get
        call.respond(DataEnvelope(withState { it.foldersOf(me.user.id).map { f -> f.model() } }))
    }
    get("menu/folders/counters") {
        val me = caller(call) ?: return@get
        val counters = withState { state ->
            state.foldersOf(me.user.id).map { folder ->
                val chatCounters = state.chatsIn(folder).map { state.counter(it, me.user.id) }
                FolderCounter(folder.id, chatCounters.sumOf { it.unreadMessageCount }, chatCounters.any { it.unread })
            }
        }
        call.respond(DataEnvelope(counters))
    }
    get("menu/folders/{id}") {
        val me = caller(call) ?: return@get
        val folder = withState { state -> state.foldersOf(me.user.id).firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() } } ?: return@get notFound(call)
        call.respond(folder.model())
    }
    get("menu/folders/{id}/chats") {
        val me = caller(call) ?: return@get
        val chats = withState { state ->
            val folder = state.foldersOf(me.user.id).firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() } ?: return@withState null
            state.chatsIn(folder).map { chat ->
                val view = chat.view(me.user.id)
                FolderChat(view.id, view.name, view.public, view.personal, view.favorited, view.muted, view.channel, view.avatarUrl, view.avatarLetters, view.avatarColor, view.interlocutorId)
            }
        } ?: return@get notFound(call)
        val (page, meta) = call.page(chats)
        call.respond(FolderResponse(page, com.belbero.model.Meta(com.belbero.model.Paginate(nextPage = meta.nextPage), meta.total)))
    }
    post("menu/folders") {
        val me = caller(call) ?: return@post
        val title = body(call).obj("folder")?.string("title")?.trim()
        if (title.isNullOrEmpty()) return@post error(call, HttpStatusCode.UnprocessableEntity, "menu_folder.title", "Title is empty", "menu_folder.title")
        val folder = change { state ->
            state.foldersOf(me.user.id)
            FolderRecord(state.nextId(), me.user.id, title, FolderKind.CUSTOM).also {
                state.folders[it.id] = it
                emit(listOf(me.user.id), "folder.created", buildJsonObject { put("trackable", buildJsonObject { put("folder_id", it.id) }) })
            }
        }
        call.respond(folder.model())
    }
    put("menu/folders/{id}") {
        val me = caller(call) ?: return@put
        val title = body(call).obj("folder")?.string("title")?.trim()
        if (title.isNullOrEmpty()) return@put error(call, HttpStatusCode.UnprocessableEntity, "menu_folder.title", "Title is empty", "menu_folder.title")
        val folder = change { state ->
            state.foldersOf(me.user.id).firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() && it.kind == FolderKind.CUSTOM }?.also {
                it.title = title
                emit(listOf(me.user.id), "folder.updated", buildJsonObject { put("trackable", buildJsonObject { put("folder_id", it.id) }) })
            }
        } ?: return@put notFound(call)
        call.respond(folder.model())
    }
    delete("menu/folders/{id}") {
        val me = caller(call) ?: return@delete
        val ok = change { state ->
            val folder = state.foldersOf(me.user.id).firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() && it.kind == FolderKind.CUSTOM } ?: return@change false
            state.folders.remove(folder.id)
            state.chatFolders.entries.removeIf { it.value == folder.id }
            emit(listOf(me.user.id), "folder.deleted", buildJsonObject { put("trackable", buildJsonObject { put("folder_id", folder.id) }) })
            true
        }
        if (!ok) return@delete notFound(call)
        call.respond(JsonObject(emptyMap()))
    }
    patch("menu/folders/{id}/read_all") {
        val me = caller(call) ?: return@patch
        change { state ->
            val folder = state.foldersOf(me.user.id).firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() } ?: return@change
            state.chatsIn(folder).forEach { chat -> chat.members.getValue(me.user.id).apply { lastReadId = chat.messageIds.lastEntry()?.key ?: 0; markedUnread = false } }
            emitCounters(this, listOf(me.user.id))
        }
        call.respond(JsonObject(emptyMap()))
    }
    get("menu/chats/folders") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        call.respond(DataEnvelope(withState { state -> ids.map { ChatFolderId(it, state.chatFolders[me.user.id to it]) } }))
    }
    put("menu/chats/{chatId}") {
        val me = caller(call) ?: return@put
        val chatId = call.parameters["chatId"]?.toLongOrNull() ?: return@put notFound(call)
        val folderId = body(call).long("folder_id")
        val ok = change { state ->
            if (me.user.id !in state.chats[chatId]?.members.orEmpty()) return@change false
            // The standing Team folder (where the new-chat form puts a chat by default) takes it out of any custom one.
            val folder = folderId?.let { id -> state.foldersOf(me.user.id).firstOrNull { it.id == id && it.kind in setOf(FolderKind.CUSTOM, FolderKind.TEAM) } ?: return@change false }
                ?.takeIf { it.kind == FolderKind.CUSTOM }
            if (folder == null) state.chatFolders.remove(me.user.id to chatId) else state.chatFolders[me.user.id to chatId] = folder.id
            emit(listOf(me.user.id), "folder.chats_updated", buildJsonObject { put("trackable", buildJsonObject { put("folder_id", folder?.id ?: -1) }) })
            true
        }
        if (!ok) return@put error(call, HttpStatusCode.Forbidden, "folder_id", "Not allowed", "forbidden")
        call.respond(JsonObject(emptyMap()))
    }
}
