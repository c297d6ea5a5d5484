/*
 * Maps each socket event name on the wire to an enum constant through its SerialName, so JSON is
 * matched by those strings and not by the constant names. Many constant names differ from their
 * wire strings, so search by the SerialName when tracing an incoming key. With default Json
 * settings, decoding an event name not listed here throws instead of falling back to UNKNOWN.
 * Serialization goes by name, not ordinal, so the order of constants does not affect JSON.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EventKey {
    @SerialName("chat.create")
    CHAT_CREATE,

    @SerialName("chat.update")
    CHAT_UPDATE,

    @SerialName("chat.read")
    CHAT_READ,

    @SerialName("chat.mark")
    CHAT_MARK,

    @SerialName("reaction.create")
    REACTION_CREATE,

    @SerialName("reaction.destroy")
    REACTION_DESTROY,

    @SerialName("members.added")
    MEMBERS_ADDED,

    @SerialName("members.removed")
    MEMBERS_REMOVED,

    @SerialName("groups.added")
    GROUPS_ADDED,

    @SerialName("groups.removed")
    GROUPS_REMOVED,

    @SerialName("message.created")
    MESSAGE_CREATED,

    @SerialName("message.updated")
    MESSAGE_UPDATED,

    @SerialName("message.deleted")
    MESSAGE_DELETED,

    @SerialName("message.pinned")
    MESSAGE_PINNED,

    @SerialName("message.unpinned")
    MESSAGE_UNPINNED,

    /**
     * The wire name has the "chat." prefix, although the constant is grouped under MESSAGE.
     */
    @SerialName("chat.all_messages_unpinned")
    MESSAGE_ALL_UNPINNED,

    @SerialName("user.online")
    USER_ONLINE,

    @SerialName("user.offline")
    USER_OFFLINE,

    @SerialName("user.update")
    USER_UPDATE,

    /**
     * The wire verb is "update", while the constant says UPDATED; the same holds for the avatar,
     * company and company settings keys.
     */
    @SerialName("user_settings.update")
    USER_SETTINGS_UPDATED,

    @SerialName("user.update_avatar")
    USER_AVATAR_UPDATED,

    @SerialName("task.create")
    TASK_CREATE,

    @SerialName("task.update")
    TASK_UPDATE,

    @SerialName("task.delete")
    TASK_DELETE,

    @SerialName("task.assign")
    TASK_ASSIGN,

    @SerialName("task.revoke")
    TASK_REVOKE,

    @SerialName("custom_properties.updated")
    PROPERTIES_UPDATED,

    @SerialName("profile.updated")
    PROFILE_UPDATED,

    @SerialName("note.updated")
    NOTE_UPDATED,

    @SerialName("company.update")
    COMPANY_UPDATED,

    @SerialName("company_settings.update")
    COMPANY_SETTINGS_UPDATED,

    /**
     * This is separate from USER_WRITING below, which uses a different wire name.
     */
    @SerialName("typing")
    TYPING,

    @SerialName("account.updated")
    ACCOUNT_UPDATED,

    @SerialName("thread.create")
    THREAD_CREATED,

    @SerialName("folder.created")
    FOLDER_CREATED,

    @SerialName("folder.updated")
    FOLDER_UPDATED,

    @SerialName("folder.deleted")
    FOLDER_DELETED,

    @SerialName("folder.chats_updated")
    FOLDER_CHATS_UPDATED,

    @SerialName("permissions.updated")
    PERMISSION_UPDATED,

    /**
     * The wire name is "chats.read_all", with the word order reversed in the constant name.
     */
    @SerialName("chats.read_all")
    ALL_CHATS_READ,

    @SerialName("notifications_snooze.updated")
    NOTIFICATIONS_SNOOZE_UPDATED,

    @SerialName("members.permissions_updated")
    MEMBERS_PERMISSIONS_UPDATED,

    @SerialName("members.role_updated")
    MEMBERS_ROLE_UPDATED,

    @SerialName("unread_counters.updated")
    COUNTERS_UPDATED,

    /**
     * These three draft keys are the ones that DraftEvent's isDraftCreated, isDraftUpdated and
     * isDraftDeleted test for.
     */
    @SerialName("draft.created")
    DRAFT_CREATED,

    @SerialName("draft.updated")
    DRAFT_UPDATED,

    @SerialName("draft.deleted")
    DRAFT_DELETED,

    @SerialName("bot.button_click_callback")
    BUTTON_CALLBACK,

    @SerialName("custom_emoji.updated")
    CUSTOM_EMOJIS_UPDATED,

    @SerialName("custom_emoji.deleted")
    CUSTOM_EMOJIS_DELETED,

    @SerialName("custom_emoji.created")
    CUSTOM_EMOJIS_CREATED,

    @SerialName("video_room.started")
    VIDEO_ROOM_STARTED,

    @SerialName("video_room.finished")
    VIDEO_ROOM_FINISHED,

    @SerialName("video_room.members_count_updated")
    VIDEO_ROOM_MEMBERS_COUNT_UPDATED,

    @SerialName("bot.view_submit_callback")
    FORM_SUBMIT_CALLBACK,

    /**
     * UNKNOWN has no SerialName, so it is encoded and decoded as the literal string "UNKNOWN".
     */
    UNKNOWN,

    @SerialName("user.writing")
    USER_WRITING,
}
