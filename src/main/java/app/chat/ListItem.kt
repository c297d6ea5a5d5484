package app.chat

/**
 * An entry of a chat's members list as the repository returns it: a group tag or a user.
 */
interface ListItem
