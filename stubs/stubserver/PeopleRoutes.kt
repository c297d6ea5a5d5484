// The stubs/ stand-in for the app's server: bootstrap, profile, statuses, company, users,
// employees, invitations, group tags and billing (which always answers unpaid).
package stubserver

import com.belbero.model.DataEnvelope
import com.belbero.model.PagingDataEnvelope
import com.belbero.model.PagingMeta
import com.belbero.model.bootstrap.Plan
import com.belbero.model.bootstrap.Profile
import com.belbero.model.chat.ChatRole
import com.belbero.model.company.Company
import com.belbero.model.images.avatar.AvatarResponse
import com.belbero.model.receipt.Receipt
import com.belbero.model.receipt.ReceiptData
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.model.user.UserState
import com.belbero.model.user.status.UserStatus
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.joda.time.DateTime

/** The one plan every workspace has here (no paid plan can be had): the messenger's own plan. */
val FREE_PLAN = Plan(id = 1, name = "Free", default = true, subtype = "messenger")

internal fun ApplicationCall.ids(name: String = "ids[]"): List<Long> =
    (request.queryParameters.getAll(name).orEmpty() + request.headers.getAll(name).orEmpty())
        .flatMap { it.split(',') }.mapNotNull { it.trim().toLongOrNull() }

/** Pages a list by a numeric cursor (the offset), as the app's paged callers send it. */
internal fun <T> ApplicationCall.page(items: List<T>, defaultLimit: Int = 50): Pair<List<T>, PagingMeta> {
    val limit = (request.queryParameters["limit"] ?: request.queryParameters["per"])?.toIntOrNull() ?: defaultLimit
    val from = request.queryParameters["cursor"]?.toIntOrNull() ?: 0
    val page = items.drop(from).take(limit)
    val next = if (from + page.size < items.size) (from + page.size).toString() else null
    val previous = if (from > 0) maxOf(0, from - limit).toString() else null
    return page to PagingMeta(nextPage = next, previousPage = previous, total = items.size)
}

internal suspend fun ApplicationCall.upload(): Triple<String, String, ByteArray>? {
    var result: Triple<String, String, ByteArray>? = null
    receiveMultipart().forEachPart { part ->
        if (part is PartData.FileItem && result == null) {
            result = Triple(part.originalFileName ?: part.name ?: "file", part.contentType?.toString() ?: "application/octet-stream", part.provider().toByteArray())
        }
        part.dispose()
    }
    return result
}

internal fun StubServer.storeFile(owner: Long, upload: Triple<String, String, ByteArray>): FileRecord {
    val record = FileRecord(tokens.randomString(24), upload.first, upload.second, upload.third, owner)
    withState { it.files[record.key] = record }
    return record
}

internal fun StubServer.profile(state: StubState, user: UserRecord, jwt: String): Profile = Profile(
    id = user.user.id,
    role = user.user.companyRole ?: Role.USER,
    jwt = jwt,
    inCompany = true,
    token = user.deviceToken,
    workspaceIds = state.usersOf(user.accountId).mapNotNull { it.user.companyId?.toString() },
    companyId = user.user.companyId,
    userSettings = com.belbero.model.bootstrap.UserSettings(
        foldersOrder = user.setting("menu_folders_order").mapNotNull { it.toLongOrNull() },
        hiddenBlocks = user.setting("hidden_blocks"),
    ),
    blocking = state.companies[user.user.companyId]?.blocking,
)

