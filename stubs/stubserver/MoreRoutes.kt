// The stubs/ stand-in for the app's server: threads, unread counters, drafts (a scheduled draft is sent when its
// time comes), tasks, custom tags, forms, video rooms, file uploads and downloads.
package stubserver

import com.belbero.model.DataEnvelope
import com.belbero.model.call.VideoRoom
import com.belbero.model.call.VideoRoomStatus
import com.belbero.model.call.VideoRoomToken
import com.belbero.model.chat.ParentEntityType
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.message.MessageBody
import com.belbero.model.thread.Thread
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.cio.MultipartEvent
import io.ktor.http.cio.parseMultipart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.request.receiveChannel
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.coroutineScope
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.joda.time.DateTime
import stublivekit.LiveKitServer

/**
 * Adds thread, counter, draft, task, custom-tag, form, video-room and upload routes to the stub
 * server. Each route reads StubState inside withState or changes it inside change, and emits
 * socket events to the users concerned. Saving a draft goes through saveDraft and then
 * scheduleDraft. The delayed job posts the draft as a message only while the draft still carries
 * the updatedAt that scheduleDraft captured.
 */
private fun ThreadRecord.model() = Thread(id, chatId, messageId, messageChatId, updatedAt)

private fun VideoRoomRecord.model(ownerId: Long) = VideoRoom(
    id = id, chatId = chatId, ownerId = ownerId, threadId = null, threadChatId = null, threadMessageId = null,
    startedAt = createdAt, finishedAt = finishedAt, currentMembersCount = participants.size,
    status = if (finished) VideoRoomStatus.entries.last() else if (participants.isEmpty()) VideoRoomStatus.CREATED else VideoRoomStatus.STARTED,
)

/**
 * [userId] joined the call of room [roomId], as the media server (stublivekit.LiveKitServer) reports to
 * the server: the room has started with its first participant, and its members count grows.
 */
fun StubServer.joinVideoRoom(roomId: Long, userId: Long) = change { state ->
    val room = state.videoRooms[roomId]?.takeIf { !it.finished && it.participants.add(userId) } ?: return@change
    val chat = state.chats.getValue(room.chatId)
    val trackable = buildJsonObject { put("chat_id", chat.id); put("video_room_id", room.id) }
    if (room.participants.size == 1) emit(chat.members.keys, "video_room.started", buildJsonObject { put("trackable", trackable) })
    emit(chat.members.keys, "video_room.members_count_updated", buildJsonObject {
        put("trackable", JsonObject(trackable + ("current_members_count" to JsonPrimitive(room.participants.size))))
    })
}

/**
 * [userId] left the call of room [roomId], as the media server (stublivekit.LiveKitServer) reports to
 * the server: the room is finished when its last participant has left, else its members count drops.
 */
fun StubServer.leaveVideoRoom(roomId: Long, userId: Long) = change { state ->
    val room = state.videoRooms[roomId]?.takeIf { !it.finished && it.participants.remove(userId) } ?: return@change
    val chat = state.chats.getValue(room.chatId)
    val trackable = buildJsonObject { put("chat_id", chat.id); put("video_room_id", room.id) }
    if (room.participants.isEmpty()) {
        room.finished = true
        room.finishedAt = DateTime.now()
        emit(chat.members.keys, "video_room.finished", buildJsonObject { put("trackable", trackable) })
    } else {
        emit(chat.members.keys, "video_room.members_count_updated", buildJsonObject {
            put("trackable", JsonObject(trackable + ("current_members_count" to JsonPrimitive(room.participants.size))))
        })
    }
}

private fun DraftRecord.json(): JsonObject = JsonObject(body + mapOf(
    "id" to JsonPrimitive(id),
    "created_at" to JsonPrimitive(createdAt.toString()),
    "updated_at" to JsonPrimitive(updatedAt.toString()),
) + (nextSendAt(DateTime.now())?.let { mapOf("next_send_at" to JsonPrimitive(it.toString())) } ?: emptyMap()))

