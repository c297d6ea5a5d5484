// The stubs/ stand-in for the app's server: chats (list, create, update, read/unread, mute, pin,
// hide, archive, leave, members and roles, permissions, counters, notes, public chats).
package stubserver

import com.belbero.model.DataEnvelope
import com.belbero.model.RecordsEnvelope
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatMembership
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRole
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.images.avatar.AvatarResponse
import com.belbero.model.user.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.joda.time.DateTime

/** chat.create / chat.update to every member, each with the chat as that member sees it. */
internal fun StubServer.emitChat(changes: Changes, chat: ChatRecord, key: String, extra: Collection<Long> = emptyList()) {
    val owner = state.users[chat.ownerId]?.user
    for (userId in chat.members.keys + extra) {
        changes.emit(listOf(userId), key, buildJsonObject {
            put("owner", owner?.let { encode(User.serializer(), it) } ?: kotlinx.serialization.json.JsonNull)
            put("trackable", encode(Chat.serializer(), chat.view(userId)))
        })
        // A new chat is in some of the member's folders now.
        if (key == "chat.create") state.folderIdsOf(chat, userId).forEach { folderId ->
            changes.emit(listOf(userId), "folder.chats_updated", buildJsonObject { put("trackable", buildJsonObject { put("folder_id", folderId) }) })
        }
    }
}

/** folder.chats_updated for each member's folders that [chat] left or joined since they were [before] (an archived chat is in none). */
internal fun StubServer.emitFolderChats(changes: Changes, chat: ChatRecord, before: Map<Long, List<Long>>) {
    for ((userId, folderIds) in before) state.folderIdsOf(chat, userId).let { now -> (folderIds - now.toSet()) + (now - folderIds.toSet()) }.forEach { folderId ->
        changes.emit(listOf(userId), "folder.chats_updated", buildJsonObject { put("trackable", buildJsonObject { put("folder_id", folderId) }) })
    }
}

internal fun StubServer.emitCounters(changes: Changes, userIds: Collection<Long>) {
    changes.emit(userIds, "unread_counters.updated", JsonObject(emptyMap()))
}

/** The chat if the caller may see it (a member, or a public chat of the caller's company). */
internal fun StubState.visibleChat(id: Long?, me: UserRecord): ChatRecord? =
    chats[id]?.takeIf { it.companyId == me.user.companyId && (me.user.id in it.members || it.public) }

