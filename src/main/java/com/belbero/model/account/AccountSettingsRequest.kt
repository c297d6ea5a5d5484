/*
 * Wraps AccountSettings so it serializes nested under a settings key.
 */
package com.belbero.model.account

import kotlinx.serialization.Serializable

@Serializable
class AccountSettingsRequest(
  val settings: AccountSettings
)