/** The next time (at or after the start of [now]'s minute, UTC) that the draft's cron schedule names. */
internal fun DraftRecord.nextSendAt(now: DateTime): DateTime? {
    val fields = body.string("schedule")?.trim()?.split(Regex("\\s+"))?.takeIf { it.size == 5 } ?: return null
    fun matches(field: String, value: Int) = field == "*" || field.split(',').any { it.toIntOrNull() == value }
    var t = now.withZone(org.joda.time.DateTimeZone.UTC).withSecondOfMinute(0).withMillisOfSecond(0)
    // A year of minutes at most: a date that never comes (e.g. 31 2) has no next time.
    repeat(366 * 24 * 60) {
        // Every field must match here, so day of month and day of week are both required. Cron
        // instead fires on either one when both are restricted. Joda gives Sunday as 7, and % 7
        // turns it into 0, so a Sunday written as 7 never matches, though cron takes 7 for Sunday.
        if (matches(fields[0], t.minuteOfHour) && matches(fields[1], t.hourOfDay) && matches(fields[2], t.dayOfMonth) &&
            matches(fields[3], t.monthOfYear) && matches(fields[4], t.dayOfWeek % 7)) return t
        t = t.plusMinutes(1)
    }
    // The search ends after a year of minutes, so a 29 2 schedule gets null whenever the next leap
    // day is further off than that, whereas cron would still find it.
    return null
}

