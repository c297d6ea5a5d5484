// The stubs/ stand-in for the app's server: messages (pages by cursor and direction, by ids,
// send, edit, delete, forward, reactions, pins, read member ids, important, bot buttons, link
// previews, search) and the events they make.
package stubserver

import com.belbero.model.DataEnvelope
import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.toRequest
import com.belbero.model.chat.ChatToPin
import com.belbero.model.emoji.Reaction
import com.belbero.model.message.Button
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.Message
import com.belbero.model.message.MessageBody
import com.belbero.model.message.MessageKind
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.joda.time.DateTime

/** The message event to each member, with the member's folders that show the chat; a discussion's message names its parent type. */
internal fun StubServer.emitMessage(changes: Changes, chat: ChatRecord, message: Message, key: String) {
    val parentType = chat.parentEntityType ?: com.belbero.model.chat.ParentEntityType.DISCUSSION.takeIf { chat.subtype == com.belbero.model.chat.SubTypeChat.DISCUSSION }
    for (userId in chat.members.keys) changes.emit(listOf(userId), key, buildJsonObject {
        put("trackable", buildJsonObject {
            put("message_id", message.id)
            put("chat_id", chat.id)
            put("user_id", message.userId)
            putJsonArray("folder_ids") { state.folderIdsOf(chat, userId).forEach { add(JsonPrimitive(it)) } }
            message.deletedAt?.let { put("deleted_at", it.toString()) }
            put("uuid", message.uuid)
            parentType?.let { put("parent_entity_type", encode(com.belbero.model.chat.ParentEntityType.serializer(), it)) }
        })
    })
}

/** A new message of [author] in [chat], stored, with its events queued. */
internal fun StubServer.postMessage(changes: Changes, state: StubState, chat: ChatRecord, author: UserRecord, body: MessageBody, kind: MessageKind = MessageKind.USER, forwarding: com.belbero.model.message.Forwarding? = null, buttons: List<List<Button>> = emptyList()): Message {
    val id = state.nextId()
    val attaches = body.attaches.orEmpty().map { request ->
        val file = state.files[request.key]
        Attach(
            id = state.nextId(), key = request.key, name = request.name, attachType = request.fileType, messageId = id,
            userId = author.user.id, size = file?.bytes?.size?.toLong() ?: request.size, width = request.width ?: -1, height = request.height ?: -1,
            url = state.fileUrl(baseUrl, request.key), thumbKey = request.thumbKey, thumbUrl = request.thumbKey?.let { state.fileUrl(baseUrl, it) }, elsatro = request.elsatro,
        )
    }
    val message = Message(
        id = id,
        uuid = body.uuid,
        chatId = chat.id,
        text = body.content,
        kind = kind,
        userId = author.user.id,
        createdAt = DateTime.now(),
        parentMessageId = body.parentMessageId?.takeIf { it in chat.messageIds },
        attaches = attaches,
        filesCount = attaches.count { !it.isImage },
        imagesCount = attaches.count { it.isImage },
        markup = body.markup,
        forwarding = forwarding,
        buttons = buttons,
    )
    state.messages[id] = message
    chat.messageIds[id] = Unit
    // The author has read what they wrote.
    chat.members[author.user.id]?.lastReadId = id
    state.readers.getOrPut(id) { LinkedHashSet() }
    emitMessage(changes, chat, message, "message.created")
    emitCounters(changes, chat.members.keys - author.user.id)
    // A message in a thread's chat counts in its root message.
    state.threads.values.firstOrNull { it.chatId == chat.id }?.let { thread ->
        thread.updatedAt = DateTime.now()
        state.messages[thread.messageId]?.let { root ->
            state.messages[root.id] = root.copy(threadMessagesCount = chat.messageIds.size)
            state.chats[root.chatId]?.let { emitMessage(changes, it, state.messages.getValue(root.id), "message.updated") }
        }
    }
    return message
}

