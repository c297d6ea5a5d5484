/*
 * Serializable company record read from snake_case JSON keys. Every field except id has a default,
 * so missing keys decode to null, zero or empty feature flags.
 */
package com.belbero.model.company

import com.belbero.R
import com.belbero.model.images.preset.SimpleImage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Company(
    val id: Long,
    val name: String? = null,
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("referral_token")
    val referralToken: String? = null,
    @SerialName("source_kind")
    val sourceKind: String? = null,
    @SerialName("owner_id")
    val ownerId: Long? = null,
    @SerialName("actual_employees_count")
    val employees: Int = 0,
    @SerialName("messages_limit")
    val messagesLimit: String? = null,
    @SerialName("feature_flags")
    val featureFlags: CompanyFeatureFlags = CompanyFeatureFlags()
) {

    /**
     * Pairs imageUrl, which may be null, with the splash logo drawable.
     */
    fun avatarImage(): SimpleImage =
        SimpleImage(imageUrl, R.drawable.ic_splash_logo)

    companion object {
        const val ID_PRIMAVERA: Long = 16019

        // Placeholder company with id -1 and every other field at its default.
        val empty = Company(id = -1)
    }
}
