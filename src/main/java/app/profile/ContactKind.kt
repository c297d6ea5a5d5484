/*
 * Classifies a SimpleFieldData value as link, phone, email, text or mention.
 */
package app.profile

enum class ContactKind {
    LINK,
    PHONE,
    EMAIL,
    TEXT,
    MENTION
}