internal fun StubServer.moreRoutes(route: Route) = with(route) {
    // ---- threads ----
    // The app makes (or gets) a message's thread with a PATCH and reads the thread under "data".
    patch("messages/{id}/thread") {
        val me = caller(call) ?: return@patch
        val thread = change { state ->
            val root = state.messages[call.parameters["id"]?.toLongOrNull()] ?: return@change null
            val parent = state.visibleChat(root.chatId, me) ?: return@change null
            state.threads.values.firstOrNull { it.messageId == root.id }?.let { return@change it }
            val chat = newChat(state, me, parent.name, channel = false, public = parent.public, personal = false,
                members = parent.members.keys.toList(), subtype = SubTypeChat.THREAD, parentId = parent.id, parentType = ParentEntityType.entries.first())
            ThreadRecord(state.nextId(), chat.id, root.id, parent.id, DateTime.now()).also { t ->
                state.threads[t.id] = t
                state.messages[root.id] = root.copy(threadId = t.id)
                emit(chat.members.keys, "thread.create", buildJsonObject { put("trackable", encode(Thread.serializer(), t.model())) })
            }
        } ?: return@patch notFound(call)
        call.respond(buildJsonObject { put("data", encode(Thread.serializer(), withState { thread.model() })) })
    }
    get("threads/{id}") {
        val me = caller(call) ?: return@get
        val thread = withState { state -> state.threads[call.parameters["id"]?.toLongOrNull()]?.takeIf { state.visibleChat(it.chatId, me) != null }?.model() }
            ?: return@get notFound(call)
        call.respond(DataEnvelope(thread))
    }
    // The user's unread messages in thread chats (type=thread) or in discussions, where a chat marked unread counts as one.
    get("counters") {
        val me = caller(call) ?: return@get
        val threads = call.request.queryParameters["type"] == "thread"
        val (counts, marked) = withState { state ->
            val chats = state.chats.values.filter { it.subtype == (if (threads) SubTypeChat.THREAD else SubTypeChat.DISCUSSION) && me.user.id in it.members }
            chats.map { chat -> state.counter(chat, me.user.id).let { c -> if (threads || !c.unread) c.unreadMessageCount else maxOf(c.unreadMessageCount, 1) } to chat.members.getValue(me.user.id).muted } to
                chats.any { it.members.getValue(me.user.id).markedUnread }
        }
        val count = counts.sumOf { it.first }
        call.respond(buildJsonObject { put("data", buildJsonObject {
            put("unread_message_counter", count); put("unmuted_unread_message_counter", counts.filter { !it.second }.sumOf { it.first }); put("unread", count > 0 || marked)
        }) })
    }
    get("extended_threads") {
        val me = caller(call) ?: return@get
        // Newest first; `unread` keeps the threads with unread comments, and cursor[id] with
        // cursor[updated_at] continues after the last thread of the previous page.
        val q = call.request.queryParameters
        val unreadOnly = q["unread"] == "true"
        val cursorId = q["cursor[id]"]?.toLongOrNull()
        val limit = q["limit"]?.toIntOrNull() ?: 25
        val list = withState { state ->
            val mine = state.threads.values.filter { me.user.id in state.chats[it.chatId]?.members.orEmpty() }
                .filter { !unreadOnly || state.counter(state.chats.getValue(it.chatId), me.user.id).unreadMessageCount > 0 }
                .sortedWith(compareByDescending<ThreadRecord> { it.updatedAt }.thenByDescending { it.id })
            val from = cursorId?.let { id -> mine.indexOfFirst { it.id == id } + 1 } ?: 0
            mine.drop(from).take(limit).mapNotNull { t ->
                val chat = state.chats.getValue(t.chatId)
                val root = state.messages[t.messageId] ?: return@mapNotNull null
                val parent = state.chats[t.messageChatId]
                val last = chat.messageIds.keys.reversed().mapNotNull { state.messages[it]?.takeIf { m -> m.deletedAt == null } }.take(3).reversed()
                buildJsonObject {
                    put("id", t.id)
                    put("updated_at", t.updatedAt.toString())
                    put("relevant_message_chat_name", parent?.view(me.user.id)?.name)
                    put("in_public_chat", parent?.public == true)
                    put("message", encode(com.belbero.model.message.Message.serializer(), root))
                    put("chat", encode(com.belbero.model.chat.Chat.serializer(), chat.view(me.user.id)))
                    put("chat_last_messages", JsonArray(last.map { encode(com.belbero.model.message.Message.serializer(), it) }))
                }
            }
        }
        call.respond(buildJsonObject { put("data", JsonArray(list)) })
    }

    // ---- drafts (a scheduled one, `schedule` a UTC cron "m h dom mon *", is sent at its time) ----
    get("drafts") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val scheduled = call.request.queryParameters["type"] == "scheduled"
        val list = withState { state ->
            state.drafts.values.filter { it.userId == me.user.id }
                .filter { if (ids.isNotEmpty()) it.id in ids else (it.body.string("schedule") != null) == scheduled }
                .sortedByDescending { it.updatedAt }.map { it.json() }
        }
        val (page, meta) = call.page(list)
        call.respond(buildJsonObject {
            put("data", JsonArray(page))
            put("paginate", buildJsonObject { meta.nextPage?.let { put("next_page", it.toLong()) }; put("total", meta.total) })
        })
    }
    get("drafts/read_info") {
        val me = caller(call) ?: return@get
        val (drafts, scheduled) = withState { state -> state.drafts.values.filter { it.userId == me.user.id }.partition { it.body.string("schedule") == null } }
        call.respond(buildJsonObject {
            put("data", buildJsonObject {
                put("drafts_count", drafts.size + scheduled.size); put("regular_drafts_count", drafts.size); put("scheduled_drafts_count", scheduled.size)
            })
        })
    }
    // Which draft (or scheduled drafts) of the caller each asked chat or thread root message has.
    get("chats/drafts") { draftsBy(call, "chat_id", scheduled = false) }
    get("chats/scheduled_drafts") { draftsBy(call, "chat_id", scheduled = true) }
    get("messages/drafts") { draftsBy(call, "thread_message_id", scheduled = false) }
    get("messages/scheduled_drafts") { draftsBy(call, "thread_message_id", scheduled = true) }
    post("drafts") { saveDraft(call, null) }
    put("drafts/{id}") { saveDraft(call, call.parameters["id"]?.toLongOrNull() ?: -1) }
    delete("drafts/{id}") {
        val me = caller(call) ?: return@delete
        val ok = change { state ->
            val draft = state.drafts[call.parameters["id"]?.toLongOrNull()]?.takeIf { it.userId == me.user.id } ?: return@change false
            state.drafts.remove(draft.id)
            emit(listOf(me.user.id), "draft.deleted", buildJsonObject { put("trackable", buildJsonObject { put("id", draft.id) }) })
            true
        }
        if (!ok) return@delete notFound(call)
        call.respond(JsonObject(emptyMap()))
    }

    // ---- tasks ----
    get("tasks") {
        val me = caller(call) ?: return@get
        // The list filters that the task lists send: status, chats, performers, author, text, and
        // task_id as the last task of the previous page.
        val q = call.request.queryParameters
        val status = q["status"]
        val chatIds = call.ids("chat_ids[]")
        val performerIds = call.ids("performer_ids[]")
        val userId = q["user_id"]?.toLongOrNull()
        val content = q["content"]?.lowercase()
        val after = q["task_id"]?.toLongOrNull()
        val list = withState { state ->
            state.tasks.values.filter { it.companyId == me.user.companyId }
                .filter { status == null || (it.body.string("done_at") != null) == (status == "done") }
                .filter { chatIds.isEmpty() || it.body.long("chat_id") in chatIds }
                .filter { t -> performerIds.isEmpty() || (t.body["performer_ids"] as? JsonArray).orEmpty().any { (it as? JsonPrimitive)?.content?.toLongOrNull() in performerIds } }
                .filter { userId == null || it.authorId == userId }
                .filter { content.isNullOrEmpty() || it.body.string("content").orEmpty().lowercase().contains(content) }
                .sortedBy { it.id }
                .filter { after == null || it.id > after }
                .map { task(state, it, me.user.id) }
        }
        call.respond(DataEnvelope(call.page(list).first))
    }
    get("tasks/{id}") {
        val me = caller(call) ?: return@get
        val task = withState { state -> state.tasks[call.parameters["id"]?.toLongOrNull()]?.takeIf { it.companyId == me.user.companyId }?.let { task(state, it, me.user.id) } }
            ?: return@get notFound(call)
        call.respond(task)
    }
    post("tasks") {
        val me = caller(call) ?: return@post
        val body = body(call).let { it.obj("task") ?: it }
        if (body.string("content").isNullOrBlank()) return@post error(call, HttpStatusCode.UnprocessableEntity, "task.content", "Task is empty", "blank")
        val task = change { state ->
            val record = TaskRecord(state.nextId(), me.user.companyId!!, me.user.id,
                JsonObject(body + ("properties" to taskProperties(state, me.user.companyId!!, null, body["properties"]))), DateTime.now())
            state.tasks[record.id] = record
            task(state, record, me.user.id).also { state.employees(record.companyId).forEach { e -> emit(listOf(e.user.id), "task.create", buildJsonObject { put("trackable", task(state, record, e.user.id)) }) } }
        }
        call.respond(task)
    }
    put("tasks/{id}") {
        val me = caller(call) ?: return@put
        val body = body(call).let { it.obj("task") ?: it }
        val task = change { state ->
            val record = state.tasks[call.parameters["id"]?.toLongOrNull()]?.takeIf { it.companyId == me.user.companyId } ?: return@change null
            record.body = JsonObject(record.body + body + ("properties" to taskProperties(state, record.companyId, record.body["properties"], body["properties"])))
            // A status change (done or undone) sets or clears the done time and the performer.
            when (body.string("status")) {
                "done" -> record.body = JsonObject(record.body + mapOf("done_at" to JsonPrimitive(DateTime.now().toString()),
                    "performer" to encode(com.belbero.model.user.User.serializer(), state.users.getValue(me.user.id).user)))
                "undone" -> record.body = JsonObject(record.body - "done_at" - "performer")
            }
            task(state, record, me.user.id).also { state.employees(record.companyId).forEach { e -> emit(listOf(e.user.id), "task.update", buildJsonObject { put("trackable", task(state, record, e.user.id)) }) } }
        } ?: return@put notFound(call)
        call.respond(task)
    }
    delete("tasks/{id}") {
        val me = caller(call) ?: return@delete
        val ok = change { state ->
            val record = state.tasks[call.parameters["id"]?.toLongOrNull()]?.takeIf { it.companyId == me.user.companyId && it.authorId == me.user.id } ?: return@change false
            state.tasks.remove(record.id)
            emit(state.employees(record.companyId).map { it.user.id }, "task.delete", buildJsonObject { put("trackable", buildJsonObject { put("id", record.id) }) })
            true
        }
        if (!ok) return@delete error(call, HttpStatusCode.Forbidden, "task", "Not allowed", "forbidden")
        call.respond(JsonObject(emptyMap()))
    }

    // ---- custom tags ----
    get("custom_properties/{pid}/custom_tags") {
        val me = caller(call) ?: return@get
        val pid = call.parameters["pid"]?.toLongOrNull() ?: 0  // group_tags (no number) is property 0, as on create
        val ids = call.ids()
        val excluded = call.ids("excluded_ids[]")
        val query = call.request.queryParameters["query"]?.lowercase()
        val list = withState { state ->
            state.tags.values.filter { it.companyId == me.user.companyId && it.propertyId == pid && (ids.isEmpty() || it.id in ids) && it.id !in excluded }
                .filter { query.isNullOrEmpty() || it.name.lowercase().contains(query) }.map { tag(it) }
        }
        val (page, meta) = call.page(list)
        call.respond(com.belbero.model.PagingDataEnvelope(page, meta))
    }
    post("custom_properties/{pid}/custom_tags") {
        val me = caller(call) ?: return@post
        val body = body(call).let { it.obj("custom_tag") ?: it }
        val name = body.string("name")?.trim()
        val tag = change { state ->
            if (name.isNullOrEmpty() || state.tags.values.any { it.companyId == me.user.companyId && it.name.equals(name, true) }) return@change null
            TagRecord(state.nextId(), me.user.companyId!!, call.parameters["pid"]?.toLongOrNull() ?: 0, name, body.string("color"))
                .also { it.colorId = body.long("color_id"); state.tags[it.id] = it }
        } ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "name", "The name is empty or taken", "taken")
        // A created or changed tag comes back under "data", as CustomTagRepository reads it.
        call.respond(buildJsonObject { put("data", tag(tag)) })
    }
    put("custom_properties/{pid}/custom_tags/{id}") {
        val me = caller(call) ?: return@put
        val body = body(call).let { it.obj("custom_tag") ?: it }
        val tag = withState { state ->
            state.tags[call.parameters["id"]?.toLongOrNull()]?.takeIf { it.companyId == me.user.companyId }?.also { t ->
                body.string("name")?.let { t.name = it }; body.string("color")?.let { t.color = it }; body.long("color_id")?.let { t.colorId = it }; t.updatedAt = DateTime.now()
            }
        } ?: return@put notFound(call)
        call.respond(buildJsonObject { put("data", tag(tag)) })
    }
    delete("custom_properties/{pid}/custom_tags/{id}") {
        val me = caller(call) ?: return@delete
        withState { state -> state.tags.entries.removeIf { it.key == call.parameters["id"]?.toLongOrNull() && it.value.companyId == me.user.companyId } }
        call.respond(JsonObject(emptyMap()))
    }

    // ---- forms: a view opened for the user is submitted; the bot's answer comes over the socket with its submit_uuid ----
    post("views/{id}/submit") {
        val me = caller(call) ?: return@post
        val body = body(call)
        val uuid = body.string("submit_uuid") ?: tokens.randomString(16)
        val viewId = call.parameters["id"].orEmpty()
        val opened = change { state ->
            val view = state.views[viewId]?.takeIf { it.userId == me.user.id } ?: return@change false
            view.submitted = body.obj("data") ?: JsonObject(emptyMap())
            emit(listOf(me.user.id), "bot.view_submit_callback", buildJsonObject {
                put("submit_uuid", uuid)
                put("type", "ok")
                put("view_id", viewId)
            })
            true
        }
        if (!opened) return@post notFound(call)
        call.respond(buildJsonObject { put("submit_uuid", uuid) })
    }

    // ---- video rooms ----
    post("chats/{id}/video_rooms") {
        val (me, chat) = member(call) ?: return@post
        val token = change { state ->
            // A room's people are those the media server reports joined (joinVideoRoom), not those given a token.
            val room = chat.videoRoom?.takeIf { !it.finished } ?: VideoRoomRecord(state.nextId(), chat.id, DateTime.now()).also {
                chat.videoRoom = it
                state.videoRooms[it.id] = it
            }
            // The join token for the call's media server (stublivekit.LiveKitServer), as LiveKit's server SDK makes one.
            VideoRoomToken(room.id, LiveKitServer.token(room.name, me.user.id.toString(), me.user.displayName))
        }
        call.respond(DataEnvelope(token))
    }
    get("chats/video_rooms") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val list = withState { state ->
            ids.mapNotNull { state.visibleChat(it, me)?.videoRoom?.takeIf { r -> !r.finished } }
                .map { buildJsonObject { put("chat_id", it.chatId); put("video_room_id", it.id) } }
        }
        call.respond(DataEnvelope(list))
    }
    get("video_rooms") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val list = withState { state ->
            ids.mapNotNull { state.videoRooms[it] }.filter { state.visibleChat(it.chatId, me) != null }
                .map { it.model(state.chats.getValue(it.chatId).members.keys.first()) }
        }
        call.respond(DataEnvelope(list))
    }

    // ---- uploads: a presigned form (as object storage gives), the file itself goes to direct_url ----
    post("uploads") {
        val me = caller(call) ?: return@post
        val prefix = "attaches/files/${me.user.id}/"
        val policy = tokens.randomString(32)
        withState { it.uploadPolicies[policy] = me.user.id to prefix }
        call.respond(buildJsonObject {
            put("key", prefix + "replace-uuid/\${filename}")
            put("policy", policy)
            put("Content-Disposition", "attachment")
            put("direct_url", "$baseUrl/direct_upload")
        })
    }
}

