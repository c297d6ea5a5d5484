// The stubs/ stand-in for the app's server: the state it keeps in memory while it runs
// (accounts, workspaces, people, chats, messages...), shaped as the app's own models.
package stubserver

import com.belbero.model.account.Account
import com.belbero.model.account.AccountSettings
import com.belbero.model.account.TwoFaState
import com.belbero.model.account.Workspace
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatRole
import com.belbero.model.chat.ParentEntityType
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.company.Company
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.message.Message
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.model.user.UserState
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.joda.time.DateTime

class AccountRecord(
    val id: Long,
    var email: String,
    val createdAt: DateTime,
) {
    var password: String? = null
    var otpSecret: String? = null
    var otpActive = false
    var backupCodes: MutableList<String> = ArrayList()
    var adMailing = false
}

class CodeRecord(val code: String, val issuedAt: Long, val reason: String)

class UserRecord(var user: User, val accountId: Long, val deviceToken: String) {
    var status: JsonElement? = null
    val statusTemplates = ArrayList<JsonObject>()
    var deleted = false
    var notificationState: JsonObject = JsonObject(listOf("chats", "personal_chats", "threads", "reactions", "tasks", "video_calls").associateWith { JsonPrimitive("on") })
    var notificationSchedule: JsonObject = JsonObject(mapOf("days" to JsonPrimitive("daily")))
    var snoozeUntil: DateTime? = null
    var settings: List<JsonObject> = emptyList()
}

class CompanyRecord(var company: Company, val inviteToken: String, val timeZone: String?) {
    var sizeData: JsonElement? = null
    /** The email domain the company's admins set single sign-on up for (in the web panel, which the app doesn't have). */
    var ssoDomain: String? = null
    /** The workspace's blocking (need_pay, unknown) that its people's profile carries; only a test's own call sets it. */
    var blocking: com.belbero.model.bootstrap.Blocking? = null
    /** Licences bought (in the web panel, which the app doesn't have) and not yet taken: none unless a test buys some. */
    var licenses = 0
}

class MemberState(var role: ChatRole) {
    var muted = false
    var favorited = false
    var hidden = false
    var lastReadId = 0L
    var markedUnread = false
}

class ChatRecord(
    val id: Long,
    val companyId: Long,
    var name: String,
    val token: String,
    var channel: Boolean,
    var public: Boolean,
    val personal: Boolean,
    val subtype: SubTypeChat,
    val createdAt: DateTime,
    val parentEntityId: Long = -1,
    val parentEntityType: ParentEntityType? = null,
    private val users: Map<Long, UserRecord> = emptyMap(),
) {
    val members = LinkedHashMap<Long, MemberState>()
    val messageIds = TreeMap<Long, Unit>()
    val pins = LinkedHashMap<Long, DateTime>()
    val bots = LinkedHashSet<Long>()
    /** The group tags added to the chat (their users joined it). */
    val groupTags = java.util.TreeSet<Long>()
    var archived = false
    var avatarUrl: String? = null
    var note: com.belbero.model.note.Note? = null
    var ownerId: Long = -1
    var videoRoom: VideoRoomRecord? = null

    /** The chat as the given user sees it (the member flags are per user; a direct chat has the other person's name). */
    fun view(viewerId: Long): Chat {
        val member = members[viewerId]
        val interlocutorId = if (personal) members.keys.firstOrNull { it != viewerId } ?: viewerId else null
        val name = interlocutorId?.let { users[it]?.user?.displayName } ?: name
        return Chat(
            id = id,
            name = name,
            token = token,
            archived = archived,
            channel = channel,
            chatSubtype = subtype,
            personal = personal,
            membersCount = members.size,
            favorited = member?.favorited ?: false,
            muted = member?.muted ?: false,
            hidden = member?.hidden ?: false,
            isMember = member != null,
            messagesCount = messageIds.size,
            avatarUrl = avatarUrl,
            thumbUrl = avatarUrl,
            avatarLetters = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            avatarColor = AvatarColor.entries[(id % AvatarColor.entries.size).toInt()],
            interlocutorId = interlocutorId,
            parentEntityId = parentEntityId,
            parentEntityType = parentEntityType,
            public = public,
            createdAt = createdAt,
        )
    }
}

