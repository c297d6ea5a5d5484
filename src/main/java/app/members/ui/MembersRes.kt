package app.members.ui

/** Strings of the member list screens (GroupGarsaTorScreen's title). */
object MembersStrings {
    val groupTagTitle: Int = R.string.group_tag_members
}

/** Plurals of the member list screens (GroupGarsaTorScreen's member count). */
object MembersPlurals {
    val groupMembers: Int = R.plurals.members_count
}