internal fun StubServer.chatRoutes(route: Route) = with(route) {
    get("chats") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val query = call.request.queryParameters["query"]?.lowercase()
        val type = call.request.queryParameters["type"]
        val chats = withState { state ->
            state.chats.values
                .filter { it.companyId == me.user.companyId }
                .filter { if (ids.isNotEmpty()) it.id in ids && (me.user.id in it.members || it.public) else me.user.id in it.members }
                .filter { query.isNullOrEmpty() || it.name.lowercase().contains(query) }
                .filter {
                    when (type) {
                        null -> true
                        "personal" -> it.personal
                        "channel" -> it.channel
                        "thread" -> it.subtype == SubTypeChat.THREAD
                        else -> it.subtype == SubTypeChat.DISCUSSION && !it.personal && !it.channel
                    }
                }
                .sortedByDescending { it.messageIds.lastEntry()?.key ?: it.id }
                .let { list -> call.request.queryParameters["per"]?.toIntOrNull()?.let { list.take(it) } ?: list }
                .map { it.view(me.user.id) }
        }
        call.respond(RecordsEnvelope(chats))
    }

    post("chats") {
        val me = caller(call) ?: return@post
        // ChatRequest wraps the fields in "chat"; ChatRepository.createChat sends ChatData as it is.
        val data = body(call).let { it.obj("chat") ?: it }
        val interlocutor = data.long("user_id")
        val chat = change { state ->
            if (data.bool("personal") == true && interlocutor != null) {
                val other = state.users[interlocutor]?.takeIf { it.user.companyId == me.user.companyId } ?: return@change null
                state.chats.values.firstOrNull { it.personal && it.members.keys == setOf(me.user.id, other.user.id) }?.let { return@change it }
                return@change newChat(state, me, other.user.displayName, channel = false, public = false, personal = true, members = listOf(other.user.id)).also { emitChat(this, it, "chat.create") }
            }
            val name = data.string("name")?.trim()
            if (name.isNullOrEmpty()) return@change null
            val memberIds = (data["member_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
                .filter { state.users[it]?.user?.companyId == me.user.companyId }
            newChat(state, me, name, data.bool("channel") ?: false, data.bool("public") ?: false, false, memberIds)
                .also { emitChat(this, it, "chat.create") }
        } ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "chat.name", "Name is empty", "blank")
        call.respond(withState { chat.view(me.user.id) })
    }

    get("chats/counters") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val counters = withState { state ->
            state.chats.values.filter { me.user.id in it.members && (ids.isEmpty() || it.id in ids) }.map { state.counter(it, me.user.id) }
        }
        call.respond(DataEnvelope(counters))
    }

    get("chats/permissions") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val list = withState { state ->
            // A chat the caller can't see has an entry too, with no rights (the app takes one for each id it asks).
            ids.map { id -> ChatPermissions(id, state.visibleChat(id, me)?.let { state.permissions(it, me.user.id) }.orEmpty()) }
        }
        call.respond(DataEnvelope(list))
    }

    // Mention suggestions of the composer: members, bots, group tags or chats, by type and query.
    get("mentions") {
        val me = caller(call) ?: return@get
        val params = call.request.queryParameters
        val query = params["query"]?.lowercase().orEmpty()
        val limit = params["limit"]?.toIntOrNull() ?: 30
        val threadMessageId = params["thread_message_id"]?.toLongOrNull()
        val list = withState { state ->
            val chat = params["chat_id"]?.toLongOrNull()?.let { state.visibleChat(it, me) }
                ?: threadMessageId?.let { id -> state.threads.values.firstOrNull { it.messageId == id } }?.let { state.chats[it.chatId] }
            val users = chat?.members?.keys.orEmpty().mapNotNull { state.users[it]?.user }
            when (params["type"]) {
                "user" -> users.filter { !it.isBot() && it.displayName.lowercase().contains(query) }
                    .map { buildJsonObject { put("id", it.id); put("snippet", it.displayName); put("nickname", it.nickname); put("is_member", true) } }
                "bot" -> chat?.bots.orEmpty().mapNotNull { state.users[it]?.user }.filter { it.displayName.lowercase().contains(query) }
                    .map { buildJsonObject { put("id", it.id); put("snippet", it.displayName); put("nickname", it.nickname); put("is_member", true) } }
                "group_tag" -> state.tags.values.filter { tag -> tag.companyId == me.user.companyId && tag.name.lowercase().contains(query) && users.any { it.id in tag.userIds } }
                    .map { buildJsonObject { put("id", it.id); put("snippet", it.name); put("color", it.color.orEmpty()) } }
                "chat" -> state.chats.values.filter { me.user.id in it.members && !it.personal && it.name.lowercase().contains(query) }
                    .map { buildJsonObject { put("id", it.id); put("snippet", it.name) } }
                else -> emptyList()
            }.take(limit)
        }
        call.respond(DataEnvelope(list))
    }

    get("preview/public_chats") {
        val me = caller(call) ?: return@get
        // The app sends the search as q and the next page as after_id (the last chat shown); joined chats are listed as is_member.
        val query = (call.request.queryParameters["q"] ?: call.request.queryParameters["query"])?.lowercase()
        val afterId = call.request.queryParameters["after_id"]?.toLongOrNull() ?: 0L
        val list = withState { state ->
            state.chats.values.filter { it.companyId == me.user.companyId && it.public && it.id > afterId }.sortedBy { it.id }
                .filter { query.isNullOrEmpty() || it.name.lowercase().contains(query) }
                .map { encode(Chat.serializer(), it.view(me.user.id)) }
        }
        call.respond(DataEnvelope(call.page(list).first))
    }

    // Reads every chat of the caller, or with kind "thread" (the threads tab) only the thread chats.
    post("read_all") {
        val me = caller(call) ?: return@post
        val threadsOnly = body(call).string("kind") == "thread"
        change { state ->
            state.chats.values.filter { me.user.id in it.members && (!threadsOnly || it.subtype == SubTypeChat.THREAD) }.forEach { chat ->
                chat.members.getValue(me.user.id).apply { lastReadId = chat.messageIds.lastEntry()?.key ?: 0; markedUnread = false }
            }
            emit(listOf(me.user.id), "chats.read_all", buildJsonObject { put("type", if (threadsOnly) "thread" else "all") })
        }
        call.respond(JsonObject(emptyMap()))
    }

    route("chats/{id}") {
        get {
            val me = caller(call) ?: return@get
            val chat = withState { it.visibleChat(call.parameters["id"]?.toLongOrNull(), me)?.view(me.user.id) }
                ?: return@get error(call, HttpStatusCode.Forbidden, "chat", "No access", "forbidden")
            call.respond(chat)
        }
        put { updateChat(call) }
        patch {
            val (me, chat) = member(call) ?: return@patch
            val archived = body(call).bool("archived")
            change { state ->
                val folders = chat.members.keys.associateWith { state.folderIdsOf(chat, it) }
                if (archived != null && chat.members[me.user.id]?.role in setOf(ChatRole.OWNER, ChatRole.ADMIN)) chat.archived = archived
                emitChat(this, chat, "chat.update")
                emitFolderChats(this, chat, folders)
            }
            call.respond(withState { chat.view(me.user.id) })
        }
        put("avatar") {
            val (me, chat) = member(call) ?: return@put
            val upload = call.upload() ?: return@put error(call, HttpStatusCode.UnprocessableEntity, "image", "No image")
            val url = state.fileUrl(baseUrl, storeFile(me.user.id, upload).key)
            change { chat.avatarUrl = url; emitChat(this, chat, "chat.update") }
            call.respond(AvatarResponse(url))
        }
        put("read") {
            val (me, chat) = member(call) ?: return@put
            change {
                chat.members.getValue(me.user.id).apply { lastReadId = chat.messageIds.lastEntry()?.key ?: 0; markedUnread = false }
                val read = buildJsonObject { put("user_id", me.user.id); put("chat_id", chat.id) }
                emit(chat.members.keys, "chat.read", read)
                emitCounters(this, listOf(me.user.id))
            }
            call.respond(JsonObject(emptyMap()))
        }
        put("mark") {
            val (me, chat) = member(call) ?: return@put
            val messageId = call.request.queryParameters["message_id"]?.toLongOrNull()
            change {
                val member = chat.members.getValue(me.user.id)
                if (messageId != null) member.lastReadId = chat.messageIds.lowerKey(messageId) ?: 0 else member.markedUnread = true
                emit(listOf(me.user.id), "chat.mark", buildJsonObject { put("chat_id", chat.id); put("user_id", me.user.id); put("message_id", messageId ?: -1) })
                emitCounters(this, listOf(me.user.id))
            }
            call.respond(JsonObject(emptyMap()))
        }
        put("mutes") { memberFlag(call) { it.muted = true } }
        delete("mutes") { memberFlag(call) { it.muted = false } }
        post("favs") { memberFlag(call) { it.favorited = true } }
        delete("favs") { memberFlag(call) { it.favorited = false } }
        put("dashboard/states/hidden") { val v = body(call).bool("value") ?: true; memberFlag(call) { it.hidden = v } }
        put("dashboard/states/is_pinned") { val v = body(call).bool("value") ?: true; memberFlag(call) { it.favorited = v } }
        put("archive") { archive(call, true) }
        delete("archive") { archive(call, false) }
        put("unarchive") { archive(call, false) }
        patch("hide") { memberFlag(call) { it.hidden = true } }
        patch("expose") { memberFlag(call) { it.hidden = false } }

        get("memberships") {
            val (_, chat) = member(call) ?: return@get
            // With ids[], only those users' memberships; without, every member's.
            val ids = call.ids("ids[]")
            call.respond(DataEnvelope(withState { chat.members.filterKeys { ids.isEmpty() || it in ids }.map { (id, m) -> ChatMembership(id, m.role) } }))
        }
        patch("memberships/{userId}") {
            val (me, chat) = member(call) ?: return@patch
            val userId = call.parameters["userId"]?.toLongOrNull()
            val role = body(call).string("role")?.let { r -> ChatRole.entries.firstOrNull { it.name.equals(r, true) } }
            val ok = change {
                val myRole = chat.members[me.user.id]?.role
                val target = chat.members[userId]
                if (role == null || target == null || role == ChatRole.OWNER || myRole !in setOf(ChatRole.OWNER, ChatRole.ADMIN) ||
                    (role == ChatRole.ADMIN && myRole != ChatRole.OWNER) || target.role == ChatRole.OWNER) return@change false
                target.role = role
                emit(chat.members.keys, "members.role_updated", buildJsonObject { put("chat_id", chat.id); put("user_id", userId!!); put("role", role.name.lowercase()) })
                true
            }
            if (!ok) return@patch error(call, HttpStatusCode.Forbidden, "role", "Not allowed", "forbidden")
            call.respond(JsonObject(emptyMap()))
        }
        get("users") {
            val (_, chat) = member(call) ?: return@get
            val query = call.request.queryParameters["query"]?.lowercase()
            val users = withState { state ->
                chat.members.keys.mapNotNull { state.users[it]?.user }
                    .filter { query.isNullOrEmpty() || it.displayName.lowercase().contains(query) }
            }
            // The app reads this page as ChatUserSnippets: the users as {id, snippet}, "paginate", "total_users".
            val (page, meta) = call.page(users)
            call.respond(com.belbero.model.chat.ChatUserSnippets(
                com.belbero.model.Paginate(meta.nextPage, meta.previousPage, meta.total),
                page.map { com.belbero.model.Snippet(it.id, it.displayName) },
                meta.total,
            ))
        }
        // Who can be added to the chat (the user picker): the company's users and its group tags
        // (kept under property "group_tags", stored as 0), each marked assigned when already in the chat.
        get("candidates/users") {
            val (_, chat) = member(call) ?: return@get
            val query = call.request.queryParameters["query"]?.lowercase()
            val list = withState { state ->
                state.employees(chat.companyId).map { it.user }
                    .filter { query.isNullOrEmpty() || it.displayName.lowercase().contains(query) }
                    .map { com.belbero.model.chat.members.ChatCandidate(it.id, it.id in chat.members) }
            }
            val (page, meta) = call.page(list)
            call.respond(com.belbero.model.chat.members.ChatCandidates(page, com.belbero.model.Paginate(meta.nextPage, meta.previousPage, meta.total)))
        }
        get("candidates/group_tags") {
            val (_, chat) = member(call) ?: return@get
            val query = call.request.queryParameters["query"]?.lowercase()
            val list = withState { state ->
                state.tags.values.filter { it.companyId == chat.companyId && it.propertyId == 0L }
                    .filter { query.isNullOrEmpty() || it.name.lowercase().contains(query) }
                    .map { tag -> com.belbero.model.chat.members.ChatCandidate(tag.id, tag.userIds.isNotEmpty() && tag.userIds.all { it in chat.members }) }
            }
            val (page, meta) = call.page(list)
            call.respond(com.belbero.model.chat.members.ChatCandidates(page, com.belbero.model.Paginate(meta.nextPage, meta.previousPage, meta.total)))
        }
        // The chat's members and its group tags, each by id, a page after the id given as the cursor.
        get("members") {
            val (_, chat) = member(call) ?: return@get
            val (after, limit) = call.afterId()
            call.respond(DataEnvelope(withState { state ->
                chat.members.keys.sorted().filter { it > after }.mapNotNull { state.users[it]?.user }.take(limit)
            }))
        }
        get("group_tags") {
            val (_, chat) = member(call) ?: return@get
            val (after, limit) = call.afterId()
            call.respond(buildJsonObject {
                put("data", JsonArray(withState { state -> chat.groupTags.filter { it > after }.mapNotNull { state.tags[it] }.take(limit).map { tag(it) } }))
            })
        }
        // A group tag's users join the chat; taking the tag away removes those of them who are not its owner.
        post("group_tags") {
            val (me, chat) = member(call) ?: return@post
            val tagIds = ((body(call)["group_tag_ids"]) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
            val added = change { state ->
                val newTags = tagIds.filter { state.tags[it]?.companyId == chat.companyId && it !in chat.groupTags }
                chat.groupTags += newTags
                val ids = tagIds.flatMap { state.tags[it]?.userIds.orEmpty() }.filter { state.users[it]?.user?.companyId == chat.companyId && it !in chat.members }.distinct()
                ids.forEach { chat.members[it] = MemberState(ChatRole.MEMBER) }
                if (ids.isNotEmpty()) {
                    emit(chat.members.keys, "members.added", buildJsonObject {
                        put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { ids.forEach { add(JsonPrimitive(it)) } }
                    })
                    emitChat(this, chat, "chat.update")
                }
                if (newTags.isNotEmpty()) emit(chat.members.keys, "groups.added", buildJsonObject {
                    put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("group_ids") { newTags.forEach { add(JsonPrimitive(it)) } }
                })
                ids
            }
            call.respond(DataEnvelope(added))
        }
        delete("group_tags/{tagId}") {
            val (me, chat) = member(call) ?: return@delete
            val ok = change { state ->
                if (chat.members[me.user.id]?.role !in setOf(ChatRole.OWNER, ChatRole.ADMIN)) return@change false
                val tag = state.tags[call.parameters["tagId"]?.toLongOrNull()] ?: return@change false
                val before = chat.members.keys.toList()
                if (chat.groupTags.remove(tag.id)) emit(before, "groups.removed", buildJsonObject {
                    put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("group_ids") { add(JsonPrimitive(tag.id)) }
                })
                val removed = tag.userIds.filter { chat.members[it]?.role != ChatRole.OWNER && chat.members.remove(it) != null }
                if (removed.isNotEmpty()) {
                    emit(before, "members.removed", buildJsonObject {
                        put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { removed.forEach { add(JsonPrimitive(it)) } }
                    })
                    emitChat(this, chat, "chat.update", removed)
                }
                true
            }
            if (!ok) return@delete error(call, HttpStatusCode.Forbidden, "group_tags", "Not allowed", "forbidden")
            call.respond(JsonObject(emptyMap()))
        }
        post("members") { addMembers(call) }
        post("users") { addMembers(call) }
        delete("members/{userId}") { removeMember(call, call.parameters["userId"]?.toLongOrNull()) }
        delete("users/{userId}") { removeMember(call, call.parameters["userId"]?.toLongOrNull()) }
        post("join") {
            val me = caller(call) ?: return@post
            val chat = withState { it.visibleChat(call.parameters["id"]?.toLongOrNull(), me) }?.takeIf { it.public }
                ?: return@post error(call, HttpStatusCode.Forbidden, "chat", "No access", "forbidden")
            change {
                chat.members.getOrPut(me.user.id) { MemberState(ChatRole.MEMBER) }
                emit(chat.members.keys, "members.added", buildJsonObject { put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { add(JsonPrimitive(me.user.id)) } })
                emitChat(this, chat, "chat.update")
            }
            call.respond(withState { chat.view(me.user.id) })
        }
        delete("leave") { removeMember(call, null) }
        post("leave") { removeMember(call, null) }

        get("bots") {
            val (_, chat) = member(call) ?: return@get
            call.respond(DataEnvelope(withState { state -> chat.bots.mapNotNull { state.users[it]?.user } }))
        }
        // The workspace's bots not yet in the chat, by name, a page of candidates (the app loads the users by id).
        get("assignable_bots") {
            val (_, chat) = member(call) ?: return@get
            val query = call.request.queryParameters["query"]?.lowercase()
            val list = withState { state ->
                state.employees(chat.companyId).map { it.user }
                    .filter { it.isBot() && it.id !in chat.bots && (query.isNullOrEmpty() || it.displayName.lowercase().contains(query)) }
                    .map { com.belbero.model.chat.members.ChatCandidate(it.id, false) }
            }
            val (page, meta) = call.page(list)
            call.respond(com.belbero.model.chat.members.ChatCandidates(page, com.belbero.model.Paginate(meta.nextPage, meta.previousPage, meta.total)))
        }
        post("bots") {
            val (me, chat) = member(call) ?: return@post
            val ids = (body(call)["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
            change { state ->
                val added = ids.filter { state.users[it]?.user?.isBot() == true && it !in chat.bots }.also { chat.bots += it }
                if (added.isNotEmpty()) emit(chat.members.keys, "members.added", buildJsonObject {
                    put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { added.forEach { add(JsonPrimitive(it)) } }
                })
            }
            call.respond(JsonObject(emptyMap()))
        }
        delete("bots/{userId}") {
            val (me, chat) = member(call) ?: return@delete
            val botId = call.parameters["userId"]?.toLongOrNull()
            change {
                if (chat.bots.remove(botId)) emit(chat.members.keys, "members.removed", buildJsonObject {
                    put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { add(JsonPrimitive(botId)) }
                })
            }
            call.respond(JsonObject(emptyMap()))
        }

        get("note") {
            val (_, chat) = member(call) ?: return@get
            // A chat never noted has an empty note with no last editor (the editor opens on it).
            val note = withState { chat.note } ?: com.belbero.model.note.Note(chat.id, "", chat.createdAt, null)
            call.respond(DataEnvelope(note))
        }
        post("note") { saveNote(call) }
        put("note") { saveNote(call) }
    }
}

internal fun StubServer.newChat(state: StubState, owner: UserRecord, name: String, channel: Boolean, public: Boolean, personal: Boolean, members: List<Long>, subtype: SubTypeChat = SubTypeChat.DISCUSSION, parentId: Long = -1, parentType: com.belbero.model.chat.ParentEntityType? = null): ChatRecord {
    val chat = ChatRecord(state.nextId(), owner.user.companyId!!, name, tokens.randomString(20), channel, public, personal, subtype, DateTime.now(), parentId, parentType, state.users)
    chat.members[owner.user.id] = MemberState(if (personal) ChatRole.MEMBER else ChatRole.OWNER)
    chat.ownerId = owner.user.id
    members.filter { it != owner.user.id }.forEach { chat.members[it] = MemberState(ChatRole.MEMBER) }
    state.chats[chat.id] = chat
    return chat
}

/** The caller and the chat they are a member of, or an error answer and null. */
internal suspend fun StubServer.member(call: ApplicationCall): Pair<UserRecord, ChatRecord>? {
    val me = caller(call) ?: return null
    val chat = withState { state -> state.chats[call.parameters["id"]?.toLongOrNull()]?.takeIf { me.user.id in it.members } }
    if (chat == null) {
        error(call, HttpStatusCode.Forbidden, "chat", "Not a member", "forbidden")
        return null
    }
    return me to chat
}

private suspend fun StubServer.memberFlag(call: ApplicationCall, set: (MemberState) -> Unit) {
    val (me, chat) = member(call) ?: return
    change {
        val folders = mapOf(me.user.id to state.folderIdsOf(chat, me.user.id))
        set(chat.members.getValue(me.user.id))
        emit(listOf(me.user.id), "chat.update", buildJsonObject {
            put("owner", state.users[chat.ownerId]?.user?.let { encode(User.serializer(), it) } ?: kotlinx.serialization.json.JsonNull)
            put("trackable", encode(Chat.serializer(), chat.view(me.user.id)))
        })
        // A chat hidden or shown (or pinned) leaves or joins the caller's folders.
        emitFolderChats(this, chat, folders)
    }
    call.respond(JsonObject(emptyMap()))
}

private suspend fun StubServer.archive(call: ApplicationCall, archived: Boolean) {
    val (me, chat) = member(call) ?: return
    val ok = change {
        if (chat.members[me.user.id]?.role !in setOf(ChatRole.OWNER, ChatRole.ADMIN)) return@change false
        val folders = chat.members.keys.associateWith { state.folderIdsOf(chat, it) }
        chat.archived = archived
        emitChat(this, chat, "chat.update")
        emitFolderChats(this, chat, folders)
        true
    }
    if (!ok) return error(call, HttpStatusCode.Forbidden, "archive", "Not allowed", "forbidden")
    call.respond(JsonObject(emptyMap()))
}

private suspend fun StubServer.updateChat(call: ApplicationCall) {
    val (me, chat) = member(call) ?: return
    val data = body(call).let { it.obj("chat") ?: it }
    val name = data.string("name")
    if (name != null && name.isBlank()) return error(call, HttpStatusCode.UnprocessableEntity, "chat.name", "Name is empty", "blank")
    val ok = change {
        if (chat.members[me.user.id]?.role !in setOf(ChatRole.OWNER, ChatRole.ADMIN)) return@change false
        name?.let { chat.name = it.trim() }
        data.bool("public")?.let { chat.public = it }
        data.bool("channel")?.let { chat.channel = it }
        emitChat(this, chat, "chat.update")
        true
    }
    if (!ok) return error(call, HttpStatusCode.Forbidden, "chat", "Not allowed", "forbidden")
    call.respond(withState { chat.view(me.user.id) })
}

/** The cursor (the last id the app has; 0 when none) and the page size of an id-ordered page. */
private fun ApplicationCall.afterId(): Pair<Long, Int> =
    (request.queryParameters["cursor"]?.toLongOrNull() ?: 0L) to (request.queryParameters["limit"]?.toIntOrNull() ?: 50)

private suspend fun StubServer.addMembers(call: ApplicationCall) {
    val (me, chat) = member(call) ?: return
    val body = body(call)
    val ids = ((body["user_ids"] ?: body["member_ids"] ?: body["ids"]) as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
    val added = change { state ->
        val role = chat.members[me.user.id]?.role
        if (role == ChatRole.MEMBER && !chat.public) return@change null
        val added = ids.filter { state.users[it]?.user?.companyId == chat.companyId && it !in chat.members }
        added.forEach { chat.members[it] = MemberState(ChatRole.MEMBER) }
        if (added.isNotEmpty()) {
            emit(chat.members.keys, "members.added", buildJsonObject {
                put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { added.forEach { add(JsonPrimitive(it)) } }
            })
            emitChat(this, chat, "chat.update")
        }
        added
    } ?: return error(call, HttpStatusCode.Forbidden, "members", "Not allowed", "forbidden")
    call.respond(DataEnvelope(added))
}

private suspend fun StubServer.removeMember(call: ApplicationCall, userId: Long?) {
    val (me, chat) = member(call) ?: return
    val target = userId ?: me.user.id
    val ok = change {
        val myRole = chat.members[me.user.id]?.role
        if (target != me.user.id && myRole !in setOf(ChatRole.OWNER, ChatRole.ADMIN)) return@change false
        if (chat.members[target]?.role == ChatRole.OWNER && target != me.user.id) return@change false
        val before = chat.members.keys.toList()
        chat.members.remove(target) ?: return@change false
        emit(before, "members.removed", buildJsonObject {
            put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { add(JsonPrimitive(target)) }
        })
        emitChat(this, chat, "chat.update", listOf(target))
        true
    }
    if (!ok) return error(call, HttpStatusCode.Forbidden, "members", "Not allowed", "forbidden")
    call.respond(JsonObject(emptyMap()))
}

/** chats/{id}/note: one note a chat; a save made against an older version than the stored one is refused (409). */
private suspend fun StubServer.saveNote(call: ApplicationCall) {
    val (me, chat) = member(call) ?: return
    val body = body(call).let { it.obj("note") ?: it }
    val seen = body.string("oldUpdatedAt")?.let { runCatching { DateTime.parse(it) }.getOrNull() }
    val note = change {
        val current = chat.note
        if (current != null && seen != null && current.updatedAt.isAfter(seen)) return@change null
        val note = com.belbero.model.note.Note(current?.id ?: chat.id, body.string("content").orEmpty(), DateTime.now(), me.user)
        chat.note = note
        emit(chat.members.keys, "note.updated", buildJsonObject {
            put("chat_id", chat.id)
            put("note", encode(com.belbero.model.note.Note.serializer(), note))
        })
        note
    } ?: return error(call, HttpStatusCode.Conflict, "note", "The note was changed meanwhile", "conflict")
    call.respond(DataEnvelope(note))
}

