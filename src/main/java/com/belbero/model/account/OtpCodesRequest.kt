/*
 * Serializable request carrying one required PIN, sent under the pin_code key.
 */
package com.belbero.model.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OtpCodesRequest(
  @SerialName("pin_code") val pinCode: String,
)