/** Fields and file of a multipart form; a part's Content-Disposition may come in several header lines. */
private suspend fun ApplicationCall.presignedForm(): Pair<Map<String, String>, Triple<String, String, ByteArray>?> = coroutineScope {
    val fields = HashMap<String, String>()
    var file: Triple<String, String, ByteArray>? = null
    val events = parseMultipart(receiveChannel(), request.headers[HttpHeaders.ContentType].orEmpty(), request.headers[HttpHeaders.ContentLength]?.toLongOrNull())
    for (event in events) {
        if (event is MultipartEvent.MultipartPart) {
            val headers = event.headers.await()
            val params = headers.getAll(HttpHeaders.ContentDisposition).flatMap { it.split(';').asSequence() }
                .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim().trim('"') } }.toMap()
            val bytes = event.body.toByteArray()
            when (val name = params["name"]) {
                "file" -> file = Triple(params["filename"] ?: "file", headers[HttpHeaders.ContentType]?.toString() ?: "application/octet-stream", bytes)
                null -> Unit
                else -> fields[name] = bytes.decodeToString()
            }
        }
        event.release()
    }
    fields to file
}

/** Downloads of uploaded files by their key (the key is the secret, as a presigned URL's is). */
internal fun StubServer.fileRoutes(route: Route) = with(route) {
    get("/files/{key...}") {
        // The key as written in the URL (uploaded keys keep their file name's %-escapes)
        val file = withState { it.files[call.request.path().removePrefix("/files/")] } ?: return@get call.respond(HttpStatusCode.NotFound)
        call.respondBytes(file.bytes, ContentType.parse(file.contentType))
    }
    // The storage's side of a presigned upload: the form's policy names who may write under which
    // prefix; `${filename}` in the key becomes the file part's file name, as object storage does.
    post("/direct_upload") {
        val (fields, upload) = call.presignedForm()
        // The policy here is only a lookup key for an owner and a prefix. An S3 POST policy is a
        // signed document with an expiry and conditions; here none of that exists, and this route
        // checks nothing but the key's prefix.
        val (owner, prefix) = withState { it.uploadPolicies[fields["policy"]] } ?: return@post call.respond(HttpStatusCode.Forbidden)
        val key = fields["key"]?.replace("\${filename}", upload?.first ?: "")
        if (upload == null || key == null || !key.startsWith(prefix)) return@post call.respond(HttpStatusCode.BadRequest)
        val name = java.net.URLDecoder.decode(upload.first, Charsets.UTF_8)
        // Only the key, the decoded file name, the part's content type, the bytes and the owner
        // are kept. Form fields such as Content-Disposition, which S3 stores with the object and
        // returns on download, are dropped, so the download route sends no such header.
        withState { it.files[key] = FileRecord(key, name, upload.second, upload.third, owner) }
        call.respond(HttpStatusCode.NoContent)
    }
}

