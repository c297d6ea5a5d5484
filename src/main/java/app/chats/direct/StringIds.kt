package app.chats.direct

/**
 * The direct chats screen's string ids, under the names its composables use.
 */
internal object StringIds {
    val noResultsForQuery: Int get() = R.string.no_results_for_query
    val inviteAskingAdminTitle: Int get() = R.string.invite_asking_admin_title
    val inviteAskingAdminText: Int get() = R.string.invite_asking_admin_text
    val inviteAskingAdminConfirm: Int get() = R.string.invite_asking_admin_confirm
}
