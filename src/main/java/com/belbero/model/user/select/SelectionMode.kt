/*
 * Whether a selection adds people or chooses them for an action.
 */
package com.belbero.model.user.select

enum class SelectionMode {
    ADD,
    SELECT
}
