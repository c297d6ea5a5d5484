/*
 * Pairs a company that may be null with its settings, which are always present.
 */
package com.belbero.model.company

data class CompanyWithSettings(
    val company: Company?,
    val settings: CompanySettings,
)
