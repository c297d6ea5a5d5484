/*
 * The kinds of contact a ContactSpan can carry: an email address or a phone number.
 */
package app.markup

enum class ContactType { EMAIL, PHONE }
