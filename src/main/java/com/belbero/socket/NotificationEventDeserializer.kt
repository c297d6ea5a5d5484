/*
 * Chooses which concrete NotificationEvent type decodes an incoming JSON event by reading the
 * object's "key" string and matching it against EventKey entries through their actualKey. The
 * selected serializer then decodes the same whole JSON object, key included, so each payload type
 * receives every field. Several keys can share one payload type, and any key with no match, or an
 * EventKey without a branch here, ends up as UnknownEvent rather than failing.
 */
package com.belbero.socket

import com.belbero.socket.model.AccountUpdatedEvent
import com.belbero.socket.model.AllChatsReadEvent
import com.belbero.socket.model.ButtonCallbackEvent
import com.belbero.socket.model.ChatEvent
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.ChatUnreadEvent
import com.belbero.socket.model.CompanySettingsUpdatedEvent
import com.belbero.socket.model.CompanyUpdatedEvent
import com.belbero.socket.model.CustomEmojiEvent
import com.belbero.socket.model.DeleteEvent
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.FolderEvent
import com.belbero.socket.model.FormSubmissionCallbackEvent
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.MembersPermissionsUpdatedEvent
import com.belbero.socket.model.MembersRoleUpdatedEvent
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NoteUpdatedEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.NotificationsSnoozeUpdateEvent
import com.belbero.socket.model.PermissionsUpdatedEvent
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.ProfileUpdatedEvent
import com.belbero.socket.model.PropertiesUpdatedEvent
import com.belbero.socket.model.ReactionEvent
import com.belbero.socket.model.TaskEvent
import com.belbero.socket.model.ThreadEvent
import com.belbero.socket.model.TypingEvent
import com.belbero.socket.model.UnknownEvent
import com.belbero.socket.model.UnpinnedAllEvent
import com.belbero.socket.model.UserAvatarEvent
import com.belbero.socket.model.UserEvent
import com.belbero.socket.model.UserSettingsEvent
import com.belbero.socket.model.UserStatusEvent
import com.belbero.socket.model.VideoRoomEvent
import com.belbero.socket.model.VideoRoomMembersEvent
import com.belbero.socket.model.WorkspaceCounterUpdateEvent
import com.belbero.socket.model.actualKey
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Plugged in as the polymorphic serializer for NotificationEvent, so decoding a NotificationEvent
 * runs selectDeserializer once per message before any field is read.
 */
