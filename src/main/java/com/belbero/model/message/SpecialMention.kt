/*
 * Sealed set of two special mentions, Here and All, each carrying its literal token.
 */
package com.belbero.model.message

sealed interface SpecialMention {
    val mention: String

    data object Here : SpecialMention {
        override val mention = "@here"
    }

    data object All : SpecialMention {
        override val mention = "@all"
    }
}