/** A list setting the user saved through user_settings. */
private fun UserRecord.setting(name: String): List<String> =
    (settings.firstOrNull { it.string("name") == name }?.get("value") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()

/** The features a user may use: admins (a workspace's owner is one) read and manage the employees and the company, everyone else uses it. */
internal fun permissionsOf(user: UserRecord): List<String> {
    val base = listOf("chats", "threads", "tasks", "calls", "search", "files",
        "discussions_create", "open_discussions_read", "personal_discussions_read")
    return if (user.user.companyRole == Role.ADMIN) base + listOf("employees_read", "employees_update", "employees_delete",
        "employees_manage", "company_manage", "invite") else base
}

internal fun StubServer.peopleRoutes(route: Route) = with(route) {
    get("bootstrap") {
        val user = caller(call) ?: return@get
        val include = call.request.queryParameters.getAll("include[]")?.toSet()
            ?: setOf("user", "profile", "s3", "custom_properties", "company", "plan")
        val jwt = call.request.headers["Authorization"]!!.removePrefix("Bearer ").trim()
        val result = withState { state ->
            buildJsonObject {
                if ("s3" in include) put("s3", JsonObject(mapOf("url" to JsonPrimitive("$baseUrl/files"))))
                if ("profile" in include) put("profile", encode(Profile.serializer(), profile(state, user, jwt)))
                if ("user" in include) put("user", encode(User.serializer(), user.user))
                if ("company" in include) put("company", encode(Company.serializer(), state.companies.getValue(user.user.companyId!!).company))
                if ("custom_properties" in include) put("custom_properties", JsonArray(state.properties.values.filter { it.companyId == user.user.companyId }.map { property(it) }))
                if ("plan" in include) put("plan", encode(Plan.serializer(), FREE_PLAN))
            }
        }
        call.respond(result)
    }

    get("profile") {
        val user = caller(call) ?: return@get
        call.respond(withState { user.user })
    }

    put("profile") {
        val me = caller(call) ?: return@put
        val body = body(call).let { it.obj("user") ?: it }
        if (body.string("name")?.isBlank() == true) return@put error(call, HttpStatusCode.UnprocessableEntity, "user.name", "Name is empty", "user.name")
        val updated = change { state ->
            me.user = me.user.edited(body)
            emitUserUpdate(this, state, me)
            me.user
        }
        call.respond(updated)
    }

    put("user_settings") { saveSettings(call) }
    post("user_settings") { saveSettings(call) }

    // Notification settings, quiet hours and snooze, kept per user.
    get("notifications/settings") {
        val me = caller(call) ?: return@get
        call.respond(buildJsonObject { put("data", withState { me.notificationState }) })
    }
    post("notifications/settings") {
        val me = caller(call) ?: return@post
        val changes = body(call).obj("settings")?.filterValues { it !is kotlinx.serialization.json.JsonNull }.orEmpty()
        val state = withState { me.notificationState = JsonObject(me.notificationState + changes); me.notificationState }
        call.respond(buildJsonObject { put("data", state) })
    }
    get("notifications/schedule") {
        val me = caller(call) ?: return@get
        call.respond(buildJsonObject { put("data", withState { me.notificationSchedule }) })
    }
    post("notifications/schedule") {
        val me = caller(call) ?: return@post
        val schedule = body(call).obj("schedule") ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "schedule", "No schedule")
        withState { me.notificationSchedule = schedule }
        call.respond(buildJsonObject { put("data", schedule) })
    }
    get("notifications/snooze") {
        val me = caller(call) ?: return@get
        val until = withState { me.snoozeUntil?.takeIf { it.isAfterNow } }
        call.respond(buildJsonObject { put("data", buildJsonObject { put("until", until?.toString()) }) })
    }
    post("notifications/snooze") {
        val me = caller(call) ?: return@post
        val until = body(call).obj("snooze")?.string("until")?.let { runCatching { DateTime.parse(it) }.getOrNull() }
        change {
            me.snoozeUntil = until
            emit(listOf(me.user.id), "notifications_snooze.updated", buildJsonObject { put("until", until?.toString()) })
        }
        call.respond(buildJsonObject { put("data", buildJsonObject { put("until", until?.toString()) }) })
    }
    delete("notifications/snooze") {
        val me = caller(call) ?: return@delete
        change {
            me.snoozeUntil = null
            emit(listOf(me.user.id), "notifications_snooze.updated", buildJsonObject { put("until", null as String?) })
        }
        call.respond(JsonObject(emptyMap()))
    }

    post("profile/avatar") { avatar(call) }
    put("profile/avatar") { avatar(call) }
    delete("profile/avatar") {
        val me = caller(call) ?: return@delete
        change { state -> me.user = me.user.copy(imageUrl = null, thumbImageUrl = null); emitUserUpdate(this, state, me) }
        call.respond(JsonObject(emptyMap()))
    }

    get("profile/permissions") {
        val me = caller(call) ?: return@get
        call.respond(DataEnvelope(permissionsOf(me)))
    }

    post("profile/statuses") { setStatus(call, null) }
    put("profile/statuses/{id}") { setStatus(call, call.parameters["id"]?.toLongOrNull()) }
    delete("profile/statuses/{id}") {
        val me = caller(call) ?: return@delete
        change { state -> me.user = me.user.copy(status = null); emitUserUpdate(this, state, me) }
        call.respond(JsonObject(emptyMap()))
    }
    get("profile/status_templates") {
        val me = caller(call) ?: return@get
        call.respond(DataEnvelope(withState { me.statusTemplates.toList() }))
    }
    post("profile/status_templates") {
        val me = caller(call) ?: return@post
        val body = body(call).let { it.obj("status_template") ?: it }
        val template = withState { state ->
            val now = DateTime.now().toString()
            JsonObject(body + mapOf("id" to JsonPrimitive(state.nextId()), "created_at" to JsonPrimitive(now), "updated_at" to JsonPrimitive(now)))
                .also { me.statusTemplates += it }
        }
        call.respond(template)
    }
    put("profile/status_templates/{id}") {
        val me = caller(call) ?: return@put
        val body = body(call).let { it.obj("status_template") ?: it }
        val id = call.parameters["id"]
        val template = withState {
            val index = me.statusTemplates.indexOfFirst { it["id"].toString() == id }.takeIf { it >= 0 } ?: return@withState null
            JsonObject(me.statusTemplates[index] + body + ("updated_at" to JsonPrimitive(DateTime.now().toString()))).also { me.statusTemplates[index] = it }
        } ?: return@put call.respond(HttpStatusCode.NotFound)
        call.respond(template)
    }
    delete("profile/status_templates/{id}") {
        val me = caller(call) ?: return@delete
        val id = call.parameters["id"]
        withState { me.statusTemplates.removeAll { it["id"].toString() == id } }
        call.respond(JsonObject(emptyMap()))
    }
    get("profile/company_status_templates") {
        caller(call) ?: return@get
        call.respond(DataEnvelope(JsonArray(emptyList())))
    }

    get("company") {
        val me = caller(call) ?: return@get
        call.respond(withState { it.companies.getValue(me.user.companyId!!).company })
    }
    put("company") {
        val me = caller(call) ?: return@put
        if (me.user.companyRole != Role.ADMIN) return@put error(call, HttpStatusCode.Forbidden, "company", "Only admins", "forbidden")
        val name = body(call).obj("company")?.string("name")
        val company = change { state ->
            val record = state.companies.getValue(me.user.companyId!!)
            if (name != null) record.company = record.company.copy(name = name)
            emitCompany(this, state, record)
            record.company
        }
        call.respond(company)
    }
    put("company/avatar") { companyAvatar(call) }
    post("company/avatar") { companyAvatar(call) }

    post("data_points") {
        val me = caller(call) ?: return@post
        val body = body(call)
        withState { state -> state.companies[me.user.companyId]?.sizeData = body }
        call.respond(JsonObject(emptyMap()))
    }

    get("custom_emojis") {
        caller(call) ?: return@get
        call.respond(DataEnvelope(withState { it.customEmojis.values.toList() }))
    }
    get("custom_properties") {
        val me = caller(call) ?: return@get
        call.respond(DataEnvelope(JsonArray(withState { state -> state.properties.values.filter { it.companyId == me.user.companyId }.map { property(it) } })))
    }
    // An admin adds a custom property to the company's tasks or users (as the admin's web settings do).
    post("custom_properties") {
        val me = caller(call) ?: return@post
        if (me.user.companyRole != Role.ADMIN) return@post error(call, HttpStatusCode.Forbidden, "company", "Only admins", "forbidden")
        val body = body(call).let { it.obj("custom_property") ?: it }
        val name = body.string("name")?.trim()
        if (name.isNullOrEmpty()) return@post error(call, HttpStatusCode.UnprocessableEntity, "name", "The name is empty", "blank")
        val property = change { state ->
            PropertyRecord(state.nextId(), me.user.companyId!!, name, body.string("data_type") ?: "string", body.string("entity_type") ?: "Task")
                .also { state.properties[it.id] = it }
        }
        call.respond(buildJsonObject { put("data", property(property)) })
    }

    get("users") {
        val me = caller(call) ?: return@get
        val ids = call.ids()
        val users = withState { state -> ids.mapNotNull { state.users[it]?.takeIf { u -> u.user.companyId == me.user.companyId }?.user } }
        call.respond(DataEnvelope(users))
    }
    get("friends/presence") {
        val me = caller(call) ?: return@get
        val list = withState { state -> call.ids().filter { state.users[it]?.user?.companyId == me.user.companyId } }
            .map { buildJsonObject { put("id", it); put("status", if (isOnline(it)) "online" else "offline") } }
        call.respond(DataEnvelope(list))
    }
    get("users/personal_chats") {
        val me = caller(call) ?: return@get
        val list = withState { state ->
            call.ids().map { id ->
                val chat = state.chats.values.firstOrNull { it.personal && it.members.keys == setOf(me.user.id, id) }
                buildJsonObject { put("id", id); put("chat_id", chat?.id) }
            }
        }
        call.respond(DataEnvelope(list))
    }
    // A stranger is no colleague of the caller's company and shares no chat with the caller.
    get("users/strangers") {
        val me = caller(call) ?: return@get
        val list = withState { state ->
            call.ids().map { id ->
                val shared = state.users[id]?.user?.companyId == me.user.companyId ||
                    state.chats.values.any { me.user.id in it.members && id in it.members }
                buildJsonObject { put("id", id); put("is_stranger", !shared && id != me.user.id) }
            }
        }
        call.respond(DataEnvelope(list))
    }
    get("users/{id}/shared_chats") {
        val me = caller(call) ?: return@get
        val other = call.parameters["id"]?.toLongOrNull()
        val chats = withState { state ->
            state.chats.values.filter { me.user.id in it.members && other in it.members && !it.personal }
                .map { buildJsonObject { put("id", it.id); put("name", it.name) } }
        }
        val (page, meta) = call.page(chats)
        call.respond(buildJsonObject { put("data", JsonArray(page)); put("paginate", buildJsonObject { put("next_page", meta.nextPage); put("total", meta.total) }) })
    }

    get("users/{id}") {
        val me = caller(call) ?: return@get
        val id = call.parameters["id"]?.toLongOrNull()
        val user = withState { state -> state.users[id]?.takeIf { it.user.companyId == me.user.companyId }?.user }
            ?: return@get notFound(call)
        call.respond(user)
    }
    get("employees") { employees(call) }
    get("employees/search") { employees(call) }

    // Invites by email: an account is made for an unknown email, so the invited person can sign in.
    post("employees") { invite(call) }
    // The admin panel invites one email and answers with that one user.
    post("panel/employees") { invite(call, single = true) }

    // An admin edits a colleague's card (UserRepository.editById); the answer is the edited user.
    put("users/{id}") {
        val (_, target) = adminTarget(call) ?: return@put
        val body = body(call).let { it.obj("user") ?: it }
        val updated = change { state ->
            target.user = target.user.edited(body)
            emitUserUpdate(this, state, target)
            target.user
        }
        call.respond(updated)
    }

    put("panel/employees/{id}") {
        val (_, target) = adminTarget(call) ?: return@put
        val role = body(call).obj("user")?.string("company_role")?.let { r -> Role.entries.firstOrNull { it.toString() == r } }
            ?: return@put error(call, HttpStatusCode.UnprocessableEntity, "company_role", "Unknown role")
        change { state ->
            target.user = target.user.copy(companyRole = role)
            emitUserUpdate(this, state, target)
            // The user's feature permissions follow the role.
            emit(listOf(target.user.id), "permissions.updated", JsonObject(emptyMap()))
        }
        // The app reads the changed user from a data envelope (CompanyRepository.switchEmployeeRole).
        call.respond(DataEnvelope(target.user))
    }
    put("panel/employees/{id}/disable") {
        val (_, target) = adminTarget(call) ?: return@put
        change { state -> target.user = target.user.copy(state = UserState.Suspended, suspended = true); emitUserUpdate(this, state, target) }
        call.respond(JsonObject(emptyMap()))
    }
    put("panel/employees/{id}/enable") {
        val (_, target) = adminTarget(call) ?: return@put
        // Resuming needs a free licence, and the workspace has not paid: the licence check holds.
        val receipt = billing(withState { it.companies.getValue(target.user.companyId!!).licenses })
        if (!receipt.payed && receipt.receipt.availableLicenses() <= 0) {
            return@put error(call, HttpStatusCode.PaymentRequired, "licenses", "No licences available", "payment_required")
        }
        change { state -> target.user = target.user.copy(state = UserState.Active, suspended = false); state.companies.getValue(target.user.companyId!!).licenses--; emitUserUpdate(this, state, target) }
        call.respond(JsonObject(emptyMap()))
    }
    delete("panel/employees/{id}") {
        val (_, target) = adminTarget(call) ?: return@delete
        change { state ->
            target.deleted = true
            state.chats.values.forEach { it.members.remove(target.user.id) }
            emitUserUpdate(this, state, target)
        }
        call.respond(JsonObject(emptyMap()))
    }
    get("panel/invite_links") {
        val me = caller(call) ?: return@get
        val token = withState { it.companies.getValue(me.user.companyId!!).inviteToken }
        // The app builds the share link itself from the one-time token (CompanyRepository.getInviteLink).
        call.respond(DataEnvelope(buildJsonObject { put("token", token) }))
    }
    post("companies/owner_transfers") {
        val me = caller(call) ?: return@post
        val target = body(call).long("user_id")
        val ok = change { state ->
            val company = state.companies.getValue(me.user.companyId!!)
            val user = state.users[target]?.takeIf { it.user.companyId == company.company.id && !it.deleted }
            if (company.company.ownerId != me.user.id || user == null) return@change false
            company.company = company.company.copy(ownerId = user.user.id)
            user.user = user.user.copy(companyRole = Role.ADMIN)
            emitCompany(this, state, company)
            true
        }
        if (!ok) return@post error(call, HttpStatusCode.Forbidden, "user_id", "Only the owner can hand over the company", "forbidden")
        call.respond(JsonObject(emptyMap()))
    }

    get("group_tags/{id}/users") {
        caller(call) ?: return@get
        val id = call.parameters["id"]?.toLongOrNull()
        // The app pages by the last user id it has: users by id, after the cursor.
        val after = call.request.queryParameters["cursor"]?.toLongOrNull() ?: 0L
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
        val users = withState { state -> state.tags[id]?.userIds?.sorted()?.filter { it > after }?.mapNotNull { state.users[it]?.user }.orEmpty() }
        call.respond(DataEnvelope(users.take(limit)))
    }

    get("billing/account") {
        val me = caller(call) ?: return@get
        call.respond(billing(withState { it.companies.getValue(me.user.companyId!!).licenses }))
    }
}

