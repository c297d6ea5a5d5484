/*
 * Builds a serializable request body that nests an optional company name and currency inside one
 * company object.
 */
package com.belbero.model.company.request

import kotlinx.serialization.Serializable

@Serializable
class CompanyRequest(
    val company: CompanyRequestCompany
) {

    companion object {

        /**
         * Both arguments default to null, so a caller can set just the name or just the currency.
         */
        fun create(
            name: String? = null,
            currency: String? = null,
        ): CompanyRequest = CompanyRequest(CompanyRequestCompany(name, currency))
    }

    @Serializable
    class CompanyRequestCompany(
        @JvmField val name: String?,
        @JvmField val currency: String?,
    )
}