class NotificationEventDeserializer :
    JsonContentPolymorphicSerializer<NotificationEvent>(NotificationEvent::class) {

    /**
     * The input must be a JSON object, since jsonObject throws on arrays or primitives. A "key"
     * that is itself an object or array makes jsonPrimitive throw. A missing or JSON-null key
     * gives null and, unless some actualKey is null, lands in the else branch.
     */
    override fun selectDeserializer(element: JsonElement) = when (
        EventKey.entries.firstOrNull {
            // Entries are scanned in declaration order and the first equal actualKey wins. If two
            // entries shared an actualKey, the later one would never be chosen. For example, a key
            // equal to TASK_REVOKE's actualKey stops the scan there and yields DeleteEvent.
            it.actualKey == element.jsonObject["key"]?.jsonPrimitive?.contentOrNull
        }
    ) {
        EventKey.CHAT_CREATE,
        EventKey.CHAT_UPDATE
            -> ChatEvent.serializer()

        // Created, updated and deleted messages share one payload type, so the returned type alone
        // does not tell these three apart.
        EventKey.MESSAGE_CREATED,
        EventKey.MESSAGE_UPDATED,
        EventKey.MESSAGE_DELETED
            -> MessageEvent.serializer()

        // Deleted or revoked tasks decode as DeleteEvent, not TaskEvent, so they carry a different
        // field set from created, updated or assigned tasks.
        EventKey.TASK_DELETE,
        EventKey.TASK_REVOKE
            -> DeleteEvent.serializer()

        EventKey.TASK_CREATE,
        EventKey.TASK_UPDATE,
        EventKey.TASK_ASSIGN
            -> TaskEvent.serializer()

        EventKey.USER_ONLINE,
        EventKey.USER_OFFLINE
            -> UserStatusEvent.serializer()

        EventKey.USER_UPDATE
            -> UserEvent.serializer()

        EventKey.USER_AVATAR_UPDATED
            -> UserAvatarEvent.serializer()

        EventKey.TYPING
            -> TypingEvent.serializer()

        EventKey.CHAT_READ
            -> ChatReadEvent.serializer()

        EventKey.REACTION_CREATE,
        EventKey.REACTION_DESTROY
            -> ReactionEvent.serializer()

        EventKey.PROPERTIES_UPDATED
            -> PropertiesUpdatedEvent.serializer()

        EventKey.COMPANY_UPDATED
            -> CompanyUpdatedEvent.serializer()

        EventKey.COMPANY_SETTINGS_UPDATED
            -> CompanySettingsUpdatedEvent.serializer()

        EventKey.NOTE_UPDATED
            -> NoteUpdatedEvent.serializer()

        EventKey.ACCOUNT_UPDATED
            -> AccountUpdatedEvent.serializer()

        EventKey.PROFILE_UPDATED
            -> ProfileUpdatedEvent.serializer()

        EventKey.THREAD_CREATED
            -> ThreadEvent.serializer()

        // All four folder keys, including chat-list changes, decode into the same FolderEvent
        // shape.
        EventKey.FOLDER_CREATED,
        EventKey.FOLDER_UPDATED,
        EventKey.FOLDER_DELETED,
        EventKey.FOLDER_CHATS_UPDATED
            -> FolderEvent.serializer()

        EventKey.MESSAGE_PINNED,
        EventKey.MESSAGE_UNPINNED
            -> PinnedEvent.serializer()

        // Unpinning every message has its own type, apart from the single pin and unpin keys
        // above.
        EventKey.MESSAGE_ALL_UNPINNED
            -> UnpinnedAllEvent.serializer()

        EventKey.USER_SETTINGS_UPDATED
            -> UserSettingsEvent.serializer()

        EventKey.PERMISSION_UPDATED
            -> PermissionsUpdatedEvent.serializer()

        EventKey.MEMBERS_ADDED,
        EventKey.MEMBERS_REMOVED
            -> MembersEvent.serializer()

        EventKey.GROUPS_ADDED,
        EventKey.GROUPS_REMOVED
            -> GroupsEvent.serializer()

        EventKey.ALL_CHATS_READ
            -> AllChatsReadEvent.serializer()

        EventKey.MEMBERS_PERMISSIONS_UPDATED
            -> MembersPermissionsUpdatedEvent.serializer()

        EventKey.MEMBERS_ROLE_UPDATED
            -> MembersRoleUpdatedEvent.serializer()

        EventKey.NOTIFICATIONS_SNOOZE_UPDATED
            -> NotificationsSnoozeUpdateEvent.serializer()

        // CHAT_MARK is decoded as ChatUnreadEvent, not ChatReadEvent, which is reserved for
        // CHAT_READ.
        EventKey.CHAT_MARK
            -> ChatUnreadEvent.serializer()

        EventKey.COUNTERS_UPDATED
            -> WorkspaceCounterUpdateEvent.serializer()

        // The three draft keys share DraftEvent, listed here as created, deleted, updated.
        EventKey.DRAFT_CREATED,
        EventKey.DRAFT_DELETED,
        EventKey.DRAFT_UPDATED
            -> DraftEvent.serializer()

        EventKey.BUTTON_CALLBACK
            -> ButtonCallbackEvent.serializer()

        EventKey.CUSTOM_EMOJIS_CREATED,
        EventKey.CUSTOM_EMOJIS_UPDATED,
        EventKey.CUSTOM_EMOJIS_DELETED
            -> CustomEmojiEvent.serializer()

        EventKey.VIDEO_ROOM_STARTED,
        EventKey.VIDEO_ROOM_FINISHED
            -> VideoRoomEvent.serializer()

        // A change in the members count of a video room uses its own type, apart from room start
        // and finish.
        EventKey.VIDEO_ROOM_MEMBERS_COUNT_UPDATED
            -> VideoRoomMembersEvent.serializer()

        // This is the last mapped key. Anything after it, including unmatched keys, falls to
        // UnknownEvent below.
        EventKey.FORM_SUBMIT_CALLBACK
            -> FormSubmissionCallbackEvent.serializer()

        else -> UnknownEvent.serializer()
    }
}