/** billing/account: always unpaid, with the company's free [licenses] (none unless a test buys some); past them nothing passes the licence check. */
internal fun billing(licenses: Int): ReceiptData = ReceiptData(receipt = Receipt(availableLicenses = licenses), payed = false, plan = FREE_PLAN)

internal fun StubServer.emitUserUpdate(changes: Changes, state: StubState, user: UserRecord) {
    val colleagues = state.employees(user.user.companyId!!).map { it.user.id }
    changes.emit(colleagues, "user.update", buildJsonObject { put("trackable", encode(User.serializer(), user.user)) })
}

private fun StubServer.emitCompany(changes: Changes, state: StubState, company: CompanyRecord) {
    changes.emit(state.employees(company.company.id).map { it.user.id }, "company.update", buildJsonObject {
        put("trackable", encode(Company.serializer(), company.company))
    })
}

private suspend fun StubServer.avatar(call: ApplicationCall) {
    val me = caller(call) ?: return
    val upload = call.upload() ?: return error(call, HttpStatusCode.UnprocessableEntity, "image", "No image")
    val url = state.fileUrl(baseUrl, storeFile(me.user.id, upload).key)
    change { state ->
        me.user = me.user.copy(imageUrl = url, thumbImageUrl = url)
        emitUserUpdate(this, state, me)
    }
    call.respond(AvatarResponse(url))
}

