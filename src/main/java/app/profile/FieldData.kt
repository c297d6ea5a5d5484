package app.profile

/**
 * One field of a user's profile card: a plain value, tags, or the user's time zone.
 */
sealed interface FieldData

/**
 * The user's time zone field; [key] is the zone's id (e.g. "Europe/Moscow").
 */
data class ListFieldData(val key: String) : FieldData
