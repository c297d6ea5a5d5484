/*
 * Defines the two preview tabs, each with a title resource and flags for settling, actions and
 * subtitle.
 */
package app.profile

import app.R

enum class PreviewTab(
    val titleResId: Int,
    val shouldSettle: Boolean,
    val hasActions: Boolean,
    val hasSubtitle: Boolean
) {
    /**
     * Named arguments let the flags appear in a different order from the constructor's parameters.
     */
    Info(R.string.profile_tab_info, hasActions = true, hasSubtitle = false, shouldSettle = false),
    Chats(R.string.profile_tab_chats, hasActions = false, hasSubtitle = true, shouldSettle = true)
}
