package aboutapp

import app.about.AboutAppIcons
import app.about.AboutAppTitles
import app.di3.AboutItemData

/**
 * Factory function to create the list of [AboutItemData].
 *
 * @param onSupportClick Callback for the support menu item.
 * @param onFriendsChatClick Callback for the friends chat menu item.
 * @param onKnowledgeBaseClick Callback for the knowledge base menu item.
 * @param onTermsClick Callback for the terms menu item.
 * @param onPrivacyClick Callback for the privacy menu item.
 * @return A read-only list of [AboutItemData].
 */
fun createItems(
    onSupportClick: () -> Unit,
    onFriendsChatClick: () -> Unit,
    onKnowledgeBaseClick: () -> Unit,
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit
): List<AboutItemData> {
    // Items are always added in this fixed order, and callers receive them in it: support, friends
    // chat, knowledge base, terms, privacy. None of them is highlighted.
    return buildList {
        // The support entry is typed FEEDBACK, not SUPPORT, so code that matches on type must look
        // for FEEDBACK.
        add(
            AboutItemData(
                icon = AboutAppIcons.support,
                title = AboutAppTitles.support,
                highlighted = false,
                onClick = onSupportClick,
                type = AboutAppItemType.FEEDBACK
            )
        )
        add(
            AboutItemData(
                icon = AboutAppIcons.friendsChat,
                title = AboutAppTitles.friendsChat,
                highlighted = false,
                onClick = onFriendsChatClick,
                type = AboutAppItemType.FRIENDS_CHAT
            )
        )
        add(
            AboutItemData(
                icon = AboutAppIcons.knowledgeBase,
                title = AboutAppTitles.knowledgeBase,
                highlighted = false,
                onClick = onKnowledgeBaseClick,
                type = AboutAppItemType.KNOWLEDGE_BASE
            )
        )
        add(
            AboutItemData(
                icon = AboutAppIcons.terms,
                title = AboutAppTitles.terms,
                highlighted = false,
                onClick = onTermsClick,
                type = AboutAppItemType.TERMS
            )
        )
        // Each item's click callback is passed through unchanged, so one parameter maps to exactly
        // one item.
        add(
            AboutItemData(
                icon = AboutAppIcons.privacy,
                title = AboutAppTitles.privacy,
                highlighted = false,
                onClick = onPrivacyClick,
                type = AboutAppItemType.PRIVACY
            )
        )
    }
}