private suspend fun StubServer.companyAvatar(call: ApplicationCall) {
    val me = caller(call) ?: return
    val upload = call.upload() ?: return error(call, HttpStatusCode.UnprocessableEntity, "image", "No image")
    val url = state.fileUrl(baseUrl, storeFile(me.user.id, upload).key)
    change { state ->
        val company = state.companies.getValue(me.user.companyId!!)
        company.company = company.company.copy(imageUrl = url)
        emitCompany(this, state, company)
    }
    call.respond(AvatarResponse(url))
}

private suspend fun StubServer.setStatus(call: ApplicationCall, id: Long?) {
    val me = caller(call) ?: return
    val body = body(call).let { it.obj("status") ?: it }
    val status = change { state ->
        val status = UserStatus(
            id = id ?: state.nextId(),
            emoji = body.string("emoji").orEmpty(),
            title = body.string("title").orEmpty(),
            expiresAt = body.string("expires_at")?.let { runCatching { DateTime.parse(it) }.getOrNull() },
        )
        me.user = me.user.copy(status = status)
        emitUserUpdate(this, state, me)
        status
    }
    call.respond(status)
}

private suspend fun StubServer.employees(call: ApplicationCall) {
    val me = caller(call) ?: return
    val query = call.request.queryParameters["query"]?.lowercase()
    val roles = call.request.queryParameters.getAll("company_roles[]")
    val statuses = call.request.queryParameters.getAll("statuses[]")?.map { it.lowercase() }
    val users = withState { state ->
        state.employees(me.user.companyId!!).map { it.user }
            .filter { query.isNullOrEmpty() || it.displayName.lowercase().contains(query) || it.email.orEmpty().contains(query) }
            .filter { roles == null || it.companyRole?.toString() in roles }
            .filter { statuses == null || it.state?.name?.lowercase() in statuses }
            .let { list ->
                when (call.request.queryParameters["sort"]) {
                    "alphabetical" -> list.sortedBy { it.displayName.lowercase() }
                    else -> if (call.request.queryParameters["order"] == "desc") list.sortedByDescending { it.id } else list.sortedBy { it.id }
                }
            }
    }
    val (page, meta) = call.page(users)
    call.respond(PagingDataEnvelope(page, meta))
}

