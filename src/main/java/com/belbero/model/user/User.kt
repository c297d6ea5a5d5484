/*
 * Holds one user record decoded from JSON with snake_case keys, and derives from it the strings
 * and images shown for that user. The JSON key "status" fills state, which drives isActive,
 * isInvited and isSuspended. The key "user_status" fills status, which supplies the emoji. Every
 * field except id has a default, so a payload may leave any of them out. The fallback chains below
 * only skip null values, with one exception: contact also skips an empty phone number.
 */
package com.belbero.model.user

import app.phone.normalizeRussianPhone
import app.phone.formatRelative

import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.images.preset.CircleAvatarImage
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import com.belbero.model.user.status.UserStatus

import android.content.Context

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import org.joda.time.DateTime

@Serializable
data class User(
    val id: Long,
    val name: String? = null,
    @SerialName("last_name")
    val lastName: String? = null,
    @SerialName("display_name")
    val displayName: String = "",
    val nickname: String? = null,
    val email: String? = null,
    @SerialName("phone_number")
    val phoneNumber: String? = null,
    val sip: String? = null,
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("thumb_image_url")
    val thumbImageUrl: String? = null,
    @SerialName("avatar_color")
    val avatarColor: AvatarColor = AvatarColor.DEFAULT,
    @SerialName("avatar_letters")
    val avatarLetters: String = "",
    @Contextual
    @SerialName("last_seen")
    val lastSeen: DateTime? = null,
    val suspended: Boolean = false,
    @SerialName("company_id")
    val companyId: Long? = null,
    @SerialName("company_name")
    val companyName: String? = null,
    @SerialName("company_role")
    val companyRole: Role? = null,
    val department: String? = null,
    @SerialName("title")
    val jobTitle: String? = null,
    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue> = listOf(),
    val provider: String? = null,
    @SerialName("user_status")
    val status: UserStatus? = null,
    @SerialName("bot_source")
    val botSource: String? = null,
    @SerialName("blocked_fields")
    val blockedFields: List<String> = emptyList(),
    @SerialName("blocked_fields_reason")
    val blockedFieldsReason: String? = null,
    @SerialName("time_zone")
    val timeZone: String? = null,
    @SerialName("status")
    val state: UserState? = null,
) {

    // Takes the first non-null value in this order. An empty name is returned as it is rather than
    // skipped.
    fun shortName(): String {
        return name
            ?: nickname
            ?: phoneNumber
            ?: sip
            ?: email
            ?: ""
    }

    // Returns the display name only when state is Active. Any other state, including a null state,
    // gives the nickname or an empty string.
    fun displayName(): String {
        return if (isActive()) displayName else nickname.orEmpty()
    }

    // Reads the displayName field directly, so the state check in displayName() does not apply
    // here. The emoji is appended after a space only when the status is present and valid.
    fun nameWithStatus(): String {
        return buildString {
            append(displayName)
            if (status?.isValid == true) {
                append(" ")
                append(status.emoji)
            }
        }
    }

    // The phone number is the only value tested for emptiness. For example, with phone "" and sip
    // null, an email "a@b" is returned. A nickname gets an "@" prefix, and the string resource is
    // used only when all four values are null.
    fun contact(context: Context): String {
        return if (!phoneNumber.isNullOrEmpty()) {
            formattedPhone()
        } else {
            sip
                ?: email
                ?: nickname?.let { "@${it}" }
                ?: context.getString(R.string.user_contact_data_empty)
        }
    }

    fun hasStatus(): Boolean {
        return status?.isValid == true
    }

    fun isBot(): Boolean {
        return botSource != null
    }

    fun isGuest(): Boolean {
        return companyRole === Role.MULTIGUEST
    }

    fun isInvited(): Boolean {
        return state === UserState.Invited
    }

    fun isActive(): Boolean {
        return state === UserState.Active
    }

    fun isSuspended(): Boolean {
        return state === UserState.Suspended
    }

    fun formattedPhone(): String {
        return phoneNumber?.normalizeRussianPhone().orEmpty()
    }

    // Branch order decides overlaps: a bot that is online shows online. This uses the suspended
    // Boolean field, not state.
    fun lastOnline(context: Context, isOnline: Boolean): String {
        return when {
            isOnline -> context.getString(R.string.last_seen_date_online)
            isBot() -> context.getString(R.string.last_seen_date_bot)
            suspended -> context.getString(R.string.last_seen_date_suspended)
            lastSeen != null -> context.getString(
                R.string.last_seen_date_offline,
                lastSeen.formatRelative(context),
            )

            else -> context.getString(R.string.last_seen_date_never_unconfirmed)
        }
    }

    // Non-bots get placeholder 0. The thumbnail built by thumbAvatarImage is nested inside the
    // full image.
    fun avatarImage(): AvatarImage {
        return AvatarImage(
            url = imageUrl,
            letters = avatarLetters,
            color = avatarColor,
            placeholder = if (isBot()) R.drawable.ic_bot_40dp else 0,
            thumbImage = thumbAvatarImage(),
        )
    }

    // Uses the full image URL when no thumbnail URL is set.
    fun thumbAvatarImage(): AvatarImage {
        return AvatarImage(
            url = thumbImageUrl ?: imageUrl,
            letters = avatarLetters,
            color = avatarColor,
            placeholder = if (isBot()) R.drawable.ic_bot_40dp else 0,
        )
    }

    fun thumbCircleAvatarImage(): CircleAvatarImage {
        return CircleAvatarImage(
            url = thumbImageUrl ?: imageUrl,
            letters = avatarLetters,
            color = avatarColor,
            placeholder = if (isBot()) R.drawable.ic_bot_40dp else 0,
        )
    }

    // Tag ids are stored in the group-tags multi-select property.
    fun tagsIds(): List<Long> {
        // Only the first group-tags multi-select property counts. The safe cast is needed because
        // the type check inside the lambda does not narrow the type outside it. Returns an empty
        // list when no such property exists.
        return properties
            .firstOrNull { it is PropertyValue.MultiSelect && it.field == PropertyType.GROUP_TAGS }
            ?.let { it as? PropertyValue.MultiSelect }
            ?.value
            .orEmpty()
    }

    companion object {

        /**
         * Sentinel user with id -1 and all other fields at their defaults.
         */
        val empty: User = User(
            id = -1,
        )
    }
}
