/*
 * Serializable account preferences, with the mailing flag under the ad_mailing key.
 */
package com.belbero.model.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AccountSettings(
  @SerialName("ad_mailing") val adMailing: Boolean,
) {
  companion object {
    /**
     * Default turns mailing off.
     */
    val Default = AccountSettings(adMailing = false)
  }
}
