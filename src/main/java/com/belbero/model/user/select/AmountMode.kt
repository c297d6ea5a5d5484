/*
 * Whether a user selection accepts one choice or several.
 */
package com.belbero.model.user.select

enum class AmountMode {
    SINGLE,
    MULTIPLE
}
