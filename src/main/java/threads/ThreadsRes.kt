package threads

/** Colour resources of the threads tab's rows. */
object ColorRes {
    val addCommentTint: Int = R.color.thread_add_comment_tint
    val threadChatName: Int = R.color.thread_chat_name
    val headerTitle: Int = R.color.thread_header_title
    val labelText: Int = R.color.thread_label_text
    val labelTextUnread: Int = R.color.thread_label_text_unread
    val threadItemBackground: Int = R.color.thread_item_background
}

/** Icons of the threads tab's rows. */
object IconRes {
    val addComment: Int = R.drawable.ic_add_comment
}

/** Plurals of the threads tab's rows. */
object PluralRes {
    val moreComments: Int = R.plurals.thread_more_comments
}

/** Backgrounds of a thread's header row. */
object ThreadRes {
    val privateHeaderBackground: Int = R.color.thread_private_header_background
    val unreadLabelBackground: Int = R.color.thread_label_unread_background
}
