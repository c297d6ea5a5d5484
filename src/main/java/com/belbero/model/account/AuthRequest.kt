/*
 * Serializable, Parcelable authentication payload; every field defaults to null so callers set
 * only what they need.
 */
package com.belbero.model.account

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class AuthRequest(
  val email: String? = null,
  @SerialName("code") val code: String? = null,
  val password: String? = null,
  @SerialName("otp_attempt") val otpCode: String? = null,
  val provider: String? = null,
  @SerialName("access_token") val accessToken: String? = null,
) : Parcelable
