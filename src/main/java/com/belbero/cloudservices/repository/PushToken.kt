/*
 * Serializable push-token record whose token is stored under the key push_token. Both fields
 * default when missing. Equality compares token and platform, and the hash combines them in the
 * same order.
 */
package com.belbero.cloudservices.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PushToken(
    @SerialName("push_token")
    private val token: String = "",
    private val platform: String = "",
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PushToken) {
            return false
        }
        // The leading true only anchors the chain, so equality needs both fields to match.
        return true
            && token == other.token
            && platform == other.platform
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = (31 * result + platform.hashCode())
        return result
    }

    override fun toString() = "PushToken(token=${token}, platform=${platform})"

    companion object {
        private val EMPTY = PushToken()
    }
}