/** [record] as [viewerId] reads it: its author and performers may change all of it (permissions.all). */
private fun StubServer.task(state: StubState, record: TaskRecord, viewerId: Long): JsonObject {
    val author = state.users.getValue(record.authorId).user
    // The performers are sent as the users whose ids the task was given.
    val performers = (record.body["performer_ids"] as? JsonArray).orEmpty()
        .mapNotNull { id -> (id as? JsonPrimitive)?.content?.toLongOrNull()?.let { state.users[it]?.user } }
    return JsonObject(record.body + mapOf(
        "id" to JsonPrimitive(record.id),
        "user" to encode(com.belbero.model.user.User.serializer(), author),
        "performers" to JsonArray(performers.map { encode(com.belbero.model.user.User.serializer(), it) }),
        "created_at" to JsonPrimitive(record.createdAt.toString()),
        "permissions" to buildJsonObject { put("all", viewerId == record.authorId || performers.any { it.id == viewerId }) },
    ) + (state.chats[record.body.long("chat_id")]?.let { mapOf("chat_name" to JsonPrimitive(it.view(viewerId).name)) } ?: emptyMap()))
}

/** A custom property as the app reads it (bootstrap, custom_properties). */
internal fun property(property: PropertyRecord) = buildJsonObject {
    put("id", property.id); put("name", property.name); put("field", "custom"); put("data_type", property.dataType)
    put("entity_type", property.entityType); put("hidden", false); put("required", false)
}

