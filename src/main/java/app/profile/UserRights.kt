/*
 * Three permission flags; hasAny is true when at least one is set.
 */
package app.profile

data class UserRights(
    val setStatus: Boolean,
    val editProfile: Boolean,
    val copyLink: Boolean
) {
    val hasAny: Boolean = setStatus || editProfile || copyLink
}
