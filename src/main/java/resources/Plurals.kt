package resources

import app.R

/**
 * The chat toolbar's members subtitle: primaryCount for a channel's subscribers, secondaryCount
 * for a chat's members.
 */
object Plurals {
    val primaryCount: Int = R.plurals.toolbar_subscribers_count
    val secondaryCount: Int = R.plurals.toolbar_members_count
}