/**
 * A task's property values: the values it had, with those of the request ([{id, value}], a null value
 * clears one) put in, each written whole (name, data_type...) as the task's properties are read.
 */
internal fun taskProperties(state: StubState, companyId: Long, old: JsonElement?, request: JsonElement?): JsonArray {
    val values = LinkedHashMap<Long, JsonObject>()
    (old as? JsonArray).orEmpty().forEach { value -> (value as? JsonObject)?.long("id")?.let { values[it] = value } }
    (request as? JsonArray).orEmpty().forEach { value ->
        val id = (value as? JsonObject)?.long("id") ?: return@forEach
        val property = state.properties[id]?.takeIf { it.companyId == companyId } ?: return@forEach
        val newValue = value["value"]
        if (newValue == null || newValue is JsonNull) values.remove(id)
        else values[id] = JsonObject(property(property) + ("value" to newValue))
    }
    return JsonArray(values.values.toList())
}

internal fun tag(tag: TagRecord) = buildJsonObject {
    put("id", tag.id); put("name", tag.name); put("color", tag.color.orEmpty()); put("users_count", tag.userIds.size)
    put("color_id", tag.colorId ?: 0); put("created_at", tag.createdAt.toString())
    put("updated_at", tag.updatedAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull); put("relations_count", tag.userIds.size)
}

