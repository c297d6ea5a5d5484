/*
 * Sealed serializable supertype, so kotlinx.serialization can polymorphically encode formatting
 * attributes.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface FormattingEntryAttributes
