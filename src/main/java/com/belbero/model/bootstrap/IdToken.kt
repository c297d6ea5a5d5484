/*
 * Pairs a numeric id with a JWT string, each falling back to its default when absent from input.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.Serializable

@Serializable
data class IdToken(
    val id: Long = -1,
    val jwt: String = ""
)
