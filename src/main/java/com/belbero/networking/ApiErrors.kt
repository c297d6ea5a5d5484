/*
 * Lets decoded API errors be iterated directly, and a missing errors field decodes as an empty
 * list.
 */
package com.belbero.networking

import kotlinx.serialization.Serializable

@Serializable
class ApiErrors(val errors: List<ApiError> = emptyList()) : Iterable<ApiError> {

    override fun iterator(): Iterator<ApiError> = errors.iterator()

}
