/*
 * Request payload holding one user id, serialized under the key user_id.
 */
package com.belbero.model.company.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OwnerRequest(
    @SerialName("user_id")
    val userId: Long
)
