/*
 * Gathers the Android resource ids of the chat detail screens into five Kotlin objects, each a
 * flat set of read-only Int properties taken from the generated R class. They hold no other state.
 * A Kotlin object is set up on its first use, so reading any property fills every property of that
 * object. Ids of several layouts share one object, so a property's name is the only key a caller
 * uses.
 */
package chat

import app.R

/** View ids of the chat detail screens (change role...). */
object BindingIds {
    /**
     * The first eleven ids are views of the change role layout (screenChangeRole): the role group
     * with one option per role, the user's name and avatar, and the confirm button.
     */
    val toolbar: Int = R.id.change_role_toolbar
    val content: Int = R.id.change_role_content
    val progress: Int = R.id.change_role_progress
    val emptyView: Int = R.id.change_role_empty
    val roleGroup: Int = R.id.change_role_group
    val roleAdmin: Int = R.id.change_role_admin
    val roleEditor: Int = R.id.change_role_editor
    val roleMember: Int = R.id.change_role_member
    val userName: Int = R.id.change_role_name
    val userAvatar: Int = R.id.change_role_avatar
    val confirm: Int = R.id.change_role_confirm
    /**
     * These four ids are views of a group tag row (itemGroupTag); tagRelations is the text that
     * the relations plural fills.
     */
    val groupTagItem: Int = R.id.group_tag_item_type
    val tagColor: Int = R.id.group_tag_item_color
    val tagName: Int = R.id.group_tag_item_name
    val tagRelations: Int = R.id.group_tag_item_relations
    val actionButton: Int = R.id.chat_item_actions
    val botItem: Int = R.id.bot_item_type
    val avatar: Int = R.id.chat_item_avatar
    /**
     * avatarContainer, saveButton, nameInput and submitButton are ids of the discussion edit
     * layout, read by their R names.
     */
    val avatarContainer: Int = R.id.discussion_edit_avatar_container
    val saveButton: Int = R.id.discussion_edit_camera
    val nameInput: Int = R.id.discussion_edit_name
    val submitButton: Int = R.id.discussion_edit_save
    val botSource: Int = R.id.bot_item_source
    val name: Int = R.id.bot_item_name
    /**
     * list and empty belong to the garsa_tor layout (userGarsaTor), while loading belongs to the
     * discussion list layout (listScreen).
     */
    val list: Int = R.id.garsa_tor_list
    val empty: Int = R.id.garsa_tor_empty
    val loading: Int = R.id.discussion_list_loading
    /**
     * The chat search ids cover the toolbar, the input, and a pager with tabs whose titles are the
     * searchTab strings.
     */
    val searchToolbar: Int = R.id.chat_search_toolbar
    val searchInput: Int = R.id.chat_search_input
    val searchChatsViewPager: Int = R.id.chat_search_pager
    val searchChatsViewTabs: Int = R.id.chat_search_tabs
    val resultsList: Int = R.id.chat_search_results
    val emptyState: Int = R.id.chat_search_empty
    val loadingState: Int = R.id.chat_search_loading
    val messageTextType: Int = R.id.message_text_item
}

/** Layouts of the chat detail screens. */
object LayoutIds {
    val screenChangeRole: Int = R.layout.screen_change_role
    val itemGroupTag: Int = R.layout.item_group_tag
    val itemBot: Int = R.layout.item_bot
    val discussionEdit: Int = R.layout.screen_discussion_edit
    val userGarsaTor: Int = R.layout.screen_user_garsa_tor
    val listScreen: Int = R.layout.screen_discussion_list
    val screenChatSearch: Int = R.layout.screen_chat_search
    val searchScreen: Int = R.layout.screen_chat_search_tab
}

/** Plurals of the chat detail screens. */
object PluralIds {
    /**
     * Read with getQuantityString, which picks the plural form from the count it is given.
     */
    val relations: Int = R.plurals.group_tag_relations
}

/** Strings of the chat detail screens. */
object TabIds {
    /**
     * Every property here is a string resource id, read with Context.getString.
     */
    val loadingError: Int = R.string.chat_loading_error
    val roleAdminTitle: Int = R.string.change_role_admin_title
    val roleAdminChatDescription: Int = R.string.change_role_admin_chat_description
    /**
     * Admin and member have separate descriptions for a chat and for a channel, and the editor
     * role has one description for both.
     */
    val roleAdminChannelDescription: Int = R.string.change_role_admin_channel_description
    val roleEditorTitle: Int = R.string.change_role_editor_title
    val roleEditorDescription: Int = R.string.change_role_editor_description
    val roleMemberTitle: Int = R.string.change_role_member_title
    val roleMemberChatDescription: Int = R.string.change_role_member_chat_description
    val roleMemberChannelDescription: Int = R.string.change_role_member_channel_description
    val groupCreatedCaption: Int = R.string.chat_details_group_created
    val channelCreatedCaption: Int = R.string.chat_details_channel_created
    val channelTitle: Int = R.string.discussion_edit_channel_title
    val discussionTitle: Int = R.string.discussion_edit_chat_title
    val garsaTorTitle: Int = R.string.user_garsa_tor_title
    val groupLorlaBexTitle: Int = R.string.discussion_group_tag_actions
    val groupTagAction: Int = R.string.discussion_group_tag_remove
    val botsEmpty: Int = R.string.discussion_bots_empty
    val botActionsTitle: Int = R.string.discussion_bot_actions
    val botAction: Int = R.string.discussion_bot_remove
    val searchTabAll: Int = R.string.chat_search_tab_all
    val searchTabFiles: Int = R.string.chat_search_tab_files
    val searchTabLinks: Int = R.string.chat_search_tab_links
}

/** Icons of the chat detail screens' sheets. */
object Drawables {
    /**
     * The one icon id of the sheets.
     */
    val actionIcon: Int = R.drawable.ic_chat_action_leave
}