/** The message if the caller may see its chat. */
internal fun StubState.visibleMessage(id: Long?, me: UserRecord): Pair<ChatRecord, Message>? {
    val message = messages[id] ?: return null
    val chat = visibleChat(message.chatId, me) ?: return null
    return chat to message
}

/** [message] with [me]'s own important mark (each user marks for themselves). */
internal fun StubState.markedFor(message: Message, me: UserRecord) = message.copy(important = important[me.user.id]?.containsKey(message.id) == true)

internal fun StubServer.messageRoutes(route: Route) = with(route) {
    get("messages") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val chatId = call.request.queryParameters["chat_id"]?.toLongOrNull()
        if (ids.isNotEmpty()) {
            val list = withState { state -> ids.mapNotNull { state.visibleMessage(it, me)?.second }.filter { chatId == null || it.chatId == chatId }.map { state.markedFor(it, me) } }
            return@get call.respond(list)
        }
        val chat = withState { it.visibleChat(chatId, me) } ?: return@get error(call, HttpStatusCode.Forbidden, "chat_id", "No access", "forbidden")
        call.respond(withState { state -> pageOf(call, state, chat.messageIds.keys.toList()).map { state.markedFor(it, me) } })
    }

    get("chats/{id}/pinned_messages") {
        val (_, chat) = member(call) ?: return@get
        val order = call.request.queryParameters["order"]
        val list = withState { state ->
            val ids = chat.pins.keys.toList().let { if (order == "desc" || order == "newest") it.reversed() else it }
            pageOf(call, state, ids, keepOrder = true)
        }
        call.respond(DataEnvelope(list))
    }

    get("chats/pins") {
        val me = caller(call) ?: return@get
        val ids = call.ids("chat_ids[]")
        val pins = withState { state ->
            ids.mapNotNull { state.visibleChat(it, me) }.map { ChatToPin(it.id, it.pins.size, it.pins.keys.lastOrNull()) }
        }
        call.respond(DataEnvelope(pins))
    }

    delete("chats/{id}/pinned_messages/unpin_all") {
        val (me, chat) = member(call) ?: return@delete
        val ok = change { state ->
            if ("pin_messages" !in state.permissions(chat, me.user.id)) return@change false
            val ids = chat.pins.keys.toList()
            chat.pins.clear()
            ids.forEach { id -> state.messages[id]?.let { state.messages[id] = it.copy(pinned = false) } }
            emit(chat.members.keys, "chat.all_messages_unpinned", buildJsonObject {
                put("trackable", buildJsonObject { putJsonArray("message_ids") { ids.forEach { add(JsonPrimitive(it)) } }; put("chat_id", chat.id) })
            })
            true
        }
        if (!ok) return@delete error(call, HttpStatusCode.Forbidden, "pin", "Not allowed", "forbidden")
        call.respond(JsonObject(emptyMap()))
    }

    // A chat's images, newest first: a page older than image_id (direction early; the newest page
    // without an id), newer than it (later), or both halves around it with the image itself (around).
    get("chats/{id}/images") {
        val (_, chat) = member(call) ?: return@get
        val per = call.request.queryParameters["per"]?.toIntOrNull() ?: 30
        val imageId = call.request.queryParameters["image_id"]?.toLongOrNull() ?: 0L
        val direction = call.request.queryParameters["direction"] ?: "early"
        val list = withState { state ->
            val all = chat.messageIds.keys.mapNotNull { state.messages[it] }.filter { it.deletedAt == null }
                .flatMap { m -> m.attaches.filter { it.isImage }.map { a -> a to m.text.orEmpty() } }
                .sortedByDescending { it.first.id }
            val early = all.filter { imageId <= 0L || it.first.id < imageId }
            val later = all.filter { it.first.id > imageId }
            when (direction) {
                "later" -> later.takeLast(per)
                "around" -> later.takeLast(per / 2) + all.filter { it.first.id == imageId } + early.take(per / 2)
                else -> early.take(per)
            }.map { (a, text) -> buildJsonObject { put("image", encode(Attach.serializer(), a)); put("message_text", text) } }
        }
        call.respond(DataEnvelope(list))
    }

    post("messages") {
        val me = caller(call) ?: return@post
        val request = body(call)
        val chatId = call.request.queryParameters["chat_id"]?.toLongOrNull() ?: request.long("chat_id")
        val body = runCatching { json.decodeFromJsonElement(MessageBody.serializer(), request.obj("message") ?: request) }.getOrNull()
            ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "message", "Bad message")
        if (body.content.isNullOrBlank() && body.attaches.isNullOrEmpty()) {
            return@post error(call, HttpStatusCode.UnprocessableEntity, "message.text", "Message is empty", "blank")
        }
        // A bot's message may carry rows of buttons (text and the data the bot gets on a click, or a url).
        val buttons = (request.obj("message") ?: request)["buttons"]?.let { json.decodeFromJsonElement(ListSerializer(ListSerializer(Button.serializer())), it) }.orEmpty()
        val message = change { state ->
            val chat = state.visibleChat(chatId, me)?.takeIf { "write_messages" in state.permissions(it, me.user.id) } ?: return@change null
            // The same uuid sent again is the same message (a retried send).
            body.uuid?.let { uuid -> chat.messageIds.keys.mapNotNull { state.messages[it] }.firstOrNull { it.uuid == uuid } }
                ?: postMessage(this, state, chat, me, body, buttons = buttons)
        } ?: return@post error(call, HttpStatusCode.Forbidden, "chat_id", "Can't write here", "forbidden")
        call.respond(message)
    }

    // In-chat search: newest first, paged by the last message id seen (direction early).
    get("messages/search") {
        val me = caller(call) ?: return@get
        val query = call.request.queryParameters["query"]?.lowercase().orEmpty()
        val chatId = call.request.queryParameters["chat_id"]?.toLongOrNull()
        val filter = call.request.queryParameters["filter"]
        val before = call.request.queryParameters["message_id"]?.toLongOrNull() ?: Long.MAX_VALUE
        val per = call.request.queryParameters["per"]?.toIntOrNull() ?: 30
        val list = withState { state ->
            state.chats.values.filter { me.user.id in it.members && (chatId == null || it.id == chatId) }
                .flatMap { chat -> chat.messageIds.keys.mapNotNull { state.messages[it] } }
                .filter { it.deletedAt == null && it.id < before }
                .filter { m ->
                    when (filter) {
                        "files" -> m.attaches.any { it.name.lowercase().contains(query) }
                        "links" -> Regex("https?://\\S+").containsMatchIn(m.text.orEmpty()) && m.text.orEmpty().lowercase().contains(query)
                        else -> m.text.orEmpty().lowercase().contains(query)
                    }
                }
                .sortedByDescending { it.id }
                .take(per)
        }
        call.respond(list)
    }

    get("important_messages") {
        val me = caller(call) ?: return@get
        val per = call.request.queryParameters["per"]?.toIntOrNull() ?: 30
        val before = call.request.queryParameters["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
        val (items, next) = withState { state ->
            val all = state.important[me.user.id].orEmpty().entries.sortedByDescending { it.key }.filter { it.key < before }
                .mapNotNull { (id, at) ->
                    val (chat, message) = state.visibleMessage(id, me) ?: return@mapNotNull null
                    buildJsonObject { put("id", id); put("chat_name", chat.view(me.user.id).name); put("created_at", at.toString()); put("message", encode(Message.serializer(), message)) }
                }
            all.take(per) to all.getOrNull(per - 1)?.takeIf { all.size > per }?.get("id")
        }
        call.respond(buildJsonObject {
            put("data", JsonArray(items))
            put("paginate", buildJsonObject { next?.let { put("next_page", it) }; put("total", items.size) })
        })
    }

    post("messages/forward") {
        val me = caller(call) ?: return@post
        val body = body(call)
        val messageIds = (body["message_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
        val chatIds = (body["chat_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
        val sent = change { state ->
            val originals = messageIds.mapNotNull { state.visibleMessage(it, me)?.second }
            chatIds.mapNotNull { state.visibleChat(it, me)?.takeIf { c -> "write_messages" in state.permissions(c, me.user.id) } }.flatMap { chat ->
                val text = body.string("text")
                val intro = if (!text.isNullOrBlank()) listOf(postMessage(this, state, chat, me, MessageBody(text, markup = emptyList()))) else emptyList()
                intro + originals.map { original ->
                    postMessage(this, state, chat, me, MessageBody(original.text, attaches = original.attaches.map { it.toRequest() }, markup = original.markup),
                        forwarding = com.belbero.model.message.Forwarding(original.userId, original.createdAt, original.id, original.chatId, null, null, null))
                }
            }
        }
        call.respond(DataEnvelope(sent))
    }

    get("messages/{id}") {
        val me = caller(call) ?: return@get
        val message = withState { state -> state.visibleMessage(call.parameters["id"]?.toLongOrNull(), me)?.second?.let { state.markedFor(it, me) } } ?: return@get notFound(call)
        call.respond(message)
    }

    put("messages/{id}") {
        val me = caller(call) ?: return@put
        val request = body(call)
        val body = runCatching { json.decodeFromJsonElement(MessageBody.serializer(), request.obj("message") ?: request) }.getOrNull()
            ?: return@put error(call, HttpStatusCode.UnprocessableEntity, "message", "Bad message")
        val message = change { state ->
            val (chat, old) = state.visibleMessage(call.parameters["id"]?.toLongOrNull(), me) ?: return@change null
            if (old.userId != me.user.id || old.deletedAt != null) return@change null
            old.copy(text = body.content, markup = body.markup, editedAt = DateTime.now()).also {
                state.messages[it.id] = it
                emitMessage(this, chat, it, "message.updated")
            }
        } ?: return@put error(call, HttpStatusCode.Forbidden, "message", "Can't edit this message", "forbidden")
        call.respond(message)
    }

    delete("messages/{id}") {
        val me = caller(call) ?: return@delete
        val ok = change { state ->
            val (chat, old) = state.visibleMessage(call.parameters["id"]?.toLongOrNull(), me) ?: return@change false
            if (old.userId != me.user.id && "remove_any_messages" !in state.permissions(chat, me.user.id)) return@change false
            val deleted = old.asDeletedMessage(DateTime.now())
            state.messages[old.id] = deleted
            chat.pins.remove(old.id)
            emitMessage(this, chat, deleted, "message.deleted")
            emitCounters(this, chat.members.keys)
            true
        }
        if (!ok) return@delete error(call, HttpStatusCode.Forbidden, "message", "Can't delete this message", "forbidden")
        call.respond(JsonObject(emptyMap()))
    }

    get("messages/{id}/read_member_ids") {
        val me = caller(call) ?: return@get
        val ids = withState { state ->
            val (chat, message) = state.visibleMessage(call.parameters["id"]?.toLongOrNull(), me) ?: return@withState null
            chat.members.filter { (id, m) -> id != message.userId && m.lastReadId >= message.id }.keys.toList()
        } ?: return@get notFound(call)
        call.respond(ids)
    }

    patch("messages/{id}/pin") { pin(call, true) }
    delete("messages/{id}/pin") { pin(call, false) }

    post("messages/{id}/important") { important(call, true) }
    delete("messages/{id}/important") { important(call, false) }

    post("messages/{id}/button_actions") {
        val me = caller(call) ?: return@post
        val body = body(call)
        val found = withState { it.visibleMessage(call.parameters["id"]?.toLongOrNull(), me) } ?: return@post notFound(call)
        // The bot takes the click ("ok", over the socket with its button_uuid); where the bot
        // answers that button's data with a view (botViews), it opens the view for the user
        // afterwards, as a request of its own.
        val uuid = body.string("button_uuid") ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "button_uuid", "No button")
        change {
            emit(listOf(me.user.id), "bot.button_click_callback", buildJsonObject {
                put("button_uuid", uuid)
                put("message_id", found.second.id)
                put("type", "ok")
            })
        }
        call.respond(JsonObject(emptyMap()))
        change { state ->
            state.botViews[body.string("data")]?.let { view ->
                val record = ViewRecord(tokens.randomString(16), me.user.id, view).also { state.views[it.id] = it }
                emit(listOf(me.user.id), "bot.button_click_callback", buildJsonObject {
                    put("button_uuid", uuid)
                    put("message_id", found.second.id)
                    put("type", "view.open")
                    put("view_id", record.id)
                    put("view", view)
                })
            }
        }
    }

    post("reactions") { reaction(call, true) }
    delete("reactions") { reaction(call, false) }

    // The preview of the first link in `content` (LinkPreviewRequest). No page is fetched (the web
    // can't be reached from here): the preview names the link's domain, as a page without meta tags gives.
    post("link_preview") {
        caller(call) ?: return@post
        val request = body(call)
        val text = request.string("content") ?: request.string("link") ?: request.string("url")
        val link = text?.let { Regex("https?://[^\\s]+").find(it)?.value }
        val domain = link?.let { runCatching { java.net.URI(it).host }.getOrNull() }?.removePrefix("www.")
            ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "content", "No link")
        call.respond(LinkPreview(title = domain, description = null, imageUrl = null, domain = domain, originalLink = link, url = link, type = "link", favicon = null))
    }

    // Global search, shaped as the app's SearchEntries; `type` picks what is searched.
    get("search") {
        val me = caller(call) ?: return@get
        val query = (call.request.queryParameters["query"] ?: call.request.headers["query"])?.lowercase().orEmpty()
        val type = call.request.queryParameters["type"] ?: "all"
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
        // Messages page newest first by the last id sent, which paginate.next_page hands back while more remain.
        val before = call.request.queryParameters["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
        val result = withState { state ->
            val chats = if (type in setOf("all", "chat", "forward_chat")) state.chats.values
                .filter { it.companyId == me.user.companyId && it.subtype == com.belbero.model.chat.SubTypeChat.DISCUSSION && (me.user.id in it.members || (it.public && type != "forward_chat")) }
                // A direct chat by the name its viewer sees, its interlocutor's (its stored name is its creator's view).
                .filter { chat -> chat.view(me.user.id).name.lowercase().contains(query) }
                // personal=true (the direct chats list) keeps the dialogs only.
                .filter { call.request.queryParameters["personal"] != "true" || it.personal } else emptyList()
            val users = if (type in setOf("all", "user", "forward_chat")) state.employees(me.user.companyId!!).map { it.user }
                .filter { it.displayName.lowercase().contains(query) || it.email.orEmpty().contains(query) } else emptyList()
            val messages = if (type in setOf("all", "message")) state.chats.values.filter { me.user.id in it.members }
                .flatMap { c -> c.messageIds.keys.mapNotNull { state.messages[it] } }
                .filter { it.deletedAt == null && it.text.orEmpty().lowercase().contains(query) }.sortedByDescending { it.id } else emptyList()
            val page = messages.filter { it.id < before }
            buildJsonObject {
                put("messages", JsonArray(page.take(limit).map { m ->
                    buildJsonObject { put("id", m.id); put("snippet", m.text.orEmpty()); put("user_id", m.userId); put("chat_id", m.chatId) }
                }))
                put("total_messages", messages.size)
                if (page.size > limit) put("paginate", buildJsonObject { put("next_page", page[limit - 1].id.toString()) })
                put("discussions", JsonArray(chats.take(limit).map { c -> c.view(me.user.id).let { v -> buildJsonObject { put("id", c.id); put("name", v.name); put("snippet", v.name) } } }))
                put("total_discussions", chats.size)
                put("users", JsonArray(users.take(limit).map { u ->
                    buildJsonObject { put("id", u.id); put("snippet", u.displayName); put("company_id", u.companyId ?: 0); put("company_type", "company") }
                }))
                put("total_users", users.size)
                put("group_tags", JsonArray(emptyList()))
                put("total_group_tags", 0)
            }
        }
        call.respond(result)
    }
}

/** A page of messages around a cursor: `direction` early/later/around from `message_id`, `per` at most. */
private fun StubServer.pageOf(call: ApplicationCall, state: StubState, ids: List<Long>, keepOrder: Boolean = false): List<Message> {
    val per = call.request.queryParameters["per"]?.toIntOrNull() ?: 30
    val cursor = call.request.queryParameters["message_id"]?.toLongOrNull()
    val direction = call.request.queryParameters["direction"] ?: call.request.headers["direction"]
    val sorted = if (keepOrder) ids else ids.sorted()
    val page = when {
        cursor == null -> sorted.takeLast(per)
        direction == "later" -> sorted.filter { it > cursor }.take(per)
        direction == "around" -> sorted.filter { it < cursor }.takeLast(per / 2) + sorted.filter { it >= cursor }.take(per - per / 2)
        else -> sorted.filter { it < cursor }.takeLast(per)
    }
    return page.mapNotNull { state.messages[it] }
}

private suspend fun StubServer.pin(call: ApplicationCall, pinned: Boolean) {
    val me = caller(call) ?: return
    val ok = change { state ->
        val (chat, message) = state.visibleMessage(call.parameters["id"]?.toLongOrNull(), me) ?: return@change false
        if ("pin_messages" !in state.permissions(chat, me.user.id) && !chat.personal) return@change false
        val now = DateTime.now()
        if (pinned) chat.pins[message.id] = now else chat.pins.remove(message.id)
        state.messages[message.id] = message.copy(pinned = pinned)
        emit(chat.members.keys, if (pinned) "message.pinned" else "message.unpinned", buildJsonObject {
            put("trackable", buildJsonObject { put("message_id", message.id); put("chat_id", chat.id); put("created_at", now.toString()) })
        })
        true
    }
    if (!ok) return error(call, HttpStatusCode.Forbidden, "pin", "Not allowed", "forbidden")
    call.respond(JsonObject(emptyMap()))
}

private suspend fun StubServer.important(call: ApplicationCall, important: Boolean) {
    val me = caller(call) ?: return
    val ok = change { state ->
        val (_, message) = state.visibleMessage(call.parameters["id"]?.toLongOrNull(), me) ?: return@change false
        // Important is each user's own mark.
        val marks = state.important.getOrPut(me.user.id) { LinkedHashMap() }
        if (important) marks[message.id] = DateTime.now() else marks.remove(message.id)
        true
    }
    if (!ok) return notFound(call)
    call.respond(JsonObject(emptyMap()))
}

private suspend fun StubServer.reaction(call: ApplicationCall, add: Boolean) {
    val me = caller(call) ?: return
    val body = body(call)
    val code = body.string("code") ?: return error(call, HttpStatusCode.UnprocessableEntity, "code", "No reaction")
    // A server names a system emoji (sent without a name) as the app's quick reactions name it, not by its code.
    val name = body.string("name") ?: app.emoji.EmojiHistoryDataStore.defaultEmojis.firstOrNull { it.code == code }?.name ?: code
    val ok = change { state ->
        val (chat, message) = state.visibleMessage(body.long("message_id"), me) ?: return@change false
        if ("set_reactions" !in state.permissions(chat, me.user.id)) return@change false
        val mine = message.reactions.any { it.userId == me.user.id && it.code == code }
        val reactions = when {
            add && !mine -> message.reactions + Reaction(me.user.id, DateTime.now(), code, name)
            !add -> message.reactions.filterNot { it.userId == me.user.id && it.code == code }
            else -> message.reactions
        }
        if (reactions == message.reactions) return@change true
        state.messages[message.id] = message.copy(reactions = reactions)
        emit(chat.members.keys, if (add) "reaction.create" else "reaction.destroy", buildJsonObject {
            put("trackable", buildJsonObject { put("user_id", me.user.id); put("message_id", message.id); put("name", name); put("code", code) })
        })
        true
    }
    if (!ok) return error(call, HttpStatusCode.Forbidden, "message_id", "Not allowed", "forbidden")
    call.respond(JsonObject(emptyMap()))
}