private suspend fun StubServer.saveDraft(call: io.ktor.server.application.ApplicationCall, id: Long?) {
    val me = caller(call) ?: return
    val body = body(call).let { it.obj("draft") ?: it }
    val draft = change { state ->
        val chatId = body.long("chat_id")
        if (state.visibleChat(chatId, me) == null) return@change null
        val draft = if (id == null) {
            DraftRecord(state.nextId(), me.user.id, body, DateTime.now()).also { state.drafts[it.id] = it }
        } else {
            state.drafts[id]?.takeIf { it.userId == me.user.id }?.also { it.body = body; it.updatedAt = DateTime.now() } ?: return@change null
        }
        emit(listOf(me.user.id), if (id == null) "draft.created" else "draft.updated", buildJsonObject {
            put("trackable", buildJsonObject { put("id", draft.id); put("updated_at", draft.updatedAt.toString()) })
        })
        draft
    } ?: return notFound(call)
    scheduleDraft(draft)
    call.respond(buildJsonObject { put("data", withState { draft.json() }) })
}

/** For each id of ids[], the caller's draft id (or scheduled draft ids) whose [key] field is that id. */
private suspend fun StubServer.draftsBy(call: io.ktor.server.application.ApplicationCall, key: String, scheduled: Boolean) {
    val me = caller(call) ?: return
    val ids = call.ids()
    val list = withState { state ->
        val mine = state.drafts.values.filter { it.userId == me.user.id && (it.body.string("schedule") != null) == scheduled }
        ids.map { id ->
            val drafts = mine.filter { it.body.long(key) == id }.sortedByDescending { it.updatedAt }
            buildJsonObject {
                put("id", id)
                if (scheduled) putJsonArray("draft_ids") { drafts.forEach { add(JsonPrimitive(it.id)) } }
                else put("draft_id", drafts.firstOrNull()?.id?.let { JsonPrimitive(it) } ?: JsonNull)
            }
        }
    }
    call.respond(buildJsonObject { put("data", JsonArray(list)) })
}

