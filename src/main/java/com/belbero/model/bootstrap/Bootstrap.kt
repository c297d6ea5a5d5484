/*
 * Holds the account data from one kotlinx.serialization payload; every part has a default, so a
 * payload missing a key still decodes.
 */
package com.belbero.model.bootstrap

import com.belbero.model.company.Company
import com.belbero.model.properties.Property
import com.belbero.model.user.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The s3 map is decoded through S3Serializer, not the default map format.
 */
@Serializable
data class Bootstrap(
    @Serializable(with = S3Serializer::class) val s3: Map<String, String> = emptyMap(),
    val profile: Profile = Profile.empty,
    val user: User = User.empty,
    val company: Company = Company.empty,
    @SerialName("custom_properties") val customProperties: List<Property> = emptyList(),
    val plan: Plan = Plan.empty
)
