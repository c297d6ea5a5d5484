package com.belbero.model.user.request

import kotlinx.serialization.Serializable

/**
 * Request wrapping the user data that is sent in the request body.
 *
 * @property user The request body containing the user information.
 * @see UserRequestBody
 */
@Serializable
public class UserRequest(
    @JvmField
    public val user: UserRequestBody,
)
