package quateto.items.compose

import app.R

/** Layout of the user row. */
object UserItemLayouts {
    val item: Int = R.layout.item_user
}

/** Ids of the user row's views and its item type. */
object UserItemIds {
    val type: Int = R.id.user_item
    val avatar: Int = R.id.user_item_avatar
    val name: Int = R.id.user_item_name
    val lastOnline: Int = R.id.user_item_last_online
    val guestBadge: Int = R.id.user_item_guest_badge
    val role: Int = R.id.user_item_role
    val inviteButton: Int = R.id.user_item_actions
}

/** Name colours of the user row: a suspended user's and everyone else's. */
object UserItemColors {
    val name: Int = R.color.user_item_name
    val suspendedName: Int = R.color.user_item_suspended_name
}

/** Chat role labels of the user row. */
object UserItemStrings {
    val owner: Int = R.string.user_item_owner
    val admin: Int = R.string.user_item_admin
    val editor: Int = R.string.user_item_editor
}