private suspend fun StubServer.invite(call: ApplicationCall, single: Boolean = false) {
    val me = caller(call) ?: return
    if (me.user.companyRole != Role.ADMIN) return error(call, HttpStatusCode.Forbidden, "role", "Only admins invite", "forbidden")
    val body = body(call)
    val emails = ((body["emails"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
        ?: listOfNotNull(body.obj("user")?.string("email") ?: body.string("email"))).map { it.trim().lowercase() }
    if (emails.isEmpty() || emails.any { '@' !in it }) return error(call, HttpStatusCode.UnprocessableEntity, "emails", "Invalid email")
    val role = body.string("company_role")?.let { r -> Role.entries.firstOrNull { it.toString() == r } } ?: Role.USER
    // Each new employee takes a free licence, as resuming one does: past the licences the invitation is refused.
    val (newcomers, receipt) = withState { state -> emails.count { e -> state.accountByEmail(e)?.let { a -> state.usersOf(a.id).any { it.user.companyId == me.user.companyId } } != true } to billing(state.companies.getValue(me.user.companyId!!).licenses) }
    if (!receipt.payed && receipt.receipt.availableLicenses() < newcomers) {
        return error(call, HttpStatusCode.PaymentRequired, "licenses", "No licences available", "payment_required")
    }
    val invited = change { state ->
        val companyId = me.user.companyId!!
        emails.map { email ->
            val account = state.accountByEmail(email) ?: state.newAccount(email)
            state.usersOf(account.id).firstOrNull { it.user.companyId == companyId }
                ?: state.newUser(account, companyId, role, UserState.Invited).also { state.companies.getValue(companyId).licenses--; emitUserUpdate(this, state, it) }
        }.map { it.user }.also { users ->
            val company = state.companies.getValue(companyId)
            company.company = company.company.copy(employees = state.employees(companyId).size)
            // The invited join the chats named in chat_ids that the inviter is in.
            (body["chat_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
                .mapNotNull { state.chats[it] }.filter { me.user.id in it.members }.forEach { chat ->
                    val ids = users.map { it.id }.filter { it !in chat.members }
                    ids.forEach { chat.members[it] = MemberState(ChatRole.MEMBER) }
                    if (ids.isNotEmpty()) {
                        emit(chat.members.keys, "members.added", buildJsonObject {
                            put("actor", me.user.id); put("chat_id", chat.id); putJsonArray("member_ids") { ids.forEach { add(JsonPrimitive(it)) } }
                        })
                        emitChat(this, chat, "chat.update")
                    }
                }
        }
    }
    invited.forEach { log("mail to ${it.email}: you are invited to a workspace; sign in with a code") }
    if (single) call.respond(DataEnvelope(invited.single())) else call.respond(DataEnvelope(invited))
}

/** The user with the card fields that [body] sets (PUT profile, PUT users/{id}); the others kept. */
private fun User.edited(body: JsonObject): User = copy(
    name = body.string("name") ?: name,
    lastName = body.string("last_name") ?: lastName,
    nickname = body.string("nickname") ?: nickname,
    phoneNumber = body.string("phone_number") ?: phoneNumber,
    department = body.string("department") ?: department,
    jobTitle = body.string("title") ?: jobTitle,
    timeZone = body.string("time_zone") ?: timeZone,
).let { it.copy(displayName = listOfNotNull(it.name, it.lastName).joinToString(" ").ifEmpty { it.displayName }, avatarLetters = (it.name ?: it.displayName).take(1).uppercase()) }

private suspend fun StubServer.adminTarget(call: ApplicationCall): Pair<UserRecord, UserRecord>? {
    val me = caller(call) ?: return null
    val id = call.parameters["id"]?.toLongOrNull()
    val target = withState { state -> state.users[id]?.takeIf { it.user.companyId == me.user.companyId && !it.deleted } }
    when {
        me.user.companyRole != Role.ADMIN -> error(call, HttpStatusCode.Forbidden, "role", "Only admins", "forbidden")
        target == null -> notFound(call)
        target.user.id == withState { it.companies[me.user.companyId]?.company?.ownerId } -> error(call, HttpStatusCode.Forbidden, "id", "The owner can't be changed", "forbidden")
        else -> return me to target
    }
    return null
}

private suspend fun StubServer.saveSettings(call: ApplicationCall) {
    val me = caller(call) ?: return
    val items = (body(call)["user_settings"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    withState { me.settings = (me.settings.filter { old -> items.none { it["name"] == old["name"] } } + items) }
    call.respond(JsonObject(emptyMap()))
}
