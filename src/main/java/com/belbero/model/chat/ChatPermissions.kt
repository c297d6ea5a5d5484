/*
 * Holds one chat's permissions as read from JSON, with the JSON "id" stored as chatId. Each
 * Boolean property scans the list for one fixed string on every access. Strings that no property
 * checks stay in the list but are not exposed as properties.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatPermissions(

	@SerialName("id")
	@JvmField
	val chatId: Long,

	@JvmField
	val permissions: List<String>,

) {

	/**
	 * Matching is exact, so a differently cased string such as "Add_Members" does not grant
	 * addMembers.
	 */
	val addMembers
		get() = permissions
			.contains("add_members")

	val addTags
		get() = permissions
			.contains("add_tags")

	val archive
		get() = permissions
			.contains("archive")

	val changeInfo
		get() = permissions
			.contains("change_info")

	val createTasks
		get() = permissions
			.contains("create_tasks")

	val createThreads
		get() = permissions
			.contains("create_threads")

	val leave
		get() = permissions
			.contains("leave")

	val manageAdmins
		get() = permissions
			.contains("manage_admins")

	val manageEditors
		get() = permissions
			.contains("manage_editors")

	val pinMessages
		get() = permissions
			.contains("pin_messages")

	val removeAnyMessages
		get() = permissions
			.contains("remove_any_messages")

	val removeMembers
		get() = permissions
			.contains("remove_members")

	val removeTags
		get() = permissions
			.contains("remove_tags")

	val setMute
		get() = permissions
			.contains("set_mute")

	val setReactions
		get() = permissions
			.contains("set_reactions")

	val unarchive
		get() = permissions
			.contains("unarchive")

	val writeMessages
		get() = permissions
			.contains("write_messages")

	val writeThreadMessages
		get() = permissions
			.contains("write_thread_messages")
}