class VideoRoomRecord(val id: Long, val chatId: Long, val createdAt: DateTime) {
    /** The room's name on the media server, which all servers of this process share. */
    val name = "room-" + java.util.UUID.randomUUID()
    val participants = LinkedHashSet<Long>()
    var finished = false
    var finishedAt: DateTime? = null
}

class ThreadRecord(val id: Long, val chatId: Long, val messageId: Long, val messageChatId: Long, var updatedAt: DateTime)

class DraftRecord(val id: Long, val userId: Long, var body: JsonObject, var updatedAt: DateTime) {
    val createdAt: DateTime = updatedAt
}

/** A view (form) that a bot opened for a user, and the data the user submitted in it. */
class ViewRecord(val id: String, val userId: Long, val view: JsonObject) {
    var submitted: JsonObject? = null
}

class TaskRecord(val id: Long, val companyId: Long, val authorId: Long, var body: JsonObject, val createdAt: DateTime)

class TagRecord(val id: Long, val companyId: Long, val propertyId: Long, var name: String, var color: String?) {
    val userIds = LinkedHashSet<Long>()
    var colorId: Long? = null
    val createdAt: DateTime = DateTime.now()
    var updatedAt: DateTime? = null
}

/** A company's custom property of tasks or users (data_type e.g. multi_select, entity_type Task or User). */
class PropertyRecord(val id: Long, val companyId: Long, var name: String, val dataType: String, val entityType: String)

class FolderRecord(val id: Long, val userId: Long, var title: String, val kind: com.belbero.model.folder.FolderKind)

class FileRecord(val key: String, val name: String, val contentType: String, val bytes: ByteArray, val ownerId: Long)

/** Everything the server knows. All reads and changes hold this object's lock. */
class StubState {
    private val ids = AtomicLong(1000)
    fun nextId(): Long = ids.incrementAndGet()

    val accounts = LinkedHashMap<Long, AccountRecord>()
    val codes = HashMap<String, MutableList<CodeRecord>>()
    val users = LinkedHashMap<Long, UserRecord>()
    val companies = LinkedHashMap<Long, CompanyRecord>()
    val chats = LinkedHashMap<Long, ChatRecord>()
    val messages = HashMap<Long, Message>()
    val readers = HashMap<Long, MutableSet<Long>>()
    val threads = LinkedHashMap<Long, ThreadRecord>()
    val drafts = LinkedHashMap<Long, DraftRecord>()
    val tasks = LinkedHashMap<Long, TaskRecord>()
    val tags = LinkedHashMap<Long, TagRecord>()
    val properties = LinkedHashMap<Long, PropertyRecord>()
    val files = HashMap<String, FileRecord>()
    /** Presigned upload forms given out: the form's policy to (owner user id, key prefix it may write). */
    val uploadPolicies = HashMap<String, Pair<Long, String>>()
    val videoRooms = HashMap<Long, VideoRoomRecord>()
    /** What the workspace's bots answer a button click with: the button's data to the view (form) the bot opens. */
    val botViews = HashMap<String, JsonObject>()
    val views = HashMap<String, ViewRecord>()
    val customEmojis = LinkedHashMap<Long, JsonObject>()
    val important = HashMap<Long, LinkedHashMap<Long, DateTime>>()
    val folders = LinkedHashMap<Long, FolderRecord>()
    /** Push tokens each account registered (no push service here sends to them). */
    val pushTokens = HashMap<Long, MutableSet<String>>()
    /** (user id, chat id) to the custom folder the user put the chat in. */
    val chatFolders = HashMap<Pair<Long, Long>, Long>()

    fun accountByEmail(email: String): AccountRecord? =
        accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun newAccount(email: String): AccountRecord =
        AccountRecord(nextId(), email.trim().lowercase(), DateTime.now()).also { accounts[it.id] = it }

