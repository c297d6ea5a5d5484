/*
 * Serializable pair of provisioning URI and secret, read from snake_case keys, with a spaced
 * display form of the secret.
 */
package com.belbero.model.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OtpSecret(
    @SerialName("otp_provisioning_uri")
    val url: String,
    @SerialName("otp_secret")
    val secret: String
) {
    // Groups the secret into blocks of four characters separated by spaces
    fun formatSecret(): String {
        var result = ""
        secret.forEachIndexed { index, c ->
            result += c
            // For secret ABCDEFGHI, spaces follow indexes 3 and 7, giving "ABCD EFGH I"; an
            // eight-character secret ends with a trailing space.
            if (index % 4 == 3) result += " "
        }

        return result
    }

    companion object {
        val Empty = OtpSecret("", "")
    }
}
