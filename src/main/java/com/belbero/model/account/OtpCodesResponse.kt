/*
 * Serializable wrapper carrying a list of code strings under the key "codes".
 */
package com.belbero.model.account

import kotlinx.serialization.Serializable

@Serializable
class OtpCodesResponse(
    val codes: List<String>
)
