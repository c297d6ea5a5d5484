/*
 * Lists the company roles with their JSON names; toString returns the same strings as the serial
 * names, so text output matches the wire form.
 */
package com.belbero.model.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    @SerialName("admin")
    ADMIN,

    @SerialName("user")
    USER,

    @SerialName("multi_guest")
    MULTIGUEST,

    @SerialName("guest")
    GUEST;

    override fun toString(): String = when (this) {
        ADMIN -> "admin"
        USER -> "user"
        MULTIGUEST -> "multi_guest"
        GUEST -> "guest"
    }

    companion object {
        /**
         * Every role except GUEST, kept in declaration order.
         */
        val entriesNoGuest = entries.minus(GUEST)
    }
}
