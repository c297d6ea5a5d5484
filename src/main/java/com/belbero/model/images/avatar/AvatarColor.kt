package com.belbero.model.images.avatar

import androidx.annotation.DrawableRes
import com.belbero.model.images.R
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Colour of a letter avatar, sent by the server as a lower-case name ("avatar_color", push and
 * call extras). A name it does not know becomes [DEFAULT]. [gradient] is the drawable that
 * LetterDrawable paints under the letters.
 */
@Serializable(with = AvatarColorSerializer::class)
enum class AvatarColor(val value: String, @DrawableRes val gradient: Int) {
    DEFAULT("default", R.drawable.avatar_gradient_default),
    SALMON("salmon", R.drawable.avatar_gradient_salmon),
    GRAY("gray", R.drawable.avatar_gradient_gray),
    BLUE("blue", R.drawable.avatar_gradient_blue),
    SIENNA("sienna", R.drawable.avatar_gradient_sienna),
    AQUAMARINE("aquamarine", R.drawable.avatar_gradient_aquamarine),
    JUNGLE("jungle", R.drawable.avatar_gradient_jungle),
    YELLOW("yellow", R.drawable.avatar_gradient_yellow),
    PURPLE("purple", R.drawable.avatar_gradient_purple);

    companion object {
        /**
         * The colour named [value] (any case); null, blank or unknown names give [DEFAULT].
         */
        @JvmStatic
        fun from(value: String?): AvatarColor =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: DEFAULT
    }
}

/**
 * Writes the colour's name and reads it back through [AvatarColor.from], so unknown names do not
 * fail decoding.
 */
object AvatarColorSerializer : KSerializer<AvatarColor> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.belbero.model.images.avatar.AvatarColor", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: AvatarColor) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): AvatarColor = AvatarColor.from(decoder.decodeString())
}
