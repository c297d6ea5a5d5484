/*
 * Bundles a user id, a limit and an optional cursor into one immutable value.
 */
package com.belbero.model.user.request

internal data class SharedChatsParameters(
    val userId: Long,
    val limit: Int,
    val cursor: String?,
)
