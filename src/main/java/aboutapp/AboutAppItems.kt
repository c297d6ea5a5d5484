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
                iconRes = AboutAppIcons.support,
                titleRes = AboutAppTitles.support,
                onClick = onSupportClick,
                itemType = AboutAppItemType.FEEDBACK
            )
        )
        add(
            AboutItemData(
                iconRes = AboutAppIcons.friendsChat,
                titleRes = AboutAppTitles.friendsChat,
                onClick = onFriendsChatClick,
                itemType = AboutAppItemType.FRIENDS_CHAT
            )
        )
        add(
            AboutItemData(
                iconRes = AboutAppIcons.knowledgeBase,
                titleRes = AboutAppTitles.knowledgeBase,
                onClick = onKnowledgeBaseClick,
                itemType = AboutAppItemType.KNOWLEDGE_BASE
            )
        )
        add(
            AboutItemData(
                iconRes = AboutAppIcons.terms,
                titleRes = AboutAppTitles.terms,
                onClick = onTermsClick,
                itemType = AboutAppItemType.TERMS
            )
        )
        // Each item's click callback is passed through unchanged, so one parameter maps to exactly
        // one item.
        add(
            AboutItemData(
                iconRes = AboutAppIcons.privacy,
                titleRes = AboutAppTitles.privacy,
                onClick = onPrivacyClick,
                itemType = AboutAppItemType.PRIVACY
            )
        )
    }
}
