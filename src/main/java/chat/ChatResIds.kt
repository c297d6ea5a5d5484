package chat

import app.R

/** View ids of the chat detail screens (change role...). */
object BindingIds {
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
}

/** Layouts of the chat detail screens. */
object LayoutIds {
    val screenChangeRole: Int = R.layout.screen_change_role
}

/** Strings of the chat detail screens. */
object TabIds {
    val loadingError: Int = R.string.chat_loading_error
    val roleAdminTitle: Int = R.string.change_role_admin_title
    val roleAdminChatDescription: Int = R.string.change_role_admin_chat_description
    val roleAdminChannelDescription: Int = R.string.change_role_admin_channel_description
    val roleEditorTitle: Int = R.string.change_role_editor_title
    val roleEditorDescription: Int = R.string.change_role_editor_description
    val roleMemberTitle: Int = R.string.change_role_member_title
    val roleMemberChatDescription: Int = R.string.change_role_member_chat_description
    val roleMemberChannelDescription: Int = R.string.change_role_member_channel_description
}
