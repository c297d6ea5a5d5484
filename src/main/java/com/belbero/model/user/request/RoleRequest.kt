/*
 * Builds the JSON body for a role change, nesting the role inside a "user" object under
 * "company_role".
 */
package com.belbero.model.user.request

import com.belbero.model.user.Role
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class RoleRequest(
    @SerialName("user")
    @JvmField val user: RoleRequestUser,
) {
    companion object {
        /**
         * Wraps the given role in a RoleRequestUser, so callers pass only the role.
         */
        fun create(role: Role) = RoleRequest(
            user = RoleRequestUser(
                companyRole = role,
            )
        )
    }

    @Serializable
    internal class RoleRequestUser(
        @SerialName("company_role")
        @JvmField val companyRole: Role,
    )
}
