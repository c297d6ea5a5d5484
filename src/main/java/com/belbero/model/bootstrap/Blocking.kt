package com.belbero.model.bootstrap

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belbero.model.bootstrap.R
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Why the app may not be used: the profile's "blocking" from bootstrap or login, a forced update,
 * or a 401 from the server (USER_BLOCKED_401). Each reason carries what BlockingScreen shows; a
 * helpUrlRes of 0 means no help link. A name the server sends that is not known here is UNKNOWN.
 */
@Serializable(with = BlockingSerializer::class)
enum class Blocking(
    @DrawableRes val iconRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
    @StringRes val actionTitleRes: Int,
    @StringRes val helpTitleRes: Int = 0,
    @StringRes val helpUrlRes: Int = 0,
) {
    UNKNOWN(
        R.drawable.ic_blocking_unknown,
        R.string.blocking_unknown_title,
        R.string.blocking_unknown_subtitle,
        R.string.blocking_switch_account,
    ),
    NEED_PAY(
        R.drawable.ic_blocking_need_pay,
        R.string.blocking_need_pay_title,
        R.string.blocking_need_pay_subtitle,
        R.string.blocking_switch_account,
        R.string.blocking_need_pay_help_title,
        R.string.blocking_need_pay_help_url,
    ),
    UPDATE_REQUIRED(
        R.drawable.ic_blocking_update,
        R.string.blocking_update_required_title,
        R.string.blocking_update_required_subtitle,
        R.string.blocking_update_required_action,
    ),
    USER_BLOCKED_401(
        R.drawable.ic_blocking_user,
        R.string.blocking_user_blocked_title,
        R.string.blocking_user_blocked_subtitle,
        R.string.blocking_switch_account,
    );

    /**
     * The name the server uses, e.g. "need_pay".
     */
    val value: String
        get() = name.lowercase()

    companion object {
        @JvmStatic
        fun from(value: String?): Blocking = entries.firstOrNull { it.value == value?.lowercase() } ?: UNKNOWN
    }
}

object BlockingSerializer : KSerializer<Blocking> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.belbero.model.bootstrap.Blocking", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Blocking) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): Blocking = Blocking.from(decoder.decodeString())
}
