/*
 * Serializable company feature switches; livekit stays off when the input omits it.
 */
package com.belbero.model.company

import kotlinx.serialization.Serializable

@Serializable
class CompanyFeatureFlags(
    val livekit: Boolean = false,
)
