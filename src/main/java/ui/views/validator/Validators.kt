/*
 * Exposes three string predicates in the shape addRule takes, each a full-string regex match: a
 * hand-written email pattern, the platform's email address pattern, and a nickname pattern
 * allowing Latin and Cyrillic letters, digits, underscore, hyphen and dot.
 */
package ui.views.validator

import androidx.core.util.PatternsCompat

private val emailMatcher = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+.?[A-Za-z]?$".toRegex()

private val emailAddressMatcher = PatternsCompat.EMAIL_ADDRESS.toRegex()

private val nicknameMatcher = "^[A-Za-zА-ЯЁа-яё0-9_\\-.]+$".toRegex()

val emailValidator: (String) -> Boolean = ::matchesEmail

val emailAddressValidator: (String) -> Boolean = ::matchesEmailAddress

val nicknameValidator: (String) -> Boolean = ::matchesNickname

private fun matchesEmail(email: String) = emailMatcher.matches(email)

private fun matchesEmailAddress(email: String) = emailAddressMatcher.matches(email)

private fun matchesNickname(nickname: String) = nicknameMatcher.matches(nickname)