    /** The company with single sign-on set up for [email]'s domain, or null. */
    fun ssoCompany(email: String): CompanyRecord? =
        companies.values.firstOrNull { it.ssoDomain != null && it.ssoDomain.equals(email.substringAfter('@'), ignoreCase = true) }

    fun usersOf(accountId: Long): List<UserRecord> = users.values.filter { it.accountId == accountId && !it.deleted }

    fun employees(companyId: Long): List<UserRecord> = users.values.filter { it.user.companyId == companyId && !it.deleted }

    fun workspace(user: UserRecord): Workspace {
        val company = companies.getValue(user.user.companyId!!).company
        val unread = chats.values.filter { user.user.id in it.members }.sumOf { counter(it, user.user.id).unreadMessageCount }
        return Workspace(profile = user.user, company = company, unreadMessagesCount = unread)
    }

    fun account(record: AccountRecord): Account = Account(
        id = record.id,
        email = record.email,
        createdAt = record.createdAt,
        password = record.password != null,
        twoFa = if (record.otpActive) TwoFaState.ACTIVE else TwoFaState.INACTIVE,
        workspaces = usersOf(record.id).filter { it.user.state != UserState.Suspended }.map { workspace(it) },
        settings = AccountSettings(adMailing = record.adMailing),
    )

    /** A new user of a company for an account; the first one of a company is its admin. */
    fun newUser(account: AccountRecord, companyId: Long, role: Role, state: UserState, name: String? = null): UserRecord {
        val id = nextId()
        val user = User(
            id = id,
            name = name,
            displayName = name ?: account.email.substringBefore('@'),
            nickname = account.email.substringBefore('@'),
            email = account.email,
            avatarColor = AvatarColor.entries[(id % AvatarColor.entries.size).toInt()],
            avatarLetters = (name ?: account.email).take(1).uppercase(),
            companyId = companyId,
            companyName = companies[companyId]?.company?.name,
            companyRole = role,
            state = state,
        )
        return UserRecord(user, account.id, "d" + UUID.randomUUID().toString().replace("-", "")).also { users[id] = it }
    }

    fun counter(chat: ChatRecord, userId: Long): ChatCounter {
        val member = chat.members[userId]
        val lastId = chat.messageIds.keys.lastOrNull { messages[it]?.deletedAt == null }
        val lastRead = member?.lastReadId ?: 0L
        val unread = chat.messageIds.keys.count { it > lastRead && messages[it]?.let { m -> m.userId != userId && m.deletedAt == null } == true }
        return ChatCounter(
            id = chat.id,
            unreadMessageCount = if (member == null) 0 else unread,
            unread = member?.markedUnread ?: false,
            lastReadMessageId = lastRead,
            lastMessageId = lastId,
        )
    }

    fun permissions(chat: ChatRecord, userId: Long): List<String> {
        val role = chat.members[userId]?.role ?: return if (chat.public) listOf("join") else emptyList()
        val all = mutableListOf("leave", "set_mute", "set_reactions", "create_threads", "write_thread_messages", "create_tasks")
        val canWrite = !chat.archived && (!chat.channel || role != ChatRole.MEMBER)
        if (canWrite) all += "write_messages"
        if (role == ChatRole.OWNER || role == ChatRole.ADMIN) {
            all += listOf("add_members", "add_tags", "archive", "unarchive", "change_info", "manage_editors", "pin_messages", "remove_any_messages", "remove_members", "remove_tags")
            if (role == ChatRole.OWNER) all += "manage_admins"
        } else if (role == ChatRole.EDITOR) {
            all += listOf("add_members", "pin_messages")
        }
        return all
    }

    fun fileUrl(baseUrl: String, key: String) = "$baseUrl/files/$key"

    companion object {
        fun idOf(element: JsonElement?): Long? = (element as? JsonPrimitive)?.content?.toLongOrNull()
    }
}