/** Sends a scheduled draft as a message of its chat when its time comes (unless changed or deleted by then). */
private fun StubServer.scheduleDraft(draft: DraftRecord) {
    val version = draft.updatedAt
    val at = withState { draft.nextSendAt(DateTime.now()) } ?: return
    val delay = maxOf(0L, at.millis - System.currentTimeMillis())
    scheduler.schedule({
        change { state ->
            val current = state.drafts[draft.id]?.takeIf { it.updatedAt == version } ?: return@change
            val author = state.users[current.userId] ?: return@change
            val chat = state.chats[current.body.long("chat_id")]?.takeIf { author.user.id in it.members } ?: return@change
            state.drafts.remove(current.id)
            val markup = runCatching {
                json.decodeFromJsonElement(MessageBody.serializer(), buildJsonObject { put("markup", current.body["markup"] ?: JsonArray(emptyList())) }).markup
            }.getOrDefault(emptyList())
            postMessage(this, state, chat, author, MessageBody(current.body.string("text"), parentMessageId = current.body.long("parent_message_id"), markup = markup))
            emit(listOf(author.user.id), "draft.deleted", buildJsonObject { put("trackable", buildJsonObject { put("id", current.id) }) })
        }
    }, delay, java.util.concurrent.TimeUnit.MILLISECONDS)
}
