/*
 * Wraps one email address in a nested user object for serialization.
 */
package com.belbero.model.company.request

import kotlinx.serialization.Serializable

@Serializable
class InviteEmployeeRequest private constructor(private val user: InviteEmployeeRequestUser) {

    companion object {

        fun create(
            email: String,
        ): InviteEmployeeRequest = InviteEmployeeRequest(
            InviteEmployeeRequestUser(
                email = email,
            )
        )
    }

    @Serializable
    private class InviteEmployeeRequestUser(val email: String)
}
