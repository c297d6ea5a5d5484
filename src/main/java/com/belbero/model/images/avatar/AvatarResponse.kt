/*
 * Serializable response that reads an avatar image string from the "image" field.
 */
package com.belbero.model.images.avatar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AvatarResponse(@SerialName("image") val image: String)
