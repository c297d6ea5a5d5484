/*
 * One named setting whose value is either a string list or a single string.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed, kotlinx.serialization encodes subclasses polymorphically, adding a class
 * discriminator that names which variant holds the value.
 */
@Serializable
sealed class UserSettingsBody {
    @SerialName("name")
    abstract val name: String

    @Serializable
    class ArraySettings(override val name: String, @SerialName("value") val value: List<String>) : UserSettingsBody()

    @Serializable
    class StringSettings(override val name: String, @SerialName("value") val value: String) : UserSettingsBody()
}
